package com.calterio.voiceguide.mini.utility.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class ImageHelper {

	/**
	 * Decodes PNG or JPEG bytes; null when they are no image.
	 */
	public static Bitmap bytesToBitmap(byte[] data) {
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
}
