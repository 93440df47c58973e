/*
 * Calls two HTTP GET endpoints of the Microsoft Translator service. trans returns the raw response
 * body of a Translate call. speak fetches audio for a text and writes it to a fixed cache file.
 * Both URL-encode the text, allow ten seconds to connect, read the body with readStream only on
 * HTTP 200, and disconnect in a finally block.
 */
package com.calterio.voiceguide.mini.ui.translate;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class TransPage {

	/**
	 * 翻译功能
	 */
	public static ByteArrayOutputStream trans(String tobetranslated,
			String fromlang, String toLang) throws Exception {
		// The one-argument URLEncoder.encode uses the platform default charset. The language codes
		// are appended without encoding.
		final String interface_translate = "http://api.microsofttranslator.com/V2/Ajax.svc/Translate?"
				+ "appId="
				+ "YOUR_MICROSOFT_TRANSLATOR_APP_ID"
				+ "&text="
				+ URLEncoder.encode(tobetranslated)
				+ "&from="
				+ fromlang
				+ "&to=" + toLang;
		URL url = new URL(interface_translate);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.setDoOutput(true);
		// 5 * 2000 ms gives a 10-second connect timeout. No read timeout is set.
		conn.setConnectTimeout(5 * 2000);
		conn.connect();
		ByteArrayOutputStream bt = null;
		try {
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream inStream = conn.getInputStream();
				bt = readStream(inStream);
			}
		} finally {
			conn.disconnect();
		}
		// Null when the status isn't 200. Otherwise it holds the service's raw response body.
		return bt;
	}

	/**
	 * 从输入流中读取数据
	 */
	public static ByteArrayOutputStream readStream(InputStream inStream)
			throws Exception {
		// Copies the stream in 1 KB chunks until read returns -1, then closes both streams,
		// including the caller's input stream.
		ByteArrayOutputStream outstream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		while ((len = inStream.read(buffer)) != -1) {
			outstream.write(buffer, 0, len);
		}
		outstream.close();
		inStream.close();
		return outstream;
	}

	/**
	 * 朗读功能
	 */
	public static boolean speak(String text, String toLang)
			throws Exception {
		// Returns true only when the status is 200 and the audio bytes were written to
		// trans.cache. TransPanel later plays that file and stores it.
		final String interface_speak = "http://api.microsofttranslator.com/v2/Http.svc/Speak?"
				+ "appId="
				+ "YOUR_MICROSOFT_TRANSLATOR_APP_ID"
				+ "&text="
				+ URLEncoder.encode(text) + "&language=" + toLang;
		URL url = new URL(interface_speak);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.setDoOutput(true);
		conn.setConnectTimeout(5 * 2000);
		conn.connect();
		ByteArrayOutputStream bt = null;
		try {
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream inStream = conn.getInputStream();
				bt = readStream(inStream);
				byte[] voice = bt.toByteArray();
				Log.e("Main", "----------outstream.size()---------"
						+ voice.length);
				if (voice != null) {
					// The earlier audio is deleted first, so the file holds only the latest
					// response.
					File file = new File("/sdcard/mfo/voiceguide/cache", "trans.cache");
					if (file.exists()) {
						file.delete();
					}
					file.createNewFile();
					FileOutputStream out = null;
					try {
						out = new FileOutputStream(file);
						out.write(voice);
						return true;
					} finally {
						if (out != null) {
							out.close();
						}
					}
				}
			}
		} finally {
			conn.disconnect();
		}
		return false;
	}

}
