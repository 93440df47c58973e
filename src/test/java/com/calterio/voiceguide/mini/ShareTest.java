/*
 * Drives the record tab through log-in, registration, adding a topic, recording, uploading and
 * replaying, with the account and upload handled by the service that ServiceImp reaches. Each test
 * first sets panels to a ViewAnimator, either MainTab's record content or one built on a bare
 * Activity, and every helper finds its views in that animator's current child. A step can
 * therefore only reach a view once the panel holding it is displayed. The media info provider
 * appends every data source it is given to played, so the list's size counts how many times a
 * voice was handed to a player.
 */
package com.calterio.voiceguide.mini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.calterio.voiceguide.mini.data.db.Share;
import com.calterio.voiceguide.mini.data.request.Register;
import com.calterio.voiceguide.mini.data.request.ShareListItem;
import com.calterio.voiceguide.mini.service.api.ServiceImp;
import com.calterio.voiceguide.mini.ui.MainTab;
import com.calterio.voiceguide.mini.ui.record.AddTopicPanel;
import com.calterio.voiceguide.mini.ui.record.UserLoginPanel;
import com.calterio.voiceguide.mini.utility.file.FileHandler;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Share topics, log-in, register, add a topic, record and upload. */
public class ShareTest extends Device {
	/**
	 * Set by each test before any helper runs; shown() reads the displayed child from it.
	 */
	private ViewAnimator panels;
	private final List<DataSource> played = new ArrayList<>();

