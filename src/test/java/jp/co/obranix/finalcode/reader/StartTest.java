package jp.co.obranix.finalcode.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.obranix.finalcode.reader.fc.FCWebViewActivity;
import jp.co.obranix.finalcode.reader.file_manager.FileManagerActivity;
import pref.PrefStore;

/** Job 1: the app's start. Also the way to start the app in its host (see README). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void newDeviceGetsAnIdOnceAndOpensRegistration() {
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		Intent next = shadowOf(launch).getNextStartedActivity();
		assertEquals(FCWebViewActivity.class.getName(), next.getComponent().getClassName());
		assertNull(next.getStringExtra("LOADING_URL"));
		FCWebViewActivity web = Robolectric.buildActivity(FCWebViewActivity.class, next).setup().get();
		assertEquals("file:///android_asset/contents/html/register_00.html",
				shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());

		PrefStore.PrefsStore settings = new PrefStore(launch).getStore();
		String deviceId = settings.getString("DEVICE_ID");
		assertFalse(deviceId.isEmpty());
		Robolectric.buildActivity(LaunchActivity.class).setup();
		assertEquals(deviceId, settings.getString("DEVICE_ID"));
	}
}
