package jp.co.obranix.finalcode.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.reader.util.ReaderUtils;
import jp.co.obranix.finalcode.reader.fc.FCWebViewActivity;
import jp.co.obranix.finalcode.reader.file_manager.FileManagerActivity;
import pref.PrefStore;

/**
 * 起動画面
 * First start: a device ID and the start guide. Then registration for an unregistered user, else
 * the file list; a document handed over by another app goes to the file list to open.
 */
public class LaunchActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PrefStore.PrefsStore settings = new PrefStore(this).getStore();
		// An empty ID means first start or cleared settings; the guide is copied only then.
		if (settings.getString("DEVICE_ID").isEmpty()) {
			settings.putString("DEVICE_ID", ReaderUtils.generateUuid());
			ReaderUtils.copyStartGuidePdf(this);
		}

		Intent intent = new Intent(this, FCWebViewActivity.class);
		// A handed-over document wins over the registration check, so even an unregistered user
		// reaches the file list with it.
		if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && getIntent().getData() != null) {
			intent = new Intent(this, FileManagerActivity.class);
			intent.putExtra("IMPLICT_INTENT_PATH", getIntent().getData().toString());
		} else if (settings.getString("IS_REGISTERED_USER").equals("1")) {
			intent = new Intent(this, FileManagerActivity.class);
		}
		startActivity(intent);
		// Finished so that Back never returns to this screen.
		finish();
	}
}
