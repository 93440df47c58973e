/*
 * Tests the more menu, either inside a full MainTab after the more tab is clicked or in a bare
 * activity whose ViewAnimator holds only a MorePanel. The panels field is that ViewAnimator: menu
 * rows push sub-panels onto it and back buttons remove them. find() therefore always searches the
 * current child, and a child count of one after a back means the view is at the menu again. Menu
 * rows are triggered by touch events, and the main looper is idled after each touch, click and
 * confirm, so posted work is done before the assertions. Dialog text is always read from the
 * latest AlertDialog.
 */
package com.calterio.voiceguide.mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.calterio.voiceguide.mini.business.VoiceGuideBusiness;
import com.calterio.voiceguide.mini.db.DBAdapter;
import com.calterio.voiceguide.mini.push.ResponsePush;
import com.calterio.voiceguide.mini.service.sync.SyncService;
import com.calterio.voiceguide.mini.ui.MainTab;
import com.calterio.voiceguide.mini.ui.more.MorePanel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The more menu. */
public class MoreTest extends Device {
	/**
	 * Each test sets this before calling any helper, and every lookup goes through its current
	 * child.
	 */
	private ViewAnimator panels;

	@Test
	public void packageManagerDeletesAnInstalledPackage() throws Exception {
		syncCatalogue();
		installPackage("101");
		// another English package, installed too, stays when 101 is deleted
		ContentValues installed = new ContentValues();
		installed.put("isInstalled", "1");
		DBAdapter adapter = new DBAdapter();
		adapter.openDb();
		// Only isInstalled changes, and only for the row whose uId is 104. This gives the package
		// list a second installed row.
		adapter.update("pkg", "uId='104'", installed);
		adapter.closeDb();
		MainTab main = Robolectric.buildActivity(MainTab.class).setup().get();
		main.findViewById(R.id.main_tab_button_more).performClick();
		panels = (ViewAnimator) ((ViewGroup) main.findViewById(R.id.main_tab_contentview)).getChildAt(0);
		// Positions used in these tests: 0 packages, 1 login, 2 feedback, 3 manual update, 4
		// about, 5 official voice, 6 apps.
		assertEquals(7, list(R.id.more_list_view).getCount());
		touch(0);
		assertEquals(2, list(R.id.more_package_list).getCount());
		// Row 1 is package 101, so deleting it must leave 104 as the only installed package.
		View row = row(R.id.more_package_list, 1);
		assertEquals("英语旅行会话", text(row, R.id.more_pkg_list_item_lang_name));
		row.findViewById(R.id.more_pkg_delete_bt).performClick();
		assertTrue(message().contains("英语旅行会话"));
		confirm();
		// The delete runs after the confirm, so the test polls until the result dialog replaces
		// the confirmation.
		waitFor(() -> app.getString(R.string.package_delete_ok).equals(message()));
		assertEquals(1, list(R.id.more_package_list).getCount());
		assertEquals("104", new VoiceGuideBusiness().getInstalledPkgList().get(0).getUId());
		click(R.id.more_package_back);
		assertEquals(1, panels.getChildCount());
	}

	@Test
	public void feedbackIsSentAndTheConversationShown() throws Exception {
		showMorePanel();
		touch(2);
		// The feedback list gets its adapter only after loading, so the test polls for it before
		// counting.
		waitFor(() -> list(R.id.more_feedback_list).getAdapter() != null);
		assertEquals(0, list(R.id.more_feedback_list).getCount());
		click(R.id.more_feedback_submit);
		// An empty text is refused with a dialog and nothing is sent.
		assertEquals("请输入反馈信息", message());
		((EditText) find(R.id.more_feedback_text)).setText("行李 丢了");
		click(R.id.more_feedback_submit);
		waitFor(() -> "意见反馈已提交！".equals(ShadowToast.getTextOfLatestToast()));
		// After a successful submit, the text field is cleared.
		assertEquals("", text(panels.getCurrentView(), R.id.more_feedback_text));
		click(R.id.more_back);
		touch(2);
		waitFor(() -> list(R.id.more_feedback_list).getAdapter() != null);
		ListView list = list(R.id.more_feedback_list);
		// The reply comes first and the sent message second. The reply carries the message's first
		// word, before the space.
		assertEquals(2, list.getCount());
		assertEquals("感谢反馈：行李", ((ResponsePush) list.getItemAtPosition(0)).getMsgContent());
		assertEquals("行李 丢了", text(row(R.id.more_feedback_list, 1), R.id.feedback_list_msg));
	}

	@Test
	public void manualUpdateStartsTheSyncAfterConfirm() throws Exception {
		showMorePanel();
		touch(3);
		assertEquals(app.getString(R.string.manual_update), message());
		confirm();
		Intent sync = shadowOf(app).getNextStartedService();
		assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
		assertEquals("true", sync.getStringExtra("update"));
		setNetwork(false);
		touch(3);
		assertEquals(app.getString(R.string.noNetwork), message());
		// The next started service is null, so the offline touch started no sync.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void otherRowsOpenTheirPanels() throws Exception {
		// Login state is read from the "app_setting" preferences, so the login row opens the
		// logged-in view showing the stored name.
		app.getSharedPreferences("app_setting", 0).edit().putBoolean("isLogin", true).putString("loginUname", "amy").commit();
		// Config.VERSION is set to the package's versionName so the about panel can show it.
		Config.VERSION = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		showMorePanel();
		touch(1);
		assertEquals("amy", text(panels.getCurrentView(), R.id.userlogin_info));
		click(R.id.recording_userlogin_success_back);
		touch(4);
		assertEquals("当前版本：1.0", text(panels.getCurrentView(), R.id.more_about_version_text));
		click(R.id.more_back);
		touch(5);
		assertTrue(find(R.id.official_voice_list_view).isShown());
		click(R.id.official_voice_back);
		touch(6);
		ListView apps = list(R.id.more_app_list);
		assertEquals(2, apps.getCount());
		// The first app row opens its store page as an ACTION_VIEW on a market URI.
		apps.performItemClick(row(R.id.more_app_list, 0), 0, 0);
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.calterio.travel.gonglue", store.getDataString());
		click(R.id.more_app_back);
		assertEquals(1, panels.getChildCount());
	}

	private void showMorePanel() {
		prepareStorage();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		panels = new ViewAnimator(activity);
		activity.setContentView(panels);
		// The panel is added at index 0, so it is the first and current child of the animator.
		panels.addView(new MorePanel(activity, R.layout.view_more, panels).getView(), 0);
	}

	/** A row of the menu reacts to the touch itself. */
	private void touch(int position) {
		// The row is a fresh view from the adapter, and a DOWN followed by an UP makes one
		// complete tap on it. The idle lets the opened panel be added.
		View row = row(R.id.more_list_view, position);
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View find(int id) {
		return panels.getCurrentView().findViewById(id);
	}

	private void click(int id) {
		find(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ListView list(int id) {
		return (ListView) find(id);
	}

	private View row(int listId, int i) {
		// A null convertView makes the adapter inflate a new view each call. Listeners set in
		// getView still work on it, but it is not the view the list shows.
		return list(listId).getAdapter().getView(i, null, list(listId));
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf turns the CharSequence into a String, so callers can compare it with
		// equals and contains.
		return String.valueOf(shadowOf(dialog).getMessage());
	}
}
