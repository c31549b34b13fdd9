/*
 * Tests "delete user and all devices" from the settings page. The first test registers one user on
 * two servers, deletes the user, and checks that local settings and files are cleared and that
 * each server now refuses the old device. The second test stops the servers first and checks that
 * a failed deletion keeps the user.
 */
package jp.co.obranix.finalcode.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

import app.reader.util.ReaderUtils;
import jp.co.obranix.finalcode.reader.fc.ApiClient;
import jp.co.obranix.finalcode.reader.fc.FCWebViewActivity;
import jp.co.obranix.finalcode.reader.file_manager.FileManagerActivity;
import pref.PrefStore;

/** Job 3: the settings page and "delete user and all devices". */
public class SettingsTest extends ReaderTestBase {
	@Test
	public void deletingTheUserDeletesDevicesOnEveryServerAndRestartsRegistration() throws Exception {
		String first = startServer(2);
		String second = startServer(2);
		// The first registration goes through the launcher. The second uses the add-server page,
		// where register reuses the address already stored.
		register((FCWebViewActivity) launch(new Intent()), first, "alice@example.com");
		Intent addServer = new Intent().putExtra("LOADING_URL", PAGES + "add_server_00.html").putExtra("ADD_SERVER_URL", second);
		register(Robolectric.buildActivity(FCWebViewActivity.class, addServer).setup().get(), second, "alice@example.com");
		PrefStore prefs = new PrefStore(RuntimeEnvironment.getApplication());
		String deviceId = prefs.getStore().getString("DEVICE_ID");
		// Compared as sets, because getServerUrls takes its order from the preference map's keys.
		assertEquals(new HashSet<>(Arrays.asList(first, second)), new HashSet<>(Arrays.asList(prefs.getStore().getServerUrls())));

		// The device is now registered, so the launcher opens the file list.
		FileManagerActivity files = (FileManagerActivity) launch(new Intent());
		files.findViewById(R.id.left_iamge_menu).performClick();
		FCWebViewActivity web = next(files);
		assertEquals(PAGES + "user_setting.html", page(web));
		assertEquals("alice@example.com", js(web, "getMailAddr"));
		// The settings page shows the first server, the one still held in FC_SERVER_URL.
		assertEquals(first, js(web, "getServerURL"));
		assertEquals(deviceId.substring(0, 13) + "-****-****-************", js(web, "makeHiddenDeviceID", js(web, "getDeviceID")));

		js(web, "doCommand", "DeleteUserAndAllDevices", "");
		assertEquals(web.getString(R.string.DELETE_CONFIRM), alertMessage());
		clickAlert(AlertDialog.BUTTON_POSITIVE);
		// Deletion runs off the UI thread, so the looper is idled until the completion alert
		// replaces the confirmation.
		idleUntil(() -> web.getString(R.string.DELETE_COMPLETE).equals(alertMessage()));
		clickAlert(AlertDialog.BUTTON_POSITIVE);

		assertEquals("", prefs.getStore().getString("DEVICE_ID"));
		assertEquals(0, prefs.getStore().getServerUrls().length);
		// Only the start guide is left in the working directory.
		assertEquals(Arrays.asList(ReaderUtils.getPdfDirectory(web) + "FinalCode_Reader_StartGuide.pdf"), ReaderUtils.getWorkDirList(web));
		Intent restart = shadowOf(web).getNextStartedActivity();
		assertEquals(FCWebViewActivity.class.getName(), restart.getComponent().getClassName());
		// The restart gives no page to load.
		assertNull(restart.getStringExtra("LOADING_URL"));

		// the servers no longer know the device
		prefs.getStore().putString("DEVICE_ID", deviceId);
		// Restores the device ID and address so that ApiClient can identify the old device. Each
		// server must answer with the auth error.
		prefs.getStore().putString("FC_USER_ADDRESS", "alice@example.com");
		for (String url : new String[] { first, second }) {
			assertEquals(web.getString(R.string.IDMSG_AUTH_ERROR_001), new ApiClient(web, url).requestStartSession());
		}
	}

	@Test
	public void deletingTheUserWithTheServerDownKeepsTheUser() throws Exception {
		FileManagerActivity files = registeredFileList();
		files.findViewById(R.id.left_iamge_menu).performClick();
		FCWebViewActivity web = next(files);
		// Stops every server before deleting, so the deletion request cannot reach one.
		stopServers();

		js(web, "doCommand", "DeleteUserAndAllDevices", "");
		clickAlert(AlertDialog.BUTTON_POSITIVE);
		// Waits until some alert replaces the confirmation. It must be the network error, and the
		// address and server entries must be kept.
		idleUntil(() -> !web.getString(R.string.DELETE_CONFIRM).equals(alertMessage()));
		assertEquals(web.getString(R.string.IDMSG_NET_001), alertMessage());
		PrefStore prefs = new PrefStore(web);
		assertEquals(MAIL, prefs.getStore().getString("FC_USER_ADDRESS"));
		assertEquals(serverUrl, prefs.getStore().getServerUrls()[0]);
	}
}
