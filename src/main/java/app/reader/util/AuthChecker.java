package app.reader.util;

import android.app.Activity;

import pref.PrefStore;

/**
 * 認証エラーチェック
 * An error while this device has no completed registration on the current server.
 */
public class AuthChecker {
	private final PrefStore prefs;

	public AuthChecker(Activity activity) {
		// The application context, so the store keeps no reference to the activity.
		prefs = new PrefStore(activity.getApplicationContext());
	}

	/**
	 * True unless the flag is "1" and the current server holds a private key.
	 */
	public boolean isAuthError() {
		PrefStore.PrefsStore store = prefs.getStore();
		return !store.getString("IS_REGISTERED_USER").equals("1")
				|| prefs.getUserPrefs(store.getString("FC_SERVER_URL")).get("FC_PRIVATEKEY") == null;
	}
}
