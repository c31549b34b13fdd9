/*
 * Hosts a WebView that shows bundled HTML pages for user registration and settings, and gives
 * those pages a JavaScript bridge named FCApp for reading and writing preference values and for
 * starting server commands. onCreate chooses the first page from the intent, hides the title bar
 * for unregistered users and wires up the bridge. doCommand shows a progress dialog on the UI
 * thread and starts one of the Runnable tasks on a new thread. Each task calls ApiClient, then
 * posts back to the UI thread to dismiss the dialog and either alert or move on. The fields
 * tmpMailAddr, deviceList, registeredMailAddr and deviceDeleted carry state between bridge calls
 * and tasks.
 */
package jp.co.obranix.finalcode.reader.fc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pref.PrefStore;
import pref.PrefStore.PrefsStore;
import app.reader.util.ReaderUtils;
import app.reader.util.ReaderUtils.ProgressDialog;
import jp.co.obranix.finalcode.reader.R;
import jp.co.obranix.finalcode.reader.file_manager.FileManagerActivity;

/**
 * 登録・設定画面を表示するWebView用Activity
 */
@SuppressLint("DefaultLocale")
public class FCWebViewActivity extends Activity {
	/**
	 * Created in onCreate before the bridge object, whose constructor reads prefs.getStore(), so
	 * that order must be kept.
	 */
	private PrefStore prefs;
	
	/**
	 * Null until RegisterUserTask learns that this device was deleted on the server; it is then
	 * replaced with the server's list, and getDeviceListJSON reports "[]" while it is null or
	 * empty.
	 */
	private Vector<DeviceEntry> deviceList;
	
	//登録済み端末の情報格納用
	private class DeviceEntry {
		public String deviceId;
		public String platform;
		public String clientVersion;
		public String registerDate;
		public String updateDate;
		public String lastUseDate;
	}
	
