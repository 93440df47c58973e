package com.calterio.voiceguide.mini;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.widget.ViewAnimator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host fix: Robolectric's own ViewAnimator shadow neither wraps the displayed child nor shows it,
 * so the panels' ViewAnimator runs Android's real code here, as on a device.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
	@RealObject
	private ViewAnimator realView;

	@Implementation
	protected int getDisplayedChild() {
		return reflector(Real.class, realView).getDisplayedChild();
	}

	@Implementation
	protected void setDisplayedChild(int whichChild) {
		reflector(Real.class, realView).setDisplayedChild(whichChild);
	}

	@Implementation
	protected View getCurrentView() {
		return reflector(Real.class, realView).getCurrentView();
	}

	@ForType(ViewAnimator.class)
	interface Real {
		@Direct
		int getDisplayedChild();

		@Direct
		void setDisplayedChild(int whichChild);

		@Direct
		View getCurrentView();
	}
}
