/*
 * Tests the push path. A boot broadcast schedules a repeating alarm whose PendingIntent starts
 * DaemonService. The tests then drive the daemon directly through tick(), and ticks holds the last
 * start id passed. Each poll may post one notification whose content intent opens MainTab with a
 * push_action extra. dialog() builds MainTab with that intent and confirms the dialog showing the
 * same text. Notifications are cancelled between rounds because notification() requires exactly
 * one to be present.
 */
package com.calterio.voiceguide.mini;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.calterio.voiceguide.mini.business.VoiceGuideBusiness;
import com.calterio.voiceguide.mini.db.DBHandler;
import com.calterio.voiceguide.mini.push.DaemonService;
import com.calterio.voiceguide.mini.ui.MainTab;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The alarm, the daemon's polls, their notifications and MainTab's dialogs. */
public class PushTest extends Device {
	private NotificationManager notifications;
	private ServiceController<DaemonService> daemon;
	/**
	 * JUnit makes a new instance per test, so this count starts at 0 in each test.
	 */
	private int ticks;

	@Before
	public void setUp() {
		prepareStorage();
		notifications = app.getSystemService(NotificationManager.class);
		// Only create() runs here, so each startCommand call reaches onStartCommand on the same
		// service instance.
		daemon = Robolectric.buildService(DaemonService.class).create();
	}

	@Test
	public void bootAlarmStartsTheDaemonWhichShowsAFeedbackReply() throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		// 600 × 1000 ms is a 10-minute repeat interval.
		assertEquals(600 * 1000, alarm.getIntervalMs());
		// Sending the alarm's PendingIntent is what starts the daemon.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DaemonService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		new VoiceGuideBusiness().sendFeedback("lost my bag");
		tick(1);
		Intent open = opened("感谢反馈：lost");
		assertEquals("notification", open.getStringExtra("push_action"));
		// the same reply is not shown again
		notifications.cancelAll();
		// After the cancel, another poll posts nothing, so the reply is shown once only.
		tick(1);
		assertEquals(0, shadowOf(notifications).size());
		dialog(open, "感谢反馈：lost");

		// tapped offline in a process that the boot broadcast started (StartCover never ran)
		DBHandler.setDBPath(null, null);
		setNetwork(false);
		// MainTab still starts from the notification intent and shows the network toast.
		Robolectric.buildActivity(MainTab.class, open).setup();
		assertEquals("网络设置已关闭，无法更新数据", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pushMessagesEvery12thTickAndTheUpdateEvery288th() throws Exception {
		// Start ids 1 to 10 post nothing, and start id 11 posts the push message.
		tick(10);
		assertEquals(0, shadowOf(notifications).size());
		tick(1);
		Intent push = opened("查看本周旅行提示");
		MainTab main = dialog(push, "查看本周旅行提示");
		assertEquals("http://example.com/tips", shadowOf(main).getNextStartedActivity().getDataString());

		notifications.cancelAll();
		// ticks is 11 here, so 275 more reach start id 286 with nothing shown. The next one, 287,
		// brings the update.
		tick(286 - ticks);
		assertEquals(0, shadowOf(notifications).size());
		tick(1);
		Intent update = opened("新增语言包，修复若干问题");
		assertEquals("checkupdate", update.getStringExtra("push_action"));
		assertEquals("旅行翻译官有新版1.1上线啦！！", shadowOf(notification()).getContentTitle().toString());
		main = dialog(update, "新增语言包，修复若干问题");
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.com/download/app.apk", browser.getDataString());
	}

	/** The daemon's next ticks, as the alarm starts it every 10 minutes (its count starts at 1). */
	private void tick(int n) {
		for (int i = 0; i < n; i++) {
			// The start id is pre-incremented, so the first call passes 1.
			daemon.startCommand(0, ++ticks);
		}
	}

	private Notification notification() {
		// Exactly one notification must be posted, which is why the tests cancel all notifications
		// before the next round.
		assertEquals(1, shadowOf(notifications).size());
		return shadowOf(notifications).getAllNotifications().get(0);
	}

	/** The notification shows the text; its content intent opens MainTab. */
	private Intent opened(String text) {
		Notification n = notification();
		assertEquals(text, shadowOf(n).getContentText().toString());
		// getSavedIntent returns the intent that the PendingIntent wraps.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainTab.class.getName(), open.getComponent().getClassName());
		return open;
	}

	/** MainTab built with the intent shows the message; its confirm button is pressed. */
	private MainTab dialog(Intent open, String text) {
		MainTab main = Robolectric.buildActivity(MainTab.class, open).setup().get();
		// Every dialog shown in the test is searched and matched by its message, so the one
		// confirmed carries this notification's text. If none matches, the helper fails.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
				((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return main;
			}
		}
		throw new AssertionError("no dialog: " + text);
	}
}
