/*
 * Runs the app's start the way a device would: the splash, then MainTab built from the intent the
 * splash started, acceptance of any prompt, and the services until the first sync ends. The main
 * screen is then laid out at 480×800, its visible text printed as an indented tree and drawn into
 * target/maintab.png.
 */
package com.calterio.voiceguide.mini;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calterio.voiceguide.mini.business.VoiceGuideBusiness;
import com.calterio.voiceguide.mini.ui.MainTab;
import com.calterio.voiceguide.mini.ui.StartCover;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (mvn test -Dtest=StartApp): the splash, MainTab, the first sync, then what the
 * main screen shows, printed and saved as target/maintab.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends Device {
	@Test
	public void start() throws Exception {
		Activity cover = Robolectric.buildActivity(StartCover.class).setup().get();
		// Waits until the splash has started an activity or is finishing.
		waitFor(() -> shadowOf(cover).getNextStartedActivity() != null || cover.isFinishing());
		Intent next = shadowOf(app).getNextStartedActivity();
		// If no started intent is left to take, a plain MainTab intent is used.
		MainTab main = Robolectric.buildActivity(MainTab.class, next == null ? new Intent(app, MainTab.class) : next).setup().get();
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		// Accepting the prompt, when one shows, lets the first sync start.
		if (prompt != null && prompt.isShowing()) {
			prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		runServices();
		// Sync state 0 together with a non-empty newest list marks the first sync as finished.
		waitFor(() -> app.getSharedPreferences("sync_state", 0).getInt("state", -1) == 0
				&& new VoiceGuideBusiness().getNewestPackageList().size() > 0);
		waitFor(() -> true);
		View root = main.getWindow().getDecorView();
		// Exact specs force a 480×800 layout so the drawing matches the bitmap's size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		print(root, "");
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/maintab.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/maintab.png");
	}

	/**
	 * A view that is not VISIBLE is skipped along with its whole subtree; each level adds two
	 * spaces, and newlines become spaces so every text prints on one line.
	 */
	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + ((TextView) v).getText().toString().replace('\n', ' '));
		}
		if (v instanceof ListView) {
			System.out.println(indent + "[list of " + ((ListView) v).getCount() + "]");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}
}
