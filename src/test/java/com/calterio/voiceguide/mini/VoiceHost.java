package com.calterio.voiceguide.mini;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.calterio.voiceguide.mini.utility.net.HttpHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Helpers of the voice tests: a screen for panels, list rows, the voice popup, the server's counts. */
abstract class VoiceHost extends Device {
	protected MediaPlayer player;

	@Before
	public void setUpPlayer() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
	}

	/** An activity showing a ViewAnimator, the panels' contentPanel. */
	protected ViewAnimator host() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ViewAnimator panels = new ViewAnimator(activity);
		activity.setContentView(panels);
		return panels;
	}

	/** Waits until a hot archive SyncData fetched is installed (its listener then stamps last_time). */
	protected void waitForHotInstall() throws Exception {
		waitFor(() -> app.getSharedPreferences("last_time", 0).contains("hotcommend"));
	}

	/** The text view {@code id} of every row the list's adapter makes. */
	static List<String> rows(ListView list, int id) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		}
		return texts;
	}

	/** Taps a row, then a button of the popup it opens; returns that button. */
	protected ImageButton popup(ListView list, int row, int button) {
		list.performItemClick(null, row, row);
		ImageButton b = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(button);
		b.performClick();
		return b;
	}

	static boolean shows(ImageButton b, int drawable) {
		return shadowOf(b.getDrawable()).getCreatedFromResId() == drawable;
	}

	/** Runs {@code sql} on the database file {@code name} under the app's folder. */
	static void sql(String name, String... sql) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(ROOT + "/" + name, null, SQLiteDatabase.OPEN_READWRITE);
		for (String s : sql) {
			db.execSQL(s);
		}
		db.close();
	}

	/** The first column of the first row {@code query} gives, or null. */
	static String value(String name, String query) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(ROOT + "/" + name, null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery(query, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			db.close();
		}
	}

	/** The server's vote or favourite count of a voice after one more request of our own. */
	static int count(String call, String uid) throws Exception {
		byte[] reply = new HttpHandler(Config.SERVICE_URL + "/api/" + call).executePost("application/json",
				("{\"uid\":\"" + uid + "\"}").getBytes("UTF-8"));
		return new JSONObject(new String(reply, "UTF-8")).getJSONObject("data").getJSONObject("message").getInt("count");
	}
}
