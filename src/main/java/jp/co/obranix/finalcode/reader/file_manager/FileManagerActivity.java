package jp.co.obranix.finalcode.reader.file_manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import app.reader.util.AuthChecker;
import app.reader.util.ReaderUtils;
import jp.co.obranix.finalcode.reader.R;
import jp.co.obranix.finalcode.reader.fc.ApiClient;
import jp.co.obranix.finalcode.reader.fc.FCNativeInterface;
import jp.co.obranix.finalcode.reader.fc.FCPDFActivity;
import jp.co.obranix.finalcode.reader.fc.FCWebViewActivity;
import pref.PrefStore;

public class FileManagerActivity extends FragmentActivity
	implements FileListFragment.FileListCallbacks
{
	/**
	 * Kept so reloadFileList can rebuild the same fragment instance later.
	 */
	private FragmentManager fragmentManager;
	private FileListFragment fileListFragment;
	/**
	 * Created on the main thread in onCreate, so every Runnable posted to it from a worker thread
	 * runs on the UI thread.
	 */
	private Handler handler;

	/**
	 * Doubles as a busy flag: the open entry points return early while it is showing, and each
	 * worker path dismisses it before reporting.
	 */
	ReaderUtils.ProgressDialog progressDialog;

	/**
	 * Assigned by FileOpenTask.run, not onCreate, so PasswordDecryptTask can read private keys
	 * only after a FileOpenTask has run.
	 */
	private PrefStore prefs;

	/**
	 * These five fields are written by FileOpenTask from the file's header or footer and read
	 * later by the posted callbacks, PasswordDecryptTask and the info screen; each new open
	 * overwrites them.
	 */
	private String guid;
	private String altServerUrl;
	private String fileExtension;
	private String copyright;
	private boolean hasFooter;

	/**
	 * Passed as the BACK_TITLE extra to every activity launched from this screen.
	 */
	private int getListTitleRes()
	{
		return R.string.NAVI_FILE_LIST_TITLE;
	}

	/**
	 * Compares canonical forms, so "..", "." and symlinks are resolved first. With dir /cache, the
	 * file /cache/a/../b.pdf resolves to parent /cache and returns true; a name holding a slash
	 * such as "x/b.pdf" gives parent /cache/x and returns false. Any IOException yields false, so
	 * the caller keeps the file under its old name.
	 */
	private static boolean isDirectChild(File dir, File file)
	{
		try {
			return dir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Detaching and re-attaching the same fragment recreates its view, so the list reads its
	 * contents again; commitAllowingStateLoss lets this run from a posted callback even after the
	 * activity state was saved.
	 */
	private void reloadFileList()
	{
		this.fragmentManager
			.beginTransaction()
			.detach(this.fileListFragment)
			.attach(this.fileListFragment)
			.commitAllowingStateLoss();
	}

	/**
	 * Mode 1 makes FileOpenTask stop after the server's basic-info query and show the info page
	 * instead of decrypting.
	 */
	@Override
	public void onFileInfo(Uri uri)
	{
		if (this.progressDialog != null && this.progressDialog.isShowing()) {
			return;
		}
		this.progressDialog.show();

		// The conversion flag passed here is only a default; FileOpenTask clears it when a
		// matching work copy already exists.
		Thread thread = new Thread(new FileOpenTask(1, uri, true));

		thread.start();
	}

	/**
	 * Mode 0 runs the full open path through to the viewer; openUri starts the same task.
	 */
	@Override
	public void onFileOpen(Uri uri)
	{
		if (this.progressDialog != null && this.progressDialog.isShowing()) {
			return;
		}
		this.progressDialog.show();

		Thread thread = new Thread(new FileOpenTask(0, uri, true));

		thread.start();
	}

	/**
	 * Request 100 is the only code handled; results for the viewer (2) and add-server page (3)
	 * launched by FileOpenTask are ignored here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 100:
				if (resultCode == Activity.RESULT_OK) {
					if (data != null) {
						Uri uri = data.getData();
						if (uri == null)
							return;

						// Only the read and write grant bits of the returned flags are valid for
						// takePersistableUriPermission. Keeping the grant lets the Uri stored in
						// the work-directory record be read again after a restart.
						final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						getContentResolver().takePersistableUriPermission(uri, takeFlags);
						this.openUri(uri);
					}
				}
				break;
		}
	}

	// アクティビティを構築したときに呼び出される
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.filemanager_activity);

		// The left menu icon opens the bundled user settings page in the web view activity.
		ImageView leftImageMenu = findViewById(R.id.left_iamge_menu);
		leftImageMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FileManagerActivity.this, FCWebViewActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("LOADING_URL", "file:///android_asset/contents/html/user_setting.html");
				intent.putExtra("BACK_TITLE", getListTitleRes());

				startActivity(intent);
				overridePendingTransition(R.xml.in_right, R.xml.out_left);
			}
		});

		this.handler = new Handler();
		this.progressDialog = new ReaderUtils.ProgressDialog(this);

		// フラグメンタマネージャーオブジェクトを取得
		this.fragmentManager = getSupportFragmentManager();

		// レイアウトのFragmentを取得
		Fragment removingFragment = fragmentManager.findFragmentById(R.id.container);
		// After a configuration change the framework restores the old fragment into the container,
		// so it is removed first and only the fresh FileListFragment added below remains.
		if (removingFragment != null) {
			// FragmentをFragmentManagerから取り除く
			fragmentManager.beginTransaction()
				.remove(removingFragment)
				.commit();
		}

		this.fileListFragment = new FileListFragment();

		fragmentManager
			.beginTransaction()
			.add(R.id.container, this.fileListFragment)
			.commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Dismissing here keeps a showing dialog from outliving its window when the activity is
		// destroyed mid-task.
		this.progressDialog.dismiss();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		// Replacing the stored intent lets onResume, which runs after this, read the new path or
		// error extras.
		this.setIntent(intent);
	}


	// アクティビティが復帰したときに呼び出される
	@Override
	protected void onResume(){
		super.onResume();

		// onResume is the single place where an externally supplied path or error is acted on,
		// whether the activity was just created or brought back by onNewIntent.
		Intent intent = this.getIntent();
		if (intent == null) {
			return;
		}

		String path = intent.getStringExtra("IMPLICT_INTENT_PATH");
		// Zero means no error was passed, since getIntExtra returns the given default when the
		// extra is absent.
		final int errorMessageId = intent.getIntExtra("ERROR_MESSAGE_ID", 0);

		if (path == null) {
			if (errorMessageId != 0) {
				// Cleared so a later resume does not show the same error again.
				this.setIntent(null);
				// Posting defers the alert until after onResume returns, and any progress dialog
				// still showing is dismissed first so the alert is not hidden.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (FileManagerActivity.this.progressDialog != null && FileManagerActivity.this.progressDialog.isShowing()) {
							FileManagerActivity.this.progressDialog.dismiss();
						}
						ReaderUtils.showAlertFromResource(FileManagerActivity.this, errorMessageId);
					}
				});
			}
			return;
		}

		// Cleared before opening so that returning from the viewer, which triggers onResume again,
		// does not reopen the same file.
		this.setIntent(null);

		Uri uri = Uri.parse(path);
		this.openUri(uri);
	}

	/**
	 * Shared by the document-picker result and onResume; behaves exactly like onFileOpen.
	 */
	public void openUri(Uri uri) {
		if (this.progressDialog != null && this.progressDialog.isShowing()) {
			return;
		}
		this.progressDialog.show();

		Thread thread = new Thread(new FileOpenTask(0, uri, true));

		thread.start();
	}

	/*
	 * Remote query
	 */
	class RemoteQueryTask implements Runnable {
		private String message;
		private String guid;
		private String serverUrl;

		/**
		 * Carries the user's typed message, the document guid and the server that denied the
		 * policy, all fixed when the OK button is pressed.
		 */
		public RemoteQueryTask(String message, String guid, String serverUrl)
		{
			this.guid = guid;
			this.serverUrl = serverUrl;
			this.message = message;
		}

		@Override
		public void run()
		{
			// Runs on a worker thread; the approveInvitee result string is shown as an alert
			// whatever it contains, and the progress dialog is dismissed first.
			ApiClient fcClient = new ApiClient(FileManagerActivity.this, this.serverUrl);
			final String result = fcClient.approveInvitee(this.message, this.guid);

			FileManagerActivity.this.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (FileManagerActivity.this.progressDialog != null) {
						FileManagerActivity.this.progressDialog.dismiss();
					}
					ReaderUtils.showAlert(FileManagerActivity.this, result);
				}
			});
		}
	}

	/**
	 * Two-step flow: a confirmation whose title and body come from one resource string, then a
	 * text-entry dialog whose OK sends the entered text through RemoteQueryTask.
	 */
	class ConfirmDialog extends AlertDialog.Builder {
		public ConfirmDialog(Context context, final String guid, final String serverUrl) {
			super(context);

			String message = getString(R.string.IDMSG_EXEC_009);
			// The resource text holds a two-character separator; the part before it becomes the
			// dialog title and the part after it, skipping both characters, becomes the message.
			int pos = message.indexOf("\u00a5t");
			String title = message.substring(0, pos);
			message = message.substring(pos + 2);
			setNegativeButton("Cancel", null)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A fresh EditText is built for each press of OK, so earlier input is not
						// kept.
						final EditText text = new EditText(FileManagerActivity.this);
						new AlertDialog.Builder(FileManagerActivity.this)
								.setNegativeButton("Cancel", null)
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The progress dialog is shown here without the busy check
										// the open entry points use.
										FileManagerActivity.this.progressDialog.show();
										new Thread(new FileManagerActivity.RemoteQueryTask(text.getText().toString(), guid, serverUrl)).start();
									}
								})
								.setTitle(getString(R.string.IDMSG_APPROVE_001))
								.setView(text)
								.show();
					}
				})
				.setTitle(title)
				.setMessage(message);
		}
	}

	/*
	 * Password Dialog
	 */
	private class PasswordDecryptTask implements Runnable {
		/**
		 * Holds the client whose session and document info came from the FileOpenTask that found a
		 * password was needed, so the conversion continues under that same session.
		 */
		private ApiClient fcClient;
		private String password;
		private String guid;
		private String filePath;
		private String serverUrl;

		public PasswordDecryptTask(ApiClient fcClient, String password, String guid, String filePath, String serverUrl)
		{
			this.fcClient = fcClient;
			this.password = password;
			this.guid = guid;
			this.filePath = filePath;
			this.serverUrl = serverUrl;
		}

		@Override
		public void run() {
			String srcFilePath = this.filePath;

			// The true flag selects the same cache slot FileOpenTask checks as its second cached
			// copy, so a successful password conversion is found there on the next open.
			String decryptFilePath = ReaderUtils.getCachedFilePath(FileManagerActivity.this, srcFilePath, this.guid, true);

			// The password bytes use the platform default charset, UTF-8 on Android, before Base64
			// encoding.
			String base64Pass = Base64.encodeToString(this.password.getBytes(), Base64.DEFAULT);

			// Footer-style files pass their extension; header-style ones pass an empty string. An
			// empty return means success; anything else is shown and the task stops.
			final String convertError = this.fcClient.pdfConversion(srcFilePath, decryptFilePath, base64Pass, FileManagerActivity.this.hasFooter ? FileManagerActivity.this.fileExtension : "");
			if (!convertError.isEmpty()) {
				FileManagerActivity.this.handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (FileManagerActivity.this.progressDialog != null && FileManagerActivity.this.progressDialog.isShowing()) {
							FileManagerActivity.this.progressDialog.dismiss();
						}
						ReaderUtils.showAlert(FileManagerActivity.this, convertError);
					}
				});
				return;
			}

			srcFilePath = decryptFilePath;
			// customDecrypt uses the private key stored for this task's server; a nonzero result
			// is treated as failure.
			final int result = FCNativeInterface.customDecrypt(srcFilePath, FileManagerActivity.this.prefs.getUserPrefs(this.serverUrl).get("FC_PRIVATEKEY"));
			// The server is told of success or failure on the worker thread before any UI is
			// shown.
			final String openMessage = this.fcClient.notifyOpen(this.guid, result != 0);
			// Updated so the viewer's SRC extra points at the decrypted file instead of the
			// original.
			this.filePath = srcFilePath;
			FileManagerActivity.this.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (FileManagerActivity.this.progressDialog != null && FileManagerActivity.this.progressDialog.isShowing()) {
						FileManagerActivity.this.progressDialog.dismiss();
					}
					// Checks run in order: local decrypt failure, then a server message from
					// notifyOpen, and only when both are clear is the viewer started.
					if (result != 0) {
						ReaderUtils.showFormattedAlert(FileManagerActivity.this, R.string.IDMSG_NET_002, "unknown");
						return;
					}

					if (!openMessage.isEmpty()) {
						ReaderUtils.showAlert(FileManagerActivity.this, openMessage);
						return;
					}

					Intent intent = new Intent(FileManagerActivity.this, FCPDFActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("AUTHOR_MESAGE", PasswordDecryptTask.this.fcClient.getDocumentInfo("AUTHOR_MESAGE"));
					intent.putExtra("ORIG_NAME", PasswordDecryptTask.this.fcClient.getDocumentInfo("ORIG_NAME"));
					intent.putExtra("SRC", PasswordDecryptTask.this.filePath);
					intent.putExtra("BACK_TITLE", FileManagerActivity.this.getListTitleRes());

					// For password protected file.
					intent.putExtra("IS_AES_PDF", true);

					// WM
					String drawingContent = PasswordDecryptTask.this.fcClient.getDocumentInfo("DRAWING_CONTENT");
					// The watermark extras are added only when DRAWING_CONTENT is present; the
					// other three values may be null and are passed as they are.
					String anyCharacter = PasswordDecryptTask.this.fcClient.getDocumentInfo("ANY_CHARACTER");
					String drawingColor = PasswordDecryptTask.this.fcClient.getDocumentInfo("DRAWING_COLOR");
					String ipAddr = PasswordDecryptTask.this.fcClient.getDocumentInfo("IP_ADDR");
					if (drawingContent != null) {
						intent.putExtra("IS_WM_PDF", true);
						intent.putExtra("WM_CONTENT", drawingContent);
						intent.putExtra("WM_CHARACTER", anyCharacter);
						intent.putExtra("WM_COLOR", drawingColor);
						intent.putExtra("WM_ADDR", ipAddr);
					}
					// Request code 2 matches the viewer launches in FileOpenTask; onActivityResult
					// does not handle it.
					FileManagerActivity.this.startActivityForResult(intent, 2);
				}
			});
		}
	}

	/**
	 * Builds the dialog only; the caller must call show(). The OK handler starts
	 * PasswordDecryptTask with the typed password and the client, guid, converted file path and
	 * server from the interrupted FileOpenTask.
	 */
	private class PasswordDialog extends AlertDialog.Builder {
		public PasswordDialog(Context context, final ApiClient fcClient, final String guid, final String filePath, final String serverUrl) {
			super(context);

			// The input type combines text class with the password variation so typed characters
			// are masked.
			final EditText input = new EditText(FileManagerActivity.this);

			input.setInputType(InputType.TYPE_CLASS_TEXT |
				InputType.TYPE_TEXT_VARIATION_PASSWORD);
			setNegativeButton("Cancel", null)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						FileManagerActivity.this.progressDialog.show();
						// The password is read when OK is pressed, not when the dialog is built.
						PasswordDecryptTask task = new PasswordDecryptTask(fcClient, input.getText().toString(), guid, filePath, serverUrl);
						new Thread(task).start();
					}
				})
				.setView(input)
				.setTitle(FileManagerActivity.this.getString(R.string.ENTER_PASSWORD));
		}
	}

	/**
	 * One task per open or info request. Its path field moves through several files in turn: the
	 * Uri string, then a work or cached copy, then a decoded file, then the conversion output,
	 * then the decrypted PDF.
	 */
	private class FileOpenTask implements Runnable {
		private int mode;
		private String path;
		private Uri uri;
		private boolean needsConversion;
		private String cachedPath;
		private boolean useDecryptedCopy;
		private boolean isHtml;

		/**
		 * cachedPath starts empty and is filled only when a non-local Uri is copied into the
		 * cache; an empty value is what the copy step tests for.
		 */
		public FileOpenTask(int mode, Uri uri, boolean convert) {
			this.useDecryptedCopy = false;
			this.isHtml = false;
			this.uri = uri;
			this.path = uri.toString();
			this.cachedPath = "";
			this.mode = mode;
			this.needsConversion = convert;
		}

		@Override
		public void run() {
			// 認証エラーチェック
			AuthChecker auth = new AuthChecker(FileManagerActivity.this);
			// The auth check comes first, so no file or network work is done for a user in an
			// auth-error state.
			if (auth.isAuthError()) {
				FileManagerActivity.this.handler.post(new Runnable() {
					@Override
					public void run() {
						if (FileManagerActivity.this.progressDialog != null && FileManagerActivity.this.progressDialog.isShowing()) {
							FileManagerActivity.this.progressDialog.dismiss();
						}
						ReaderUtils.showAlertFromResource(FileManagerActivity.this, R.string.IDMSG_AUTH_ERROR_002);
					}
				});
				return;
			}

			// 共通設定初期化
			FileManagerActivity.this.prefs = new PrefStore(getApplicationContext());
			// The store is read below for the current server URL, which becomes the first server
			// tried.
			PrefStore.PrefsStore prefsStore = FileManagerActivity.this.prefs.getStore();

			String startGuidePath = ReaderUtils.getPdfDirectory(FileManagerActivity.this) + "FinalCode_Reader_StartGuide.pdf";
			// The bundled start guide is matched by a substring of the path and opened straight
			// away as a plain PDF, with no server contact or decryption.
			if (path.indexOf(startGuidePath) >= 0) {
				FileManagerActivity.this.handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}

						Intent intent = new Intent(FileManagerActivity.this, FCPDFActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("AUTHOR_MESAGE", "");
						intent.putExtra("ORIG_NAME", "FinalCode_Reader_StartGuide.pdf");
						intent.putExtra("SRC", path);
						intent.putExtra("IS_PDF", true);
						intent.putExtra("BACK_TITLE", FileManagerActivity.this.getListTitleRes());
						FileManagerActivity.this.startActivityForResult(intent, 2);
					}
				});
				return;
			}

			// Uriで読み込めない場合
			if (!ReaderUtils.canReadUri(getApplicationContext(), this.uri)) {
				// A Uri the content resolver cannot read ends the task before any work-directory
				// lookup or copy.
				FileManagerActivity.this.handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (FileManagerActivity.this.progressDialog != null && FileManagerActivity.this.progressDialog.isShowing()) {
							FileManagerActivity.this.progressDialog.dismiss();
						}

						ReaderUtils.showAlertFromResource(FileManagerActivity.this, R.string.IDMSG_EXEC_057);
					}
				});
				return;
			}

			// ファイルフルパスから作業ファイルのパスを取得
			String workDirFilePath = ReaderUtils.getWorkDirPath(FileManagerActivity.this, this.path);

			// 作業ファイルが登録されていない
			// または、Uriの更新日時と作業ディレクトリ内の更新日時が一致しない場合は変換が必要
			if (!workDirFilePath.equals("")) {

				// When workDirFilePath is empty the Uri has no record, and needsConversion keeps
				// the constructor's value, which every caller here sets to true.
				Long workDirLastModified = ReaderUtils.getWorkDirModifiedTime(FileManagerActivity.this, this.path);
				Long uriLastModified = ReaderUtils.getUriLastModified(getApplicationContext(), this.uri);
				File workFile = new File(workDirFilePath);
				// A source already inside the external cache with an existing work copy is reused
				// without checking timestamps.
				if (workFile.exists() && this.path.contains(getExternalCacheDir().getAbsolutePath()))
				{
					this.needsConversion = false;
					this.path = workDirFilePath;
				}
				else if (workDirLastModified != 0 && uriLastModified != 0 && workFile.exists() && workDirLastModified.equals(uriLastModified))
				{
					this.path = workDirFilePath;
					this.needsConversion = false;
				}
				else
				{
					this.needsConversion = true;
				}
			}

			// ローカルにない場合
			if (this.needsConversion && !ReaderUtils.isLocalFile(this.uri)) {
				// The cache copy is made only when conversion is needed and the Uri is not a local
				// file.
				if (this.cachedPath.equals("")) {
					long fileSize = ReaderUtils.getUriFileSize(getApplicationContext(), this.uri);

					long availableSpace = ReaderUtils.getAvailableSpace(ReaderUtils.getExternalFilesDirPath(FileManagerActivity.this));

					// Equality also fails: a file exactly as large as the free space is rejected.
					if (fileSize >= availableSpace) {
						FileManagerActivity.this.handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								if (FileManagerActivity.this.progressDialog != null && FileManagerActivity.this.progressDialog.isShowing()) {
									FileManagerActivity.this.progressDialog.dismiss();
								}
								ReaderUtils.showAlertFromResource(FileManagerActivity.this, R.string.IDMSG_EXEC_044);
							}
						});
						return;
					}

					// copyUriToCache returning an empty string signals a failed copy, caught by
					// the check below.
					this.cachedPath = ReaderUtils.copyUriToCache(getApplicationContext(), this.uri);
				}

				if (this.cachedPath.equals("")) {
					FileManagerActivity.this.handler.post(new Runnable() {
						@Override
						public void run() {
							if (FileManagerActivity.this.progressDialog != null && FileManagerActivity.this.progressDialog.isShowing()) {
								FileManagerActivity.this.progressDialog.dismiss();
							}
							ReaderUtils.showAlertFromResource(FileManagerActivity.this, R.string.IDMSG_EXEC_012);
						}
					});
					return;
				}

				this.path = this.cachedPath;
			}

			String srcName = ReaderUtils.getFileName(this.path);

			if (this.needsConversion) {
				// An empty result means no embedded file was found; a non-empty one is the decoded
				// file that all later steps read.
				String decodedPath = ReaderUtils.decodeEmbeddedFile(FileManagerActivity.this, this.path);
				if (decodedPath.equals("")) {
					// 埋め込みファイルがないHTMLはエラー終了
					if (srcName.toLowerCase().endsWith(".html")) {
						FileManagerActivity.this.handler.post(new Runnable() {
							@Override
							public void run() {
								if (FileManagerActivity.this.progressDialog != null && FileManagerActivity.this.progressDialog.isShowing()) {
									FileManagerActivity.this.progressDialog.dismiss();
								}
								ReaderUtils.showAlertFromResource(FileManagerActivity.this, R.string.IDMSG_EXEC_005);
							}
						});
						return;
					}
					// A non-HTML file without an embedded payload is read as it stands.
					this.isHtml = false;
				} else {
					this.isHtml = true;
					// From here on, path points at the decoded file rather than the source file.
					this.path = decodedPath;
				}
			} else {
				// Without conversion the work copy is already decoded, so HTML is detected from
				// the file name alone.
				if (srcName.toLowerCase().endsWith(".html")) {
					this.isHtml = true;
				}
			}

			// Retrieve head info of cached file
			String header[] = FCNativeInterface.getHeader(this.path);
			// Retrieve footer info of cached file
			String footer[] = FCNativeInterface.getFooter(this.path);
			// Either header or footer metadata must be found; without both the file is not a
			// recognised protected document.
			if (header == null && footer == null) {
				FileManagerActivity.this.handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (FileManagerActivity.this.progressDialog != null && FileManagerActivity.this.progressDialog.isShowing()) {
							FileManagerActivity.this.progressDialog.dismiss();
						}
						ReaderUtils.showAlertFromResource(FileManagerActivity.this, R.string.IDMSG_EXEC_005);
					}
				});
				return;
			}

			// Reset on each run so a footer file opened earlier does not leak its flag into a
			// header-style file.
			FileManagerActivity.this.hasFooter = false;
			// Set file info from header or footer
			if(footer != null) {
				FileManagerActivity.this.hasFooter = true;
				FileManagerActivity.this.guid = footer[0];
				FileManagerActivity.this.altServerUrl = footer[1];
				String fileName = ReaderUtils.getFileName(this.path);
				int pos = fileName.lastIndexOf(".");
				String exe = "";
				if (pos != -1) {
					exe = fileName.substring(pos + 1);
				}
				FileManagerActivity.this.fileExtension = exe;
				FileManagerActivity.this.copyright = "";
			} else {
				FileManagerActivity.this.guid = header[0];
				FileManagerActivity.this.altServerUrl = header[1];
				FileManagerActivity.this.fileExtension = header[2];
				FileManagerActivity.this.copyright = header[3];
			}
			// Trimmed because later steps append this extension to names and compare it with
			// isPdfName.
			FileManagerActivity.this.fileExtension = FileManagerActivity.this.fileExtension.trim();

			// キャッシュされたAES PDFがあるかチェック
			String decryptFilePath = ReaderUtils.getCachedFilePath(FileManagerActivity.this, workDirFilePath, FileManagerActivity.this.guid, false);
			// Cached copies are looked up by work path and guid; a hit means server-side PDF
			// conversion can be skipped.
			File decryptFileObj = new File(decryptFilePath);
			if (decryptFileObj.exists()) {
				this.useDecryptedCopy = true;
			}

			// キャッシュされたTDE AES PDFがあるかチェック
			String drawingDecryptFilePath = ReaderUtils.getCachedFilePath(FileManagerActivity.this, workDirFilePath, FileManagerActivity.this.guid, true);
			File drawingDecryptFileObj = new File(drawingDecryptFilePath);
			if (drawingDecryptFileObj.exists()) {
				// When both cached copies exist the flag ends false.
				this.useDecryptedCopy = false; // TDEキャッシュがあることを優先
			}

			// 現在の設定を見てapiurlを設定する
			String apiUrl = prefsStore.getString("FC_SERVER_URL");

			//**** Authentication
			int retryCount = 1;
			// retryCount is cleared only at the loop's end, and every branch inside returns or
			// continues. The only continue follows a switch to the alternative server, and that
			// switch requires apiUrl to differ from it, so the loop runs at most twice.
			while (retryCount != 0) {
				// A new client per pass means the retry against the alternative server starts its
				// own session.
				ApiClient fcClient = new ApiClient(FileManagerActivity.this, apiUrl);

				// Every server call below depends on this session; a non-empty string is an error
				// message shown to the user.
				final String startError = fcClient.requestStartSession();
				if (!startError.isEmpty()) {
					FileManagerActivity.this.handler.post(new Runnable() {
						@Override
						public void run() {
							if (FileManagerActivity.this.progressDialog != null && FileManagerActivity.this.progressDialog.isShowing()) {
								FileManagerActivity.this.progressDialog.dismiss();
							}
							ReaderUtils.showAlert(FileManagerActivity.this, startError);
						}
					});
					return;
				}

				// Request 'queryOpen' method to FC Server
				String notifyResult = "";
				if (this.mode == 0) {
					// Only a header-style, non-HTML file asks the server for PDF data with the
					// open query.
					boolean reqPdf = !this.isHtml && !FileManagerActivity.this.hasFooter;
					notifyResult = fcClient.queryOpen(FileManagerActivity.this.guid, reqPdf);
				}
				// Info mode only fetches basic information; decryption keys are not requested.
				if (this.mode == 1) {
					notifyResult = fcClient.getFileBasicInfo(FileManagerActivity.this.guid);
				}

				// A non-empty result is an error message from the server call.
				if (!notifyResult.isEmpty()) {
					// If an error occurs with the primary server, switch to the alternative server and re-execute the query.
					if (!apiUrl.equals(FileManagerActivity.this.altServerUrl) && fcClient.getResponseParam("Result:").equals("NOT_FOUND") && !FileManagerActivity.this.hasFooter) {
						// Fallback happens only for NOT_FOUND from the primary server on a
						// header-style file; any other error is shown below.
						apiUrl = FileManagerActivity.this.altServerUrl;
						// alt側へのキーがなければ追加する
						String key = FileManagerActivity.this.prefs.getUserPrefs(apiUrl).get("FC_SERVERKEY");
						// A stored server key for the alternative URL means the user is already
						// registered there; without one, the add-server page opens with request
						// code 3 and the task ends.
						if (key != null) {
							// 登録済みのalt側サーバーで再実行
							// Runs the loop again with apiUrl pointing at the alternative server;
							// a new ApiClient and session are created for it.
							continue;
						} else {
							// alt側サーバーの追加画面を開く
							final String addServerUrl = apiUrl;
							FileManagerActivity.this.handler.post(new Runnable() {
								@Override
								public void run() {
									if (FileManagerActivity.this.progressDialog != null && FileManagerActivity.this.progressDialog.isShowing()) {
										FileManagerActivity.this.progressDialog.dismiss();
									}
									Intent intent = new Intent(FileManagerActivity.this, FCWebViewActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
									intent.putExtra("LOADING_URL", "file:///android_asset/contents/html/add_server_00.html");
									intent.putExtra("ADD_SERVER_URL", addServerUrl);
									intent.putExtra("BACK_TITLE", FileManagerActivity.this.getListTitleRes());
									FileManagerActivity.this.startActivityForResult(intent, 3);
								}
							});
							return;
						}
					}
					// Copied into a final local so the posted Runnable can use it.
					final String resultCopy = notifyResult;
					FileManagerActivity.this.handler.post(new Runnable() {
						@Override
						public void run() {
							if (FileManagerActivity.this.progressDialog != null && FileManagerActivity.this.progressDialog.isShowing()) {
								FileManagerActivity.this.progressDialog.dismiss();
							}
							ReaderUtils.showAlert(FileManagerActivity.this, resultCopy);
						}
					});
					return;
				}

				// Remove decrypted file, if own file is deleted.
				if (fcClient.isToDelete()) {
					// The server marked the document for deletion; every removal runs on the UI
					// thread after the dialog is dismissed, and the user is told once the list is
					// reloaded.
					FileManagerActivity.this.handler.post(new Runnable() {
						@Override
						public void run() {
							if (FileManagerActivity.this.progressDialog != null && FileManagerActivity.this.progressDialog.isShowing()) {
								FileManagerActivity.this.progressDialog.dismiss();
							}

							// Both cached decrypted variants for this path and guid are removed.
							File decFile = new File(ReaderUtils.getCachedFilePath(FileManagerActivity.this, FileOpenTask.this.path, FileManagerActivity.this.guid, false));
							if (decFile.exists()) {
								decFile.delete();
							}
							File drawDecFile = new File(ReaderUtils.getCachedFilePath(FileManagerActivity.this, FileOpenTask.this.path, FileManagerActivity.this.guid, true));
							if (drawDecFile.exists()) {
								drawDecFile.delete();
							}

							// Removing the local file also removes its work-directory record, so a
							// later open does not treat a stale record as a match.
							File localSrcFile = new File(FileOpenTask.this.path);
							if (localSrcFile.exists()) {
								localSrcFile.delete();

								ReaderUtils.removeWorkDirEntry(FileManagerActivity.this, localSrcFile.getAbsolutePath());
							}
							File cacheSrcFile = new File(FileOpenTask.this.cachedPath);
							if (cacheSrcFile.exists()) {
								cacheSrcFile.delete();
							}
							// Uriが存在していたらDocumentProviderから削除を要求
							if (FileOpenTask.this.uri != null && ReaderUtils.canReadUri(getApplicationContext(), FileOpenTask.this.uri)) {
								// The provider is asked to delete the document only if the Uri is
								// still readable; FileNotFoundException is only logged, so cleanup
								// and the alert still follow.
								try {
									DocumentsContract.deleteDocument(getContentResolver(), FileOpenTask.this.uri);
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}
							}

							FileManagerActivity.this.reloadFileList();

							ReaderUtils.showAlertFromResource(FileManagerActivity.this, R.string.IDMSG_EXEC_011);
						}
					});
					return;
				}

				if (this.mode == 0) {
					// Found policy no for user.
					if (fcClient.isPolicyDenied()) {
						// The server that reported the denial is captured so the approval request
						// goes back to it.
						final String policyServerUrl = apiUrl;
						FileManagerActivity.this.handler.post(new Runnable() {
							@Override
							public void run() {
								if (FileManagerActivity.this.progressDialog != null && FileManagerActivity.this.progressDialog.isShowing()) {
									FileManagerActivity.this.progressDialog.dismiss();
								}
								FileManagerActivity.this.new ConfirmDialog(FileManagerActivity.this, FileManagerActivity.this.guid, policyServerUrl).show();
							}
						});
						return;
					}
					// Measured before conversion; the same size is used for the space check and
					// sent with prePdfConversion.
					long fileSize = ReaderUtils.getFileLength(this.path);
					int convertResult = 0;
					if (this.needsConversion) {
						long availableSpace = ReaderUtils.getAvailableSpace(ReaderUtils.getExternalFilesDirPath(FileManagerActivity.this));
						// The same rule as the copy step applies: a size equal to the free space
						// is rejected.
						if (fileSize >= availableSpace) {
							FileManagerActivity.this.handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									if (FileManagerActivity.this.progressDialog != null && FileManagerActivity.this.progressDialog.isShowing()) {
										FileManagerActivity.this.progressDialog.dismiss();
									}
									ReaderUtils.showAlertFromResource(FileManagerActivity.this, R.string.IDMSG_EXEC_044);
								}
							});
							return;
						}

						// Suffix appended to the original document name
						String suffix = ".html";
						// The suffix is ".html" for HTML sources; otherwise it is empty for footer
						// files and ".fcl" for header files.
						if (!this.isHtml && !this.uri.toString().toLowerCase().endsWith(".html"))
						{
							if(FileManagerActivity.this.hasFooter)
								suffix = "";
							else
							{
								suffix = ".fcl";
							}
						}

						String originalName = fcClient.getDocumentInfo("ORIG_NAME") + suffix;
						// A dot followed by the current time in milliseconds keeps each output
						// directory name distinct.
						String tmpPath = "." + System.currentTimeMillis();

						// Rename a copy in the cache folder to the original document name
						File srcFile = new File(this.path);
						// Renaming happens only for files sitting directly in the external cache,
						// meaning copies made by this app, not user files.
						if (srcFile.getParent().equals(getExternalCacheDir().getAbsolutePath()))
						{
							// The base name is cut so the name plus tmpPath stays within 255
							// bytes. With ORIG_NAME "plan.docx", extension "docx" and suffix
							// ".fcl", originalName is "plan.docx.fcl"; removing 8 characters
							// leaves "plan.", the budget is 255-4-4-14 = 233 bytes, and the result
							// is "plan.docx.fcl" again.
							originalName = ReaderUtils.truncateToUtf8Bytes(originalName.substring(0, originalName.length() - FileManagerActivity.this.fileExtension.length() - suffix.length()), 255 - FileManagerActivity.this.fileExtension.length() - suffix.length() - tmpPath.length()) + FileManagerActivity.this.fileExtension + suffix;

							this.path = srcFile.getParent() + "/" + originalName;
							File renamedFile = new File(this.path);
							// The rename is attempted only if the new name stays directly in the
							// cache folder; if that check or the rename fails, the original cache
							// path is kept.
							boolean ok = isDirectChild(srcFile.getParentFile(), renamedFile) && srcFile.renameTo(renamedFile);
							if (!ok) {
								this.path = srcFile.getAbsolutePath();
							}

							// A Uri that itself pointed into the cache is updated so the
							// work-directory record names the renamed file.
							if(this.uri.toString().contains(getExternalCacheDir().getAbsolutePath()))
								this.uri = Uri.parse(this.path);
						}

						// The output is a new path under the external files directory. For a
						// footer file, the extension after the last dot of originalName is
						// appended as well, giving for "plan.docx" a name like plan.docx + tmpPath
						// + ".docx".
						String decDirName = ReaderUtils.getExternalFilesDirPath(FileManagerActivity.this) + Uri.parse(this.path).getLastPathSegment() + tmpPath;
						if (FileManagerActivity.this.hasFooter)
						{
							int pos = originalName.lastIndexOf(".");
							String exe = "";
							if (pos != -1) {
								exe = originalName.substring(pos + 1);
								FileManagerActivity.this.fileExtension = exe;
							}

							decDirName += "." + FileManagerActivity.this.fileExtension;
						}


						// A non-zero result skips the decryption step below and is reported as a
						// failed open.
						convertResult = FCNativeInterface.convert(fcClient.getDocumentInfo("BASE64_PASSWORD"), this.path, decDirName);

						// Uri最終更新日時/作業ディレクトリへのエントリ/登録
						long uriLastModified = ReaderUtils.getUriLastModified(getApplicationContext(), this.uri);

						// Local files outside the cache keep their own name in the record; cache
						// copies and remote Uris show the document's original name.
						String displayName = "";
						if (ReaderUtils.isLocalFile(this.uri) && !this.uri.toString().contains(getExternalCacheDir().getAbsolutePath()))
							displayName = ReaderUtils.getFileName(this.uri.toString());
						else
							displayName = originalName;
						// Records the Uri with its output path and modification time, which the
						// timestamp check near the top of run compares on the next open.
						ReaderUtils.saveWorkDirEntry(FileManagerActivity.this, this.uri.toString(), decDirName, displayName, uriLastModified);

						// From here on, path is the conversion output and no longer the source.
						this.path = decDirName;

						// The list is reloaded from the worker thread through the fragment manager
						// so the new entry appears.
						FileManagerActivity.this.reloadFileList();
					}

					// Server-side PDF conversion is requested only when no cached AES copy was
					// chosen and the document is not already a PDF.
					if (!this.useDecryptedCopy && !ReaderUtils.isPdfName(FileManagerActivity.this.fileExtension)) {
						String notify = fcClient.prePdfConversion(FileManagerActivity.this.guid, FileManagerActivity.this.fileExtension, fileSize);
						if (!notify.isEmpty()) {
							final String prePdfError = notify;
							FileManagerActivity.this.handler.post(new Runnable() {
								@Override
								public void run() {
									if (FileManagerActivity.this.progressDialog != null && FileManagerActivity.this.progressDialog.isShowing()) {
										FileManagerActivity.this.progressDialog.dismiss();
									}
									ReaderUtils.showAlert(FileManagerActivity.this, prePdfError);
								}
							});
							return;
						}

						String browserViewUrl = fcClient.getDocumentInfo("BROWSERVIEW_URL");
						// When the browser-view URL is on a different origin, a new session is
						// started before converting.
						if (fcClient.isOriginChanged(browserViewUrl)) {
							notify = fcClient.requestStartSession();
							if (!notify.isEmpty()) {
								final String browserError = notify;
								FileManagerActivity.this.handler.post(new Runnable() {
									@Override
									public void run() {
										if (FileManagerActivity.this.progressDialog != null && FileManagerActivity.this.progressDialog.isShowing()) {
											FileManagerActivity.this.progressDialog.dismiss();
										}
										ReaderUtils.showAlert(FileManagerActivity.this, browserError);
									}
								});
								return;
							}
						}

						// PDF変換
						decryptFilePath = ReaderUtils.getCachedFilePath(FileManagerActivity.this, this.path, FileManagerActivity.this.guid, false);
						// decryptFilePath is recomputed from the converted path, replacing the
						// value based on the work path. isPasswordRequired is checked before the
						// returned string, so a password request always opens the dialog whatever
						// message came back.
						notify = fcClient.pdfConversion(this.path, decryptFilePath, "", FileManagerActivity.this.hasFooter ? FileManagerActivity.this.fileExtension : "");
						if (fcClient.isPasswordRequired()) {
							final ApiClient apiInstance = fcClient;
							final String serverUrlInstance = apiUrl;
							FileManagerActivity.this.handler.post(new Runnable() {
								@Override
								public void run() {
									if (FileManagerActivity.this.progressDialog != null && FileManagerActivity.this.progressDialog.isShowing()) {
										FileManagerActivity.this.progressDialog.dismiss();
									}
									// The dialog receives the converted path, which
									// PasswordDecryptTask converts again with the entered
									// password.
									FileManagerActivity.this.new PasswordDialog(FileManagerActivity.this, apiInstance, FileManagerActivity.this.guid, FileOpenTask.this.path, serverUrlInstance).show();
								}
							});
							return;
						}
						if (!notify.isEmpty()) {
							final String convertError = notify;
							FileManagerActivity.this.handler.post(new Runnable() {
								@Override
								public void run() {
									if (FileManagerActivity.this.progressDialog != null && FileManagerActivity.this.progressDialog.isShowing()) {
										FileManagerActivity.this.progressDialog.dismiss();
									}
									ReaderUtils.showAlert(FileManagerActivity.this, convertError);
								}
							});
							return;
						}

						// Set so the decryption step below uses the newly created AES copy.
						this.useDecryptedCopy = true;
					}

					// AESダミーPDF復号
					if (convertResult == 0) {
						// This runs only if native conversion succeeded or was skipped;
						// convertResult stays 0 when no conversion ran.
						if (this.useDecryptedCopy) {
							this.path = decryptFilePath;
							// path switches to the decrypted PDF, which becomes the viewer's SRC.
							convertResult = FCNativeInterface.customDecrypt(decryptFilePath, FileManagerActivity.this.prefs.getUserPrefs(apiUrl).get("FC_PRIVATEKEY"));
						} else {
							// A footer-style PDF gets a watermark decrypt instance; every other
							// case uses the FCL decrypt. Both use the server-supplied password.
							if (FileManagerActivity.this.hasFooter && ReaderUtils.isPdfName(FileManagerActivity.this.fileExtension)) {
								// 透かし用のインスタンスを生成
								convertResult = FCNativeInterface.initDecryptTDE(this.path, fcClient.getDocumentInfo("BASE64_PASSWORD"));
							} else {
								// FCL形式の復号を実行
								convertResult = FCNativeInterface.decrypt(this.path, fcClient.getDocumentInfo("BASE64_PASSWORD"));
							}
						}
					}

					// notifyOpen runs on the worker thread before the UI callback, and it reports
					// failure whenever any earlier native step returned non-zero.
					String openMessage = fcClient.notifyOpen(FileManagerActivity.this.guid, convertResult != 0);
					final ApiClient apiRef = fcClient;
					final int finalResult = convertResult;

					FileManagerActivity.this.handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (FileManagerActivity.this.progressDialog != null && FileManagerActivity.this.progressDialog.isShowing()) {
								FileManagerActivity.this.progressDialog.dismiss();
							}

							// A local decrypt failure takes priority over any server message; the
							// viewer starts only when both are clear.
							if (finalResult != 0) {
								ReaderUtils.showFormattedAlert(FileManagerActivity.this, R.string.IDMSG_NET_002, "unknown");
								return;
							}

							if (!openMessage.isEmpty()) {
								ReaderUtils.showAlert(FileManagerActivity.this, openMessage);
								return;
							}

							Intent intent = new Intent(FileManagerActivity.this, FCPDFActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("AUTHOR_MESAGE", apiRef.getDocumentInfo("AUTHOR_MESAGE"));
							intent.putExtra("ORIG_NAME", apiRef.getDocumentInfo("ORIG_NAME"));
							intent.putExtra("SRC", FileOpenTask.this.path);
							intent.putExtra("BACK_TITLE", FileManagerActivity.this.getListTitleRes());

							// For password protected file.
							intent.putExtra("IS_AES_PDF", FileOpenTask.this.useDecryptedCopy);

							// For transparent watermarked file.
							intent.putExtra("IS_TDE_PDF", FileManagerActivity.this.hasFooter && ReaderUtils.isPdfName(FileManagerActivity.this.fileExtension));

							// For WM
							String drawingContent = apiRef.getDocumentInfo("DRAWING_CONTENT");
							// Watermark extras are added only when DRAWING_CONTENT is present, the
							// same rule PasswordDecryptTask applies.
							String anyCharacter = apiRef.getDocumentInfo("ANY_CHARACTER");
							String drawingColor = apiRef.getDocumentInfo("DRAWING_COLOR");
							String ipAddr = apiRef.getDocumentInfo("IP_ADDR");
							if (drawingContent != null) {
								intent.putExtra("IS_WM_PDF", true);
								intent.putExtra("WM_CONTENT", drawingContent);
								intent.putExtra("WM_CHARACTER", anyCharacter);
								intent.putExtra("WM_COLOR", drawingColor);
								intent.putExtra("WM_ADDR", ipAddr);
							}

							// Request code 2, which onActivityResult does not handle.
							FileManagerActivity.this.startActivityForResult(intent, 2);
						}
					});

					// Mode 0 always leaves the loop here, so the code below runs only in info
					// mode.
					return;
				}

				if (this.mode == 1) {
					final ApiClient apiInstance = fcClient;
					FileManagerActivity.this.handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (FileManagerActivity.this.progressDialog != null && FileManagerActivity.this.progressDialog.isShowing()) {
								FileManagerActivity.this.progressDialog.dismiss();
							}

							Intent intent = new Intent(FileManagerActivity.this, FCWebViewActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("IS_PDF_INFO", true);
							intent.putExtra("LOADING_URL", "file:///android_asset/contents/html/file_info.html");
							intent.putExtra("PAGE_TITLE", R.string.NAVI_FILEINFO_TITLE);
							intent.putExtra("ORIGNAME", apiInstance.getDocumentInfo("ORIGNAME"));
							intent.putExtra("GUID", FileManagerActivity.this.guid);
							intent.putExtra("COPYRIGHT", FileManagerActivity.this.copyright);
							intent.putExtra("CREATOR", apiInstance.getDocumentInfo("CREATOR"));
							intent.putExtra("CREATEDATE", apiInstance.getDocumentInfo("CREATEDATE"));
							intent.putExtra("LIMITMSG", apiInstance.getDocumentInfo("LIMITMSG"));
							intent.putExtra("STARTANDCOUNT", apiInstance.getDocumentInfo("STARTANDCOUNT"));
							intent.putExtra("BACK_TITLE", FileManagerActivity.this.getListTitleRes());
							FileManagerActivity.this.startActivity(intent);
							FileManagerActivity.this.overridePendingTransition(R.xml.in_right, R.xml.out_left);
						}
					});
					return;
				}
				// Reached only when mode is neither 0 nor 1; ends the loop without reporting
				// anything.
				retryCount = 0;
			}
		}
	}
}
