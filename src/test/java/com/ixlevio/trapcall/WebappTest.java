/*
 * Runs TrapCall against a local WebappServer and checks how the web app is downloaded, saved,
 * reloaded and updated. Each launch starts a new activity on the same files and preferences, so it
 * sees what earlier launches in the same test saved. Raising the server's build between launches
 * sets up the optional update, and raising its minimum as well sets up the mandatory one.
 */
package com.ixlevio.trapcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;

import com.ixlevio.trapcall.host.PhoneRunner;
import com.ixlevio.trapcall.host.WebappServer;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

@RunWith(PhoneRunner.class)
public class WebappTest {

	WebappServer server;

	@After
	public void stop() {
		server.stop();
	}

	Start launch(String url) throws Exception {
		Start start = new Start();
		start.launch(url, "http://127.0.0.1:9/");
		return start;
	}

	@Test
	public void downloadsSavesLoadsAndChecksForUpdates() throws Exception {
		server = new WebappServer(0, 1, 1);
		Start first = launch(server.url());
		assertEquals("Loading TrapCall...", first.status());
		assertEquals(100, ((ProgressBar) first.activity.findViewById(R.id.prog_downloading)).getProgress());
		// The page holds the served text after its first newline, without the first line.
		assertEquals(server.webapp().substring(server.webapp().indexOf('\n') + 1), first.page.data);
		assertEquals("visible", first.visible(R.id.webv_Browser));
		// The shared preference keeps the build behind a leading asterisk, while prefsMap holds
		// the bare number.
		assertTrue(first.activity.prefsObj.getString("build", "").startsWith("*"));
		assertEquals("1", first.activity.prefsMap.get("build"));

		Start second = launch(server.url());
		assertEquals("Checking for updates...", second.status());
		assertEquals(first.page.data, second.page.data);
		assertNull(ShadowDialog.getLatestDialog());

		// A newer build is only offered: build stays 1 until Upgrade is pressed and the page loads
		// again.
		server.build = 2;
		Start optional = launch(server.url());
		assertEquals("1", optional.activity.prefsMap.get("build"));
		optional.tap("press:Upgrade");
		optional.await(() -> optional.loaded());
		assertEquals("2", optional.activity.prefsMap.get("build"));

		server.build = 4;
		// A minimum of 3, above the saved build 2, makes the update to 4 go ahead with no tap.
		server.minimum = 3;
		Start mandatory = launch(server.url());
		mandatory.await(() -> "4".equals(mandatory.activity.prefsMap.get("build")));
		assertEquals("4", mandatory.activity.prefsMap.get("build"));
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void aSavedFileWhoseHashDoesNotMatchIsDownloadedAgain() throws Exception {
		server = new WebappServer(0, 5, 1);
		Start first = launch(server.url());
		// Overwriting the saved copy changes its content, so the next launch downloads again
		// instead of loading it.
		File saved = new File(first.activity.getFilesDir(), first.activity._domainWebapp + ".webapp");
		try (FileWriter writer = new FileWriter(saved)) {
			writer.write(server.webapp().replace("TrapCall", "Tampered"));
		}
		Start second = launch(server.url());
		assertEquals("Loading TrapCall...", second.status());
		assertFalse(second.page.data.contains("Tampered"));
	}

	@Test
	public void failuresShowOnTheProgressScreen() throws Exception {
		server = new WebappServer(0, 1, 1);
		server.stop();
		assertEquals("Unable to download update!", launch(server.url()).status());
		server = new WebappServer(0, 1, 1);
		// This launch saves a copy, so the next one goes to the update check instead of a
		// download.
		launch(server.url());
		assertEquals("Unable to check for updates!", launch(server.url() + "ajax/").status());
	}

}
