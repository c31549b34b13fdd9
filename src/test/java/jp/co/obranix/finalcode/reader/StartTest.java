/*
 * Tests the app's start through Robolectric. A bare intent with no registration sends the device
 * to the first registration page in the web view and stores a non-empty DEVICE_ID, which a second
 * launch keeps. After registeredFileList, the same bare intent opens the file list with only the
 * start guide. A VIEW intent for a test provider URI is passed to the file list, which then shows
 * an auth error and starts nothing.
 */
package jp.co.obranix.finalcode.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import jp.co.obranix.finalcode.reader.fc.FCWebViewActivity;
import jp.co.obranix.finalcode.reader.file_manager.FileManagerActivity;
import pref.PrefStore;

/** Job 1: the app's start. Also the way to start the app in its host (see README). */
public class StartTest extends ReaderTestBase {
	@Test
	public void newDeviceGetsAnIdOnceAndOpensRegistration() {
		FCWebViewActivity web = (FCWebViewActivity) launch(new Intent());
		// The bare launch carries no LOADING_URL extra, yet the page shown is still the first
		// registration page.
		assertNull(web.getIntent().getStringExtra("LOADING_URL"));
		assertEquals(PAGES + "register_00.html", page(web));

		PrefStore.PrefsStore settings = new PrefStore(web).getStore();
		String deviceId = settings.getString("DEVICE_ID");
		assertFalse(deviceId.isEmpty());
		// A second full launch on the same settings must leave DEVICE_ID unchanged, so the id is
		// made once and not on every start.
		Robolectric.buildActivity(LaunchActivity.class).setup();
		assertEquals(deviceId, settings.getString("DEVICE_ID"));
	}

	@Test
	public void registeredDeviceLandsOnTheFileListWithTheStartGuide() throws Exception {
		registeredFileList();
		FileManagerActivity files = (FileManagerActivity) launch(new Intent());
		assertEquals(Arrays.asList("FinalCode_Reader_StartGuide.pdf"), FileListTest.rows(files));
	}

	@Test
	public void documentFromAnotherAppReachesTheFileListAndNeedsRegistration() {
		Uri uri = Uri.parse("content://" + TestDocumentsProvider.AUTHORITY + "/report.pdf.fcl");
		LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
		assertEquals(uri.toString(), shadowOf(launcher).peekNextStartedActivity().getStringExtra("IMPLICT_INTENT_PATH"));
		FileManagerActivity files = next(launcher);
		awaitTask(files);
		// Nothing in this test registers the device, so the file list's task ends in the
		// IDMSG_AUTH_ERROR_002 alert. The null next intent below shows that no viewer was opened.
		assertEquals(files.getString(R.string.IDMSG_AUTH_ERROR_002), alertMessage());
		assertNull(shadowOf(files).getNextStartedActivity());
	}
}