	private WebView webView;
	/**
	 * A file-scheme link stays in this WebView, and any other scheme is handed to an external app
	 * through ACTION_VIEW; returning true stops the WebView from loading the request itself.
	 */
	private WebViewClient mWebViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			if (request.getUrl().getScheme().equals("file")) {
				view.loadUrl(request.getUrl().toString());
			} else {
				view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
			}
			return true;
		}
	};
	
	/**
	 * Set by the page through setTmpMailAddr and used as the mail address by the RequestTokenMail,
	 * RegisterUser and DeleteDevice commands; while it is empty, getTmpMailAddr falls back to the
	 * stored FC_USER_ADDRESS.
	 */
	private String tmpMailAddr = "";
	// 利用端末削除済みフラグ
	private boolean deviceDeleted = false;
	// 端末削除後の再登録用
	private String registeredMailAddr;	

	// サーバーＵＲＬ追加モード判定
	private boolean hasAddServerUrl = false;
	
	private Context appContext;
	private FCWebViewActivity activity;
	private Handler handler;
	private ProgressDialog progressDialog;
	
	// ユーザー登録済み判定
	private boolean registeredUser = false;

	@Override
	public void onBackPressed() {
		// The transition call comes after finish so that it sets the animation for this closing
		// activity; unregistered users get no animation at all.
		finish();
		
		// ユーザーが未登録の場合はアニメーション無し
		if (registeredUser == false) {
			super.overridePendingTransition(0, 0);
		} else {
			super.overridePendingTransition(R.xml.out_right, R.xml.in_left);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_activity);

		Intent intent = getIntent();
		String url = intent.getStringExtra("LOADING_URL");
		// Only packaged asset pages are accepted as the start page; a missing or foreign URL opens
		// register_00 instead.
		if (url == null || !isAssetUrl(url)) {
			url = "file:///android_asset/contents/html/register_00.html";
		}
		// The extra's presence sets the add-server mode passed to registerUser, and doCommand also
		// sends its value as the server URL in place of the stored FC_SERVER_URL.
		if (getIntent().getStringExtra("ADD_SERVER_URL") != null) {
			this.hasAddServerUrl = true;
		}
		
		TextView lbt = findViewById(R.id.left_back_text_menu);			
		// Both title extras are string resource IDs, with defaults used when the caller passes
		// none.
		lbt.setText(intent.getIntExtra("BACK_TITLE", R.string.NAVI_FILE_LIST_TITLE)) ;
		lbt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.xml.out_right, R.xml.in_left);
			}
		});
		
		TextView centerTitle = findViewById(R.id.center_title);
		centerTitle.setText(intent.getIntExtra("PAGE_TITLE", R.string.NAVI_SETTING_TITLE));
		
		this.activity = this;
		this.appContext = this.getApplicationContext();
		this.handler = new Handler();
		this.prefs = new PrefStore(this.appContext);

		// Only the stored value "1" counts as registered; the flag is read once here, so later
		// setUserRegistered calls do not change back-button or finishWebView behaviour for this
		// instance.
		registeredUser = this.prefs.getStore().getString("IS_REGISTERED_USER").equals("1");
		if (!registeredUser) {
			RelativeLayout titleBar = findViewById(R.id.title_bar_layout);
			titleBar.setVisibility(View.GONE);
		}
		this.webView = findViewById(R.id.webView);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// "FCApp" is the global object name through which the pages reach FCJavaScriptInterface.
		webView.addJavascriptInterface(new FCJavaScriptInterface(), "FCApp");
		webView.setWebViewClient(mWebViewClient);
		webView.loadUrl(url);
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		// Reads the new intent's extra directly; getIntent() keeps returning the launching intent,
		// so getFileInfoJSON and the ADD_SERVER_URL lookups still see the first one. A URL failing
		// isAssetUrl leaves the current page as it is.
		String url = intent.getStringExtra("USER_REGIST_WITH_URL");
		if (url != null && isAssetUrl(url)) {
			this.webView.loadUrl(url);
		}
	}

	private static boolean isAssetUrl(String url) {
		Uri uri = Uri.parse(url);
		String authority = uri.getAuthority();
		String path = uri.getPath();
		return "file".equalsIgnoreCase(uri.getScheme())
				&& (authority == null || authority.isEmpty())
				&& path != null
				&& path.startsWith("/android_asset/")
				&& !path.contains("..");
	}

	private class FCJavaScriptInterface {				
		private PrefsStore settings;
		
		public FCJavaScriptInterface() {
			settings = prefs.getStore();			
		}			
		
		/**
		 * プリファレンスよりトークン取得メイルアドレスを取得する
		 * @return トークン取得メイルアドレス
		 */
		@JavascriptInterface
		public String getMailAddr() {
			String mailAddr = settings.getString("FC_USER_ADDRESS");
			// A missing key yields "" so that the page gets a string rather than null.
			return (mailAddr != null) ? mailAddr : "";
		}
		
		/**
		 * 仮のメイルアドレスを保持する
		 */
		@JavascriptInterface
		public void setTmpMailAddr(String mailAddr) {
			FCWebViewActivity.this.tmpMailAddr = mailAddr;
		}		
		
		/**
		 * 仮のメイルアドレスを取得する
		 */
		@JavascriptInterface
		public String getTmpMailAddr() {
			// Example: after setTmpMailAddr("a@b") this returns "a@b"; before that, or after it is
			// set to "", it returns the stored address, or "" if none is stored.
			if (!"".equals(FCWebViewActivity.this.tmpMailAddr)) {
				return FCWebViewActivity.this.tmpMailAddr;
			} else {
				String mailAddr = settings.getString("FC_USER_ADDRESS");
				return (mailAddr != null) ? mailAddr : "";				
			}
		}		
		
		/**
		 * プリファレンスよりサーバーのURLを取得する
		 * @return サーバーのURL
		 */
		@JavascriptInterface
		public String getServerURL() {
			String serverURL = settings.getString("FC_SERVER_URL");
			return (serverURL != null) ? serverURL : "";
		}

		/**
		 * プリファレンスにサーバーのURLを保存する
		 */
		@JavascriptInterface
		public void setServerURL(String serverURL) {
			// The URL goes through ReaderUtils.ensureTrailingSlash before it is stored, so later
			// reads return that result rather than the page's raw input.
			settings.putString("FC_SERVER_URL", ReaderUtils.ensureTrailingSlash(serverURL));
		}

		/**
		 * プリファレンスより証明書に関する値を取得する
		 * @return 証明書によるチェックを停止する場合　true
		 */
		@JavascriptInterface
		public boolean isCheckCert() {
			// Returns true when the key is absent or holds "1", and false for any other stored
			// value; setCheckCert writes "1" for true and "0" for false under the same key.
			boolean bRet = true;
			String  s = settings.getString("IS_IGNORE_CHECK_CERT");
			if (s != null) {
				if (s.equals("1")) {
					bRet = true;
				} else {
					bRet = false;
				}
			}
			return bRet;
		}

		/**
		 * プリファレンスに証明書に関する値を保存する
		 */
		@JavascriptInterface
		public void setCheckCert(boolean bCheck) {
			settings.putString("IS_IGNORE_CHECK_CERT", bCheck ? "1" : "0");
		}
		
		/**
		 * ユーザー登録済みかどうかをチェックする
		 */
		@JavascriptInterface
		public boolean isUserRegistered() {
			String s = settings.getString("IS_REGISTERED_USER");
			// Null-safe: an absent key reads as not registered.
			return (s != null) && s.equals("1");
		}
		
		/**
		 * 利用端末が削除されたかどうかをJavascriptへ返す
		 */
		@JavascriptInterface
		public boolean isDeleteDevice() {
			// Becomes true only after DeleteDeviceTask succeeds, letting the page that loads next
			// tell that devices were removed.
			return FCWebViewActivity.this.deviceDeleted;
		}
		
		/**
		 * ユーザー登録済みかどうかをプリファレンスに保存する
		 */
		@JavascriptInterface
		public void setUserRegistered(boolean bRegist) {
			settings.putString("IS_REGISTERED_USER", bRegist ? "1" : "0");
		}	
		
		/**
		 * デバイスIDがマスク表示形式のデバイスIDを返す
		 */
		@JavascriptInterface
		public String makeHiddenDeviceID(String deviceID) {
			String hiddenDeviceID = null;
			try {
				// Keeps the first 13 characters and appends a fixed mask, so a 36-character ID
				// shows only its first 13; an ID shorter than 13 characters throws, is caught, and
				// yields "".
				hiddenDeviceID = deviceID.substring(0,13) + "-****-****-************";
			} catch (IndexOutOfBoundsException e) {	
				e.printStackTrace();
				hiddenDeviceID = "";
			}
			return (hiddenDeviceID != null) ?  hiddenDeviceID : "";
		}

		/**
		 * 共通ライブラリよりアプリバージョンを取得する
		 */
		@JavascriptInterface
		public String getClientVersion() {
			String clientVersion = ReaderUtils.getAppVersion(FCWebViewActivity.this);
			return (clientVersion != null) ? clientVersion : "";
		}
		
		/**
		 * プリファレンスより端末固有のIDを取得する
		 */
		@JavascriptInterface
		public String getDeviceID() {
			String deviceID = settings.getString("DEVICE_ID");
			return (deviceID != null) ? deviceID : "";
		}
		
		/**
		 * 共通ライブラリよりロケールを取得する
		 */
		@JavascriptInterface
		public String getLocale() {
			return ReaderUtils.getLocaleCode();
		}
		
		/**
		 * Javascriptインターフェースからホストの妥当性チェックを行う
		 */
		@JavascriptInterface
		public boolean validateHost(String host) {
			String errorMsg = null;
			if (host.isEmpty()) {
				errorMsg = FCWebViewActivity.this.appContext.getString(R.string.IDMSG_EXEC_030);
			} else {
				// With both ^ and $ anchors, find succeeds only when the whole string matches, so
				// a single non-ASCII character fails it.
				Pattern pattern = Pattern.compile("^[\\x20-\\x7E]+$");
				Matcher matcher = pattern.matcher(host);
				if (!matcher.find()) {
					errorMsg = FCWebViewActivity.this.appContext.getString(R.string.IDMSG_EXEC_036);
				} else if (host.indexOf("http://") != 0 && host.indexOf("https://") != 0) {
					errorMsg = FCWebViewActivity.this.appContext.getString(R.string.IDMSG_EXEC_036);
				} else {
					return true;
				}
			}
			// Called on the WebView's bridge thread: the alert is shown on the UI thread.
			final String message = errorMsg;
			handler.post(new Runnable() {
				@Override
				public void run() {
					ReaderUtils.showAlert(FCWebViewActivity.this, message);
				}
			});
			// The return reaches the page at once, while the alert appears later when the posted
			// runnable runs.
			return false;
		}
		
		/**
		 * メイルアドレスを埋め込んだ削除時の注意メッセージを取得する
		 */
		@JavascriptInterface
		public String getCautionWithMailAddr(String mailAddr) {
			// DELETE_CAUTION is used as a format string with mailAddr as its only argument.
			return String.format(FCWebViewActivity.this.appContext.getString(R.string.DELETE_CAUTION),mailAddr);
		}
		
		/**
		 * 登録済み端末の一覧をJSON形式で返す
		 */
		@JavascriptInterface
		public String getDeviceListJSON() {
			String jsonData = "";
			// Builds the JSON array by hand: "[" plus one object per entry joined with commas,
			// plus "]", so two devices give "[{...},{...}]". Each object carries both the full ID
			// and its makeHiddenDeviceID form, and a null field is printed by %s as null.
			if (FCWebViewActivity.this.deviceList == null || FCWebViewActivity.this.deviceList.size() <= 0) {
				jsonData = "[]";
			} else {
				jsonData += "[";
				for (int i = 0; i < FCWebViewActivity.this.deviceList.size(); i++) {
					if (i > 0) {
						jsonData += ",";
					}
					jsonData += String.format(
						"{ \"device_id\":\"%s\", \"masked_device_id\":\"%s\", \"platform\":\"%s\", \"client_version\":\"%s\", \"register_date\":\"%s\", \"update_date\":\"%s\", \"last_use_date\":\"%s\" }",
						FCWebViewActivity.this.deviceList.get(i).deviceId,
						makeHiddenDeviceID(FCWebViewActivity.this.deviceList.get(i).deviceId),
						FCWebViewActivity.this.deviceList.get(i).platform,
						FCWebViewActivity.this.deviceList.get(i).clientVersion,
						FCWebViewActivity.this.deviceList.get(i).registerDate,
						FCWebViewActivity.this.deviceList.get(i).updateDate,
						FCWebViewActivity.this.deviceList.get(i).lastUseDate
					);
				}
				jsonData += "]";
			}
			return jsonData;
		}
		
		/**
		 * ファイルに関する情報を取得する
		 */
		@JavascriptInterface
		public String getFileInfoJSON() {
			Intent		intent   = getIntent();
			String		jsonData = String.format(
				"{ \"ORIGNAME\":\"%s\", \"GUID\":\"%s\", \"COPYRIGHT\":\"%s\", \"CREATOR\":\"%s\", \"CREATEDATE\":\"%s\", \"LIMITMSG\":\"%s\", \"STARTANDCOUNT\":\"%s\" }",
				ReaderUtils.escapeHtml(intent.getStringExtra("ORIGNAME")),
				intent.getStringExtra("GUID"),
				ReaderUtils.escapeHtml(intent.getStringExtra("COPYRIGHT")),
				ReaderUtils.escapeHtml(intent.getStringExtra("CREATOR")),
				ReaderUtils.escapeHtml(intent.getStringExtra("CREATEDATE")),
				intent.getStringExtra("LIMITMSG"),
				intent.getStringExtra("STARTANDCOUNT")
			);
			return jsonData;
		}
		
		/**
		 * 画面を閉じ、ユーザー未登録の場合はファイル一覧画面に遷移する
		 */
		@JavascriptInterface
		public void finishWebView() {
			Intent intent = null;
			finish();
			// Uses the registered flag read in onCreate: an unregistered user is sent on to
			// FileManagerActivity, and a registered one just returns to the previous screen.
			if (registeredUser == false) {
				intent = new Intent(FCWebViewActivity.this, FileManagerActivity.class);
				startActivity(intent);
			}
		}
		
		/**
		 * Javascriptから指定されたコマンドを実行する
		 */
		@JavascriptInterface
		public void doCommand(final String command, final String arg) {
			// The page calls this on the WebView's bridge thread; dialogs and tasks start on the UI thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// A command sent again while the first one runs finds its dialog showing and returns.
					if (progressDialog == null || !progressDialog.isShowing()) {
						// A new dialog is made only when none is showing, so each case's isShowing
						// check tests the dialog of a command that is still running.
						progressDialog = new ProgressDialog(FCWebViewActivity.this);
					}
					Thread threadTask = null;
					// Four command names are handled and any other is ignored; every case that
					// does not start its own work returns before threadTask.start(), so threadTask
					// is set whenever that line runs.
					switch(command) {
					case "RequestTokenMail":
						if (progressDialog.isShowing()) {
							return;
						} else {
							progressDialog.show();
						}
						// The ADD_SERVER_URL extra, when present, replaces the stored server URL
						// for this request.
						String requestTokenUrl = FCWebViewActivity.this.getIntent().getStringExtra("ADD_SERVER_URL");
						Runnable requestTokenMailTask = 
							new RequestTokenMailTask(FCWebViewActivity.this.tmpMailAddr, (requestTokenUrl == null) ? settings.getString("FC_SERVER_URL") : requestTokenUrl);				
						threadTask = new Thread(requestTokenMailTask);
						break;
					case "RegisterUser":
						if (progressDialog.isShowing()) {
							return;
						} else {
							progressDialog.show();
						}
						String registerUserUrl = FCWebViewActivity.this.getIntent().getStringExtra("ADD_SERVER_URL");
						Runnable registerUserTask = 
							new RegisterUserTask(FCWebViewActivity.this.tmpMailAddr, arg, (registerUserUrl == null) ? settings.getString("FC_SERVER_URL") : registerUserUrl);
						threadTask = new Thread(registerUserTask);
						break;
					case "DeleteDevice":
						if (progressDialog.isShowing()) {
							return;
						} else {
							progressDialog.show();
						}
						String deleteDeviceUrl = FCWebViewActivity.this.getIntent().getStringExtra("ADD_SERVER_URL");
						Runnable deleteDeviceTask = 
							new DeleteDeviceTask(FCWebViewActivity.this.tmpMailAddr, (deleteDeviceUrl == null) ? settings.getString("FC_SERVER_URL") : deleteDeviceUrl, arg.split(","));
						threadTask = new Thread(deleteDeviceTask);
						break;
					case "DeleteUserAndAllDevices":
						if (progressDialog.isShowing()) {
							return;
						} else {
							progressDialog.show();
						}
						// The progress dialog is already showing behind this confirmation; Cancel
						// dismisses it, while Delete starts DeleteDevicesTask, which later shows
						// the completion dialog or an alert.
						String confirmmsg = FCWebViewActivity.this.appContext.getString(R.string.DELETE_CONFIRM);
						new AlertDialog.Builder(FCWebViewActivity.this)
							.setTitle(R.string.NAVI_CAUTION_TITLE)
							.setMessage(confirmmsg)
							.setPositiveButton(R.string.NAVI_DELETE_TITLE, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Uses the stored FC_USER_ADDRESS rather than tmpMailAddr, and
									// visits every URL from getServerUrls instead of a single
									// server.
									Runnable deleteDevicesTask = new DeleteDevicesTask(settings.getString("FC_USER_ADDRESS"),settings.getServerUrls());
									new Thread(deleteDevicesTask).start();
								}
							}) 
							.setNegativeButton(R.string.BUTTON_CANCEL, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (progressDialog != null) {				
										progressDialog.dismiss();
									}
								}
							}) 
							.show();
						return;
					default:
						return;
					}
					// Each task runs on its own new thread, so the UI thread is free while
					// ApiClient waits on the server.
					threadTask.start();
				}
			});
		}
	}
	
	/**
	 * Asks the server to send a token mail; an empty string from requestTokenMail means success
	 * and opens register_20, and anything else is shown as an alert.
	 */
	private class RequestTokenMailTask implements Runnable {
		
		private String mailAddr;
		private String serverUrl;
		
		public RequestTokenMailTask(String mailAddr , String serverUrl) {
			this.mailAddr = mailAddr;
			this.serverUrl = serverUrl;
		}
		
		@Override
		public void run() {
			ApiClient apiClient = new ApiClient(FCWebViewActivity.this.appContext, serverUrl);
			final String error = apiClient.requestTokenMail(this.mailAddr);
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					if (!error.isEmpty()) {
						ReaderUtils.showAlert(FCWebViewActivity.this, error);
					} else {
						webView.loadUrl("file:///android_asset/contents/html/register_20.html");
					}
				}
			});
		}		
	}
	
	/**
	 * Registers this device and handles three outcomes: an error becomes an alert; success with a
	 * server-side device deletion loads the device list and opens register_22; plain success
	 * deletes cached files and opens register_30.
	 */
	private class RegisterUserTask implements Runnable {

		private String mailAddr;
		private String registeredMail;		
		private String serverUrl;
		
		public RegisterUserTask(String mailAddr , String registeredMail, String serverUrl) {
			this.mailAddr = mailAddr;
			this.registeredMail = registeredMail;
			this.serverUrl = serverUrl;
		}
		
		@Override
		public void run() {			
			ApiClient apiClient = new ApiClient(FCWebViewActivity.this.appContext, serverUrl);
			String error = apiClient.registerUser(this.mailAddr,this.registeredMail,FCWebViewActivity.this.hasAddServerUrl);
			// The device list is fetched only when registration succeeded and ApiClient reports
			// that a device was deleted; otherwise this falls through to the common result post.
			if (error.length() < 1 && apiClient.isDeviceDeleted()) {
				error = apiClient.getDevice(mailAddr);
				if (error.length() < 1) {
					// The response gives a device count under "Devices:" and one record per device
					// under "Devices_0:", "Devices_1:" and so on, where each record is
					// tab-separated key:value items.
					int iMax = Integer.valueOf(apiClient.getResponseParam("Devices:"));					
					deviceList = new Vector<DeviceEntry>();
					// Saved for DeleteDeviceTask, which re-registers with this address after
					// devices are removed.
					FCWebViewActivity.this.registeredMailAddr = this.registeredMail;					
					for (int i = 0 ; i < iMax ; i++) {
						DeviceEntry newEntry = new DeviceEntry(); 
						String key = String.format("Devices_%d:",i);
						String devices = apiClient.getResponseParam(key);
						String[] items = devices.split("\t");
						for (int j = 0 ; j < items.length ; j++) {
							String [] data = items[j].split(":");
							
							switch (data[0]) {
							case "device_id":
								newEntry.deviceId = data[1];
								break;
							case "platform":
								newEntry.platform = data[1];
								break;
							case "client_version":
								newEntry.clientVersion = data[1];
								break;
							case "register_date":
								// Time values themselves contain colons, so a date item splits
								// into the key plus three pieces, which are joined back with ":"
								// before formatting. Keys not listed in the switch are skipped.
								newEntry.registerDate = ReaderUtils.formatDateTime(data[1]+":"+data[2]+":"+data[3],FCWebViewActivity.this.appContext);
								break;
							case "update_date":
								newEntry.updateDate = ReaderUtils.formatDateTime(data[1]+":"+data[2]+":"+data[3],FCWebViewActivity.this.appContext);
								break;
							case "last_use_date":
								newEntry.lastUseDate = ReaderUtils.formatDateTime(data[1]+":"+data[2]+":"+data[3],FCWebViewActivity.this.appContext);
								break;
							}
						}
						deviceList.add(newEntry);
					}
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							webView.loadUrl("file:///android_asset/contents/html/register_22.html");
						}
					});
					// Returning here skips the general result post below, so the device-selection
					// page opens instead of register_30.
					return;
				}
			}
			
			final String ER_MSG = error;
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					if (!ER_MSG.isEmpty()) {
						ReaderUtils.showAlert(FCWebViewActivity.this, ER_MSG);
					} else {
						// 作業フォルダに対応するキャッシュファイルを削除する
						List<String> workDirList = ReaderUtils.getWorkDirList(FCWebViewActivity.this);
						// For every work folder whose header can be read, the cached file built
						// from header[0] with the last argument false is removed; the thumbnail
						// variant, which DeleteDevicesTask gets with true, is left in place here.
						int length = workDirList.size(); 
						for (int i = 0; i < length; ++i) {
							String workDirPath = ReaderUtils.getWorkDirPath(FCWebViewActivity.this, workDirList.get(i));
							String[] header = FCNativeInterface.getHeader(workDirPath);							
							if (header != null) {
								// キャッシュファイル削除
								String cachePdfPath = ReaderUtils.getCachedFilePath(FCWebViewActivity.this, workDirPath, header[0], false);
								File cachePdfFile = new File(cachePdfPath);	
								if (cachePdfFile.exists()) {
									cachePdfFile.delete();
								}
							} 	
						}
						webView.loadUrl("file:///android_asset/contents/html/register_30.html");
					}
				}
			});
		}
	}

	/**
	 * Deletes the devices the page selected, then repeats registration with the address saved by
	 * RegisterUserTask; registration is tried only when deletion succeeded.
	 */
	private class DeleteDeviceTask implements Runnable {
		private String mailAddr;
		private String serverUrl;
		private String[] deviceIds;
		
		public DeleteDeviceTask(String mailAddr , String serverUrl, String[] deviceIds) {
			this.mailAddr = mailAddr;
			this.serverUrl = serverUrl;
			this.deviceIds = deviceIds;
		}
		
		@Override
		public void run() {			
			ApiClient apiClient = new ApiClient(FCWebViewActivity.this.appContext, serverUrl);
			String error = apiClient.deleteDevice(mailAddr, this.deviceIds);
			if (error.length() < 1) {
				error = apiClient.registerUser(
						this.mailAddr,FCWebViewActivity.this.registeredMailAddr,FCWebViewActivity.this.hasAddServerUrl);
			}
			final String ER_MSG = error;
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					if (!ER_MSG.isEmpty()) {
						ReaderUtils.showAlert(FCWebViewActivity.this, ER_MSG);
					}
					else {
						// Set before the page loads so that register_30 can read it through
						// isDeleteDevice.
						deviceDeleted = true;
						webView.loadUrl("file:///android_asset/contents/html/register_30.html");
					}
				}
			});
		}
	}
	
	/**
	 * Removes the user's devices from every stored server and, when none fails, wipes local files
	 * and preferences and restarts the activity.
	 */
	public class DeleteDevicesTask implements Runnable {
		
		private String mailAddr;
		private String[] serverUrls;
		
		DeleteDevicesTask(String mailAddr, String[] serverUrls) {
			this.mailAddr = mailAddr;
			this.serverUrls = serverUrls;
		}
		
		
		@Override
		public void run() {
			String failure = "";
			// With no server URLs the loop does nothing and failure stays "", which leads straight
			// to the completion dialog.
			for (String serverUrl : serverUrls) {
				ApiClient apiClient = new ApiClient(FCWebViewActivity.this.appContext, serverUrl);
				String error = apiClient.getDevice(mailAddr);
				if (error.length() < 1) {
					String result = apiClient.getResponseParam("Result:");
					if (result.equals("OK")) {
						// Each record's first tab-separated item supplies the device ID, taken as
						// the text after its first colon.
						int iMax = Integer.valueOf(apiClient.getResponseParam("Devices:"));
						String[] deviceIds = new String[iMax];
						for (int i = 0 ; i < iMax ; i++) {
							String key = String.format("Devices_%d:",i);
							String devices = apiClient.getResponseParam(key);
							String[] items = devices.split("\t");
							String[] data = items[0].split(":");
							deviceIds[i] = data[1];
						}
						error = apiClient.deleteDevice(mailAddr, deviceIds);
					}
				}
				// A server that no longer knows the user has nothing left to delete.
				if (error.length() > 0 && !"USER_NOT_FOUND".equals(apiClient.getResponseParam("Result:"))) {
					// A later failing server overwrites an earlier message, so only the last
					// failure is shown.
					failure = error;
				}
			}
			final String ER_MSG = failure;
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Local data stays while a server still holds the user's devices.
					if (!ER_MSG.isEmpty()) {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						ReaderUtils.showAlert(FCWebViewActivity.this, ER_MSG);
					} else if (progressDialog != null) {
						// The completion dialog is built only while progressDialog exists; its OK
						// handler dismisses the dialog before restarting.
						AlertDialog dlg = new AlertDialog.Builder(FCWebViewActivity.this)
							.setTitle(R.string.NAVI_FINISH_TITLE)
							.setMessage(R.string.DELETE_COMPLETE)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// 作業フォルダのキャッシュファイルとデータを削除する
									List<String> workDirList = ReaderUtils.getWorkDirList(FCWebViewActivity.this);
									int length = workDirList.size(); 
									for (int i = 0; i < length; ++i) {
										String workDirPath = ReaderUtils.getWorkDirPath(FCWebViewActivity.this, workDirList.get(i));
										String[] header = FCNativeInterface.getHeader(workDirPath);							
										if (header != null) {
											// キャッシュファイル削除
											String cachePdfPath = ReaderUtils.getCachedFilePath(FCWebViewActivity.this, workDirPath, header[0], false);
											File cachePdfFile = new File(cachePdfPath);
											if (cachePdfFile.exists()) {
												cachePdfFile.delete();
											}
											String cacheThumbPath = ReaderUtils.getCachedFilePath(FCWebViewActivity.this, workDirPath, header[0], true);
											File cacheThumbFile = new File(cacheThumbPath);
											if (cacheThumbFile.exists()) {
												cacheThumbFile.delete();
											}
										} 
										if (workDirPath != "") {
											File workDirFile = new File(workDirPath);
											if (workDirFile.exists()) {
												workDirFile.delete();
											}
										}
										ReaderUtils.removeWorkDirEntry(FCWebViewActivity.this, workDirList.get(i));	
									}
									// Wipes all stored keys, including the server URLs, user
									// address and registered flag, after the per-folder cleanup
									// above.
									prefs.getStore().clear();
									
									// Places the start guide back in storage after the wipe,
									// before the app restarts.
									ReaderUtils.copyStartGuidePdf(FCWebViewActivity.this);
									
									Intent intent = new Intent(FCWebViewActivity.this.getApplication(), FCWebViewActivity.class);
									// NEW_TASK with CLEAR_TASK starts the activity as the root of
									// a fresh task and closes the existing ones; with no
									// LOADING_URL extra, onCreate opens register_00.
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									progressDialog.dismiss();

									startActivity(intent);

								}
							})
							.show();
					}
				}
			});
		}
	}
}
