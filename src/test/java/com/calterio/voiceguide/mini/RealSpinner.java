package com.calterio.voiceguide.mini;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAdapterView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host fix: Robolectric's own AbsSpinner shadow tells the selection listener at once, with no
 * selected view, on every setSelection; here the real spinner tells it when it lays out, with the
 * selected view, as on a device.
 */
@Implements(AbsSpinner.class)
public class RealSpinner extends ShadowAdapterView {
	@RealObject
	private AbsSpinner realSpinner;

	@Implementation
	protected void setSelection(int position) {
		reflector(Real.class, realSpinner).setSelection(position);
	}

	@ForType(AbsSpinner.class)
	interface Real {
		@Direct
		void setSelection(int position);
	}
}
