/*
 * Tests device registration by calling the FCApp interface as the pages do. Each test starts its
 * own server with a device limit and launches through the launcher. On a device with no
 * registration, the launcher opens the web activity on the first registration page.
 */
package jp.co.obranix.finalcode.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import jp.co.obranix.finalcode.reader.fc.FCWebViewActivity;
import jp.co.obranix.finalcode.reader.file_manager.FileManagerActivity;
import pref.PrefStore;

/** Job 2: registering the device through the pages' FCApp interface. */
public class RegisterTest extends ReaderTestBase {
	@Test
	public void registersAndFinishesOnTheFileList() throws Exception {
		String url = startServer(2);
		FCWebViewActivity web = (FCWebViewActivity) launch(new Intent());
		register(web, url, "alice@example.com");
		assertTrue((Boolean) js(web, "isUserRegistered"));

		// Finishing the web page after registration must close it and start the file list. The
		// server URL and address entered during registration must be kept as app-wide settings.
		js(web, "finishWebView");
		assertTrue(web.isFinishing());
		assertEquals(FileManagerActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
		PrefStore prefs = new PrefStore(web);
		assertEquals(url, prefs.getStore().getString("FC_SERVER_URL"));
		assertEquals("alice@example.com", prefs.getStore().getString("FC_USER_ADDRESS"));
	}

	@Test
	public void refusesABadHostABadMailAndAWrongToken() throws Exception {
		String url = startServer(2);
		FCWebViewActivity web = (FCWebViewActivity) launch(new Intent());

		// A non-HTTP scheme is refused at once with an alert, before any request is made.
		assertFalse((Boolean) js(web, "validateHost", "ftp://127.0.0.1/"));
		assertEquals(web.getString(R.string.IDMSG_EXEC_036), alertMessage());

		js(web, "setServerURL", url);
		// An address without an @ must fail the token-mail request with IDMSG_REGISTER_003.
		js(web, "setTmpMailAddr", "alice(at)example.com");
		js(web, "doCommand", "RequestTokenMail", "");
		awaitTask(web);
		assertEquals(web.getString(R.string.IDMSG_REGISTER_003), alertMessage());

		js(web, "setTmpMailAddr", "alice@example.com");
		js(web, "doCommand", "RequestTokenMail", "");
		awaitTask(web);
		// Prefixing the mailed token makes it wrong. The page must stay on register_20 so the user
		// can enter the token again.
		js(web, "doCommand", "RegisterUser", "WRONG" + mailedToken(url, "alice@example.com"));
		awaitTask(web);
		assertEquals(web.getString(R.string.IDMSG_REGISTER_007), alertMessage());
		assertEquals(PAGES + "register_20.html", page(web));
	}

	@Test
	public void aCommandSentTwiceFromThePageRunsOnce() throws Exception {
		String url = startServer(2);
		FCWebViewActivity web = (FCWebViewActivity) launch(new Intent());
		js(web, "setServerURL", url);
		js(web, "setTmpMailAddr", MAIL);
		// a double tap on the page's button: both calls reach the bridge before the UI thread runs either
		Callable<Object> requestToken = jsCall(web, "doCommand", "RequestTokenMail", "");
		// Both calls run on the bridge thread before the UI thread is idled. The flow must end on
		// register_20 with no dialog still showing; a second progress dialog left open would fail
		// the loop below.
		onBridge(() -> {
			requestToken.call();
			return requestToken.call();
		});
		awaitTask(web);
		assertEquals(PAGES + "register_20.html", page(web));
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}
	}

	@Test
	public void deviceLimitListsDevicesAndDeletingOneRegisters() throws Exception {
		// A limit of one device, so the second device of the same user exceeds it.
		String url = startServer(1);
		FCWebViewActivity first = (FCWebViewActivity) launch(new Intent());
		register(first, url, "alice@example.com");
		PrefStore.PrefsStore settings = new PrefStore(first).getStore();
		String firstDevice = settings.getString("DEVICE_ID");

		// another device of the same user
		settings.clear();
		FCWebViewActivity web = (FCWebViewActivity) launch(new Intent());
		js(web, "setServerURL", url);
		js(web, "setTmpMailAddr", "alice@example.com");
		js(web, "doCommand", "RequestTokenMail", "");
		awaitTask(web);
		js(web, "doCommand", "RegisterUser", mailedToken(url, "alice@example.com"));
		awaitTask(web);
		// Over the limit, registration stops on register_22 and lists the devices already
		// registered.
		assertEquals(PAGES + "register_22.html", page(web));
		JSONArray devices = new JSONArray((String) js(web, "getDeviceListJSON"));
		assertEquals(1, devices.length());
		assertEquals(firstDevice, devices.getJSONObject(0).getString("device_id"));
		// The masked ID keeps the first 13 characters and masks the rest.
		assertEquals(firstDevice.substring(0, 13) + "-****-****-************", devices.getJSONObject(0).getString("masked_device_id"));

		// Deleting the first device frees the only slot, so registration finishes and a private
		// key is stored for the server.
		js(web, "doCommand", "DeleteDevice", firstDevice);
		awaitTask(web);
		assertEquals(PAGES + "register_30.html", page(web));
		assertTrue((Boolean) js(web, "isDeleteDevice"));
		assertTrue(new PrefStore(web).getUserPrefs(url).get("FC_PRIVATEKEY") != null);
	}
}
