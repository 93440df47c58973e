/*
 * Tests the Downloader screen, which downloads the address typed in its address field to a fixed
 * file under tmp/ and shows the bytes received in its main_persent text. One test fetches a
 * package archive from the stub server and compares the file byte for byte with a direct
 * HttpHandler download; the other serves a slow reply from a local socket and presses stop
 * partway.
 */
package com.calterio.voiceguide.mini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.calterio.voiceguide.mini.utility.net.HttpHandler;
import com.calterio.voiceguide.mini.utility.test.ui.Downloader;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The download test screen. */
public class DownloaderScreenTest extends Device {
	private Downloader screen;
	private File target;

	@Before
	public void openScreen() {
		screen = Robolectric.buildActivity(Downloader.class).setup().get();
		// The screen writes every download to this one fixed name.
		target = new File(Environment.getExternalStorageDirectory(), "mfo/voiceguide/tmp/voiceguide_12995559996255_5.zip");
	}

	@Test
	public void downloadsTheTypedAddressShowingProgress() throws Exception {
		String address = Config.SERVICE_URL + "/files/pkg_101.zip";
		download(address);
		// Done once the file exists and the text shows its full length in bytes.
		waitFor(() -> target.exists() && percent().equals("" + target.length()));
		assertArrayEquals(new HttpHandler(address).executeByteResponse(), Files.readAllBytes(target.toPath()));
	}

	@Test
	public void stopStopsTheDownload() throws Exception {
		// Port 0 lets the system pick a free port; a backlog of 1 is enough for the single
		// connection.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			download("http://127.0.0.1:" + server.getLocalPort() + "/slow.zip");
			try (Socket client = server.accept()) {
				OutputStream out = client.getOutputStream();
				// The header promises 100000 bytes but only 1000 are sent, so the download waits
				// at 1000 until stop is pressed.
				out.write("HTTP/1.0 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes());
				out.write(new byte[1000]);
				out.flush();
				waitFor(() -> percent().equals("1000"));
				screen.findViewById(R.id.main_stopButton).performClick();
				// The other 99000 bytes are sent after stop; the partial ".download" file must go
				// and the target must never appear.
				out.write(new byte[99000]);
				out.flush();
				File part = new File(target.getPath() + ".download");
				waitFor(() -> !part.exists());
			}
		}
		assertFalse(target.exists());
	}

	private void download(String address) {
		((EditText) screen.findViewById(R.id.main_addressText)).setText(address);
		screen.findViewById(R.id.main_downloadButton).performClick();
	}

	private String percent() {
		return ((TextView) screen.findViewById(R.id.main_persent)).getText().toString();
	}
}
