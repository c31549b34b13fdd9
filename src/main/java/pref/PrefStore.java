package pref;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * アプリの設定値
 * App-wide keys live in one preference file; the user's entries for each server live in another,
 * keyed by "server URL" + TAB + key.
 */
public class PrefStore {
	private static final String SEPARATOR = "\t";
	private final SharedPreferences app;
	private final SharedPreferences users;

	public PrefStore(Context context) {
		app = context.getSharedPreferences("fc_settings", Context.MODE_PRIVATE);
		users = context.getSharedPreferences("fc_user_settings", Context.MODE_PRIVATE);
	}

	public PrefsStore getStore() {
		return new PrefsStore();
	}

	public PrefUser getUserPrefs(String serverUrl) {
		return new PrefUser(serverUrl);
	}

	/** Drops every server's user entries and keeps the app-wide keys. */
	public void reset() {
		users.edit().clear().commit();
	}

	public class PrefsStore {
		/** "" for a key never set. */
		public String getString(String key) {
			return app.getString(key, "");
		}

		public void putString(String key, String value) {
			app.edit().putString(key, value).commit();
		}

		/** URLs of every server that holds user entries. */
		public String[] getServerUrls() {
			Set<String> urls = new LinkedHashSet<>();
			for (String key : users.getAll().keySet()) {
				// Every key here was written through PrefUser and holds the separator; the set
				// keeps one URL per server, though each server has several keys.
				urls.add(key.substring(0, key.lastIndexOf(SEPARATOR)));
			}
			return urls.toArray(new String[0]);
		}

		/** Drops everything, app-wide keys included. */
		public void clear() {
			app.edit().clear().commit();
			// App-wide keys first, then every server's user entries.
			reset();
		}
	}

	public class PrefUser {
		private final String prefix;

		PrefUser(String serverUrl) {
			prefix = serverUrl + SEPARATOR;
		}

		public void put(String key, String value) {
			users.edit().putString(prefix + key, value).commit();
		}

		/** null when the user has no entry for this server. */
		public String get(String key) {
			// A missing key is null here, unlike PrefsStore's "".
			return users.getString(prefix + key, null);
		}
	}
}
