package com.calterio.voiceguide.mini;

import com.calterio.voiceguide.mini.ui.official.CatPanel;
import com.calterio.voiceguide.mini.ui.official.VoicePanel;

import java.io.File;

/**
 * Values shared across the app. StartCover fills the device, version and network values at
 * start-up.
 */
public final class Config {
	public static String DEVICE_ID;

	public static String DEVICE_TYPE = "android";

	public static String VERSION;

	public static String CHANNEL;

	public static float DENSITY = 1f;

	public static int UPDATE_PKG_DAY;

	public static boolean isEnableNetwork = true;

	public static String Uid;

	public static String Uname;

	public static VoicePanel VOICE_PANEL;

	public static CatPanel CAT_PANEL;

	// the app's web service; points at this machine's stand-in server
	public static String SERVICE_URL = "http://127.0.0.1:18480";

	private static final String ROOT = "/sdcard/mfo/voiceguide";

	public static void initDirectory() {
		new File(ROOT, "tmp").mkdirs();
		new File(ROOT, "cache").mkdirs();
		new File(ROOT, "pkg").mkdirs();
	}
}