	@Test
	public void recordsUploadsAndPlaysATopic() throws Exception {
		syncCatalogue();
		// Every source gets a 1000 ms duration and no preparation delay, so a clip ends after one
		// second of main-looper time.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			played.add(ds);
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		// The nanoTime in the address gives each run a fresh account, so the server does not
		// refuse it as already registered.
		String email = "rec" + System.nanoTime() + "@example.com";
		ServiceImp.getInstance().register(new Register(Config.DEVICE_ID, email, "pw1"));
		MainTab main = Robolectric.buildActivity(MainTab.class).setup().get();
		main.findViewById(R.id.main_tab_button_record).performClick();
		// The record tab's panels are the first child of MainTab's content view.
		panels = (ViewAnimator) ((ViewGroup) main.findViewById(R.id.main_tab_contentview)).getChildAt(0);
		waitFor(() -> list().getAdapter() != null);
		assertTrue(indexOf("机场问路") >= 0);
		// not logged in: a row and the add button both open the log-in panel
		list().performItemClick(row(0), 0, 0);
		assertTrue(shown().findViewById(R.id.userlogin).isShown());
		click(R.id.recording_userlogin_back);
		click(R.id.add_new_topic);
		type(R.id.record_login_email, email);
		type(R.id.record_login_password, "pw1");
		click(R.id.record_userlogin_login1);
		assertTrue(shown().findViewById(R.id.userlogin_success).isShown());
		// The log-in stores isLogin in app_setting; the default false means only a written true
		// passes.
		assertTrue(app.getSharedPreferences("app_setting", 0).getBoolean("isLogin", false));
		click(R.id.recording_userlogin_success_back);

		String subject = "话题" + System.nanoTime();
		click(R.id.add_new_topic);
		type(R.id.recording_topic_content, subject);
		click(R.id.recording_topic_add_bt);
		assertEquals(subject, text(R.id.recording_subject));
		// the first recording ends by itself after about 10 s
		click(R.id.recording_start_bt);
		waitFor(() -> shown().findViewById(R.id.recording_recorded_layout).isShown());
		click(R.id.recording_listen_bt);
		// The listen button stays disabled while the clip plays; idling one second lets the 1000
		// ms clip end and re-enables it.
		assertFalse(shown().findViewById(R.id.recording_listen_bt).isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(shown().findViewById(R.id.recording_listen_bt).isEnabled());
		assertEquals(1, played.size());
		// The second recording is stopped by hand rather than left to end by itself.
		click(R.id.recording_again_bt);
		click(R.id.recording_start_bt);
		click(R.id.recording_stop_bt);
		waitFor(() -> shown().findViewById(R.id.recording_recorded_layout).isShown());
		// Known bytes are written into tmp/record_tmp after recording stops, so the upload carries
		// them and the replay below can be matched against them byte for byte.
		byte[] voice = "recorded voice".getBytes();
		Files.write(new File(ROOT + "/tmp/record_tmp").toPath(), voice);
		click(R.id.recording_upload_bt);
		assertEquals(app.getString(R.string.upload_success), message());
		// countOnServer gives the share-user count of the server entry with this subject, or -1
		// when there is none.
		assertEquals(1, countOnServer(subject));
		assertTrue(new Share().getShareList().get(0).IsRecorded());

		// the list again: the local copy of the topic plays its voice
		main.findViewById(R.id.main_tab_button_hot).performClick();
		// the local items are read under FileHandler's lock; while it is held the list must not show
		synchronized (FileHandler.class) {
			// The loop runs at most 40 rounds of idling plus 50 ms (about 2 s) while the lock is
			// held, ending early if an adapter appears; leaving the block frees the lock so the
			// waitFor after it can see the list load.
			main.findViewById(R.id.main_tab_button_record).performClick();
			for (int i = 0; i < 40 && list().getAdapter() == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
		}
		waitFor(() -> list().getAdapter() != null);
		// The topic just added is expected in the last row.
		int mine = list().getCount() - 1;
		assertTrue(((ShareListItem) list().getItemAtPosition(mine)).IsRecorded());
		assertEquals(subject, ((ShareListItem) list().getAdapter().getItem(mine)).getSubject());
		// Tapping the recorded icon copies the topic's voice into cache/music.cache and plays it,
		// the second source played.
		row(mine).findViewById(R.id.record_has_recorded_img).performClick();
		assertArrayEquals(voice, Files.readAllBytes(new File(ROOT + "/cache/music.cache").toPath()));
		assertEquals(2, played.size());
	}

	/**
	 * Only UserLoginPanel is added at first; the register panel and the success panel are reached
	 * through that panel's own buttons.
	 */
	@Test
	public void registerLogInAndTopicRules() throws Exception {
		prepareStorage();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		panels = new ViewAnimator(activity);
		activity.setContentView(panels);
		panels.addView(new UserLoginPanel(activity, R.layout.view_record_userlogin, panels).getView());
		click(R.id.record_userlogin_login1);
		assertEquals(app.getString(R.string.err_pleaseinputcompleteinfo), message());
		type(R.id.record_login_email, "nobody" + System.nanoTime() + "@example.com");
		type(R.id.record_login_password, "x");
		click(R.id.record_userlogin_login1);
		// An unknown address is refused with the server's own message text.
		assertEquals("邮箱或密码错误", message());

		click(R.id.record_userlogin_register);
		click(R.id.record_register_reg1);
		assertEquals(app.getString(R.string.err_pleaseinputcompleteinfo), message());
		String email = "reg" + System.nanoTime() + "@example.com";
		type(R.id.record_register_email, email);
		type(R.id.record_register_password, "pw1");
		type(R.id.record_register_confirmpassword, "pw2");
		click(R.id.record_register_reg2);
		assertEquals(app.getString(R.string.err_passwordnotsame), message());
		// The joined text being empty proves both password fields were cleared, while the e-mail
		// field keeps its value.
		assertEquals("", text(R.id.record_register_password) + text(R.id.record_register_confirmpassword));
		assertEquals(email, text(R.id.record_register_email));
		type(R.id.record_register_password, "pw1");
		type(R.id.record_register_confirmpassword, "pw1");
		register(app.getString(R.string.registok));
		assertTrue(shown().findViewById(R.id.userlogin).isShown());
		// the same e-mail again is refused with the server's message
		click(R.id.record_userlogin_register);
		type(R.id.record_register_email, email);
		type(R.id.record_register_password, "pw1");
		type(R.id.record_register_confirmpassword, "pw1");
		register("该邮箱已被注册");
		click(R.id.record_register_back);

		type(R.id.record_login_email, email);
		type(R.id.record_login_password, "pw1");
		click(R.id.record_userlogin_login1);
		assertEquals(email.substring(0, email.indexOf('@')), text(R.id.userlogin_info));
		click(R.id.logout_button);
		assertTrue(shown().findViewById(R.id.userlogin).isShown());
		// Reading with default true means only an explicitly written false passes.
		assertFalse(app.getSharedPreferences("app_setting", 0).getBoolean("isLogin", true));
		assertNull(Config.Uid);

		panels.removeAllViews();
		// The panel is swapped for AddTopicPanel; an empty subject brings the content_hint
		// message, and one child means no further panel was pushed.
		panels.addView(new AddTopicPanel(activity, R.layout.view_record_add_topic, panels).getView());
		click(R.id.recording_topic_add_bt);
		assertEquals(app.getString(R.string.content_hint), message());
		assertEquals(1, panels.getChildCount());
	}

	private View shown() {
		return panels.getCurrentView();
	}

	/**
	 * Idling the main looper runs work the click posted before the next assertion.
	 */
	private void click(int id) {
		shown().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps register; the request runs off the UI thread, so the tap returns before the reply. */
	private void register(String reply) throws Exception {
		// The message is unchanged right after the tap, which proves the reply had not arrived yet
		// when the tap returned.
		String before = message();
		shown().findViewById(R.id.record_register_reg1).performClick();
		assertEquals(before, message());
		waitFor(() -> reply.equals(message()));
	}

	private void type(int id, String s) {
		((EditText) shown().findViewById(id)).setText(s);
	}

	private String text(int id) {
		return ((TextView) shown().findViewById(id)).getText().toString();
	}

	private ListView list() {
		return (ListView) shown().findViewById(R.id.share_list_view);
	}

	/**
	 * A null convertView makes the adapter build a new row on each call, so each call returns a
	 * different view.
	 */
	private View row(int i) {
		return list().getAdapter().getView(i, null, list());
	}

	private int indexOf(String subject) {
		for (int i = 0; i < list().getCount(); i++) {
			if (subject.equals(((ShareListItem) list().getAdapter().getItem(i)).getSubject())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Only the first entry with a matching subject counts; -1 when none matches.
	 */
	private static int countOnServer(String subject) throws Exception {
		for (ShareListItem item : ServiceImp.getInstance().getShareList(request()).getShareList()) {
			if (subject.equals(item.getSubject())) {
				return item.getShareUserCount();
			}
		}
		return -1;
	}

	/**
	 * The message of the most recent alert dialog, as a string.
	 */
	private static String message() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
