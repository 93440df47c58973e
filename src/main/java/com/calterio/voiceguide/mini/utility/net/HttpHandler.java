/*
 * Sends one request to a fixed URL and returns the whole response body as bytes. It is a GET when
 * no body is given, and otherwise a POST with a fixed-length body and the given content type. Any
 * status other than 200 and every IOException become a ServiceException, and the connection is
 * disconnected on every path.
 */
package com.calterio.voiceguide.mini.utility.net;

import com.calterio.voiceguide.mini.service.api.ServiceException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one address in full: a GET, or a POST of a body (ServiceImp's calls). Any IO failure or
 * a status other than 200 becomes a ServiceException.
 */
public class HttpHandler {

	private static final int TIMEOUT = 10 * 1000;

	private String url;

	public HttpHandler(String url) {
		this.url = url;
	}

	public byte[] executeByteResponse() throws ServiceException {
		return execute(null, null);
	}

	public byte[] executePost(String contentType, byte[] body) throws ServiceException {
		return execute(contentType, body);
	}

	private byte[] execute(String contentType, byte[] body) throws ServiceException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				// Fixed-length mode sends the exact body length and streams the body instead of
				// buffering it first.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new ServiceException("HTTP " + code + " from " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024 * 8];
			int len;
			// Reads to the end of the stream into memory, so the whole response must fit there.
			while ((len = in.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			in.close();
			return bos.toByteArray();
		} catch (IOException e) {
			throw new ServiceException(url + " : " + e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
