package com.calterio.voiceguide.mini.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ViewAnimator;

import com.calterio.voiceguide.mini.R;

import java.util.HashMap;

/**
 * Base of the panels shown on the shared ViewAnimator. The layout is inflated in the constructor,
 * so field initializers of subclasses can already read view and context.
 */
public class ViewElement {

	protected Context context;

	protected View view;

	protected ViewAnimator contentPanel;

	protected LayoutInflater inflater;

	/**
	 * Decoded icons keyed by uid, recycled in cleanUpBitmap.
	 */
	protected HashMap<String, Bitmap> bitmapManager;

	private OnShowingListener showingListener;

	/**
	 * Told when the panel shows again after the one above it has been left.
	 */
	public interface OnShowingListener {
		void onShowing();
	}

	public ViewElement(Context context, int layoutId, ViewAnimator contentPanel) {
		this.context = context;
		this.contentPanel = contentPanel;
		this.inflater = LayoutInflater.from(context);
		this.view = inflater.inflate(layoutId, null);
		this.bitmapManager = new HashMap<String, Bitmap>();
	}

	public View getView() {
		return view;
	}

	public void cleanUpBitmap() {
		for (Bitmap bm : bitmapManager.values()) {
			if (bm != null) {
				bm.recycle();
			}
		}
		bitmapManager.clear();
	}

	public void showMessageBox(String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.confirm, null).create().show();
	}

	protected ProgressDialog createProgressDialog(String message) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		dialog.setCancelable(false);
		return dialog;
	}

	public void setOnShowingListener(OnShowingListener listener) {
		this.showingListener = listener;
	}

	public void invokeOnShowingListener() {
		if (showingListener != null) {
			showingListener.onShowing();
		}
	}
}
