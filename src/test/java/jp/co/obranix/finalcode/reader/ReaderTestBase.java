package jp.co.obranix.finalcode.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import jp.co.obranix.finalcode.reader.fc.FCPDFActivity;
import jp.co.obranix.finalcode.reader.fc.FCWebViewActivity;
import jp.co.obranix.finalcode.reader.file_manager.FileManagerActivity;
import stubserver.StubServer;

/** Starts the stand-in server and drives the app as its pages and its user do. */
@RunWith(RobolectricTestRunner.class)
public abstract class ReaderTestBase {
	/**
	 * Prefix of the bundled pages, compared with the WebView's last loaded URL.
	 */
	public static final String PAGES = "file:///android_asset/contents/html/";
	public static final String MAIL = "alice@example.com";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected String serverUrl;
	protected String guid;
	private final List<HttpServer> servers = new ArrayList<>();
	/**
	 * Viewer controllers are kept so each viewer is destroyed after the test.
	 */
	private final List<ActivityController<FCPDFActivity>> viewers = new ArrayList<>();
	private final Map<String, File> dataDirs = new HashMap<>();

	@After
	public void stopViewersAndServers() {
		for (ActivityController<FCPDFActivity> viewer : viewers) {
			viewer.destroy();
		}
		stopServers();
	}

	/** Starts a stand-in server; returns its URL. */
	protected String startServer(int deviceLimit) throws Exception {
		File data = folder.newFolder();
		// Port 0 takes any free port; the URL is then built from the bound one.
		HttpServer server = new StubServer(data, deviceLimit).start(0);
		servers.add(server);
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		dataDirs.put(url, data);
		return url;
	}

	protected void stopServers() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
		servers.clear();
	}

	protected File dataDir(String url) {
		return dataDirs.get(url);
	}

	/** The token that the server "mailed" to address. */
	protected String mailedToken(String url, String address) throws Exception {
		// The server writes each token to mail/<address>.txt under its data directory.
		return new String(Files.readAllBytes(new File(dataDir(url), "mail/" + address + ".txt").toPath()), StandardCharsets.UTF_8);
	}

	/** Starts the app from its launcher; returns the activity that the launcher opened. */
	protected Activity launch(Intent intent) {
		// LaunchActivity only starts the next activity and finishes, so the test follows the
		// intent it started.
		Activity launch = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
		return next(launch);
	}

	/** The activity that from started last, created and resumed. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Activity from) {
		// Takes the started intent off the queue, so each call moves on to the next one.
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			ActivityController<T> controller = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
			if (controller.get() instanceof FCPDFActivity) {
				viewers.add((ActivityController<FCPDFActivity>) controller);
			}
			// setup() creates, starts and resumes the activity and makes it visible.
			return controller.setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	protected static String page(Activity web) {
		return shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	/**
	 * Calls a method of the page's FCApp interface as the page's script does: on the WebView's
	 * bridge thread, not the UI thread. Then runs what the call posted to the UI thread.
	 */
	protected static Object js(Activity web, String name, Object... args) {
		Callable<Object> call = jsCall(web, name, args);
		Object[] result = new Object[1];
		// An array because the lambda can't assign a local.
		onBridge(() -> result[0] = call.call());
		return result[0];
	}

	/** A call of a method of the page's FCApp interface, to be made on the bridge thread. */
	protected static Callable<Object> jsCall(Activity web, String name, Object... args) {
		Object app = shadowOf((WebView) web.findViewById(R.id.webView)).getJavascriptInterface("FCApp");
		for (Method method : app.getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				// Matched by name and argument count only; the first match wins.
				return () -> method.invoke(app, args);
			}
		}
		throw new AssertionError("no FCApp." + name);
	}

	/** Runs calls on a thread of their own, as the WebView's bridge thread, then idles the UI thread. */
	protected static void onBridge(Callable<?> calls) {
		Throwable[] failure = new Throwable[1];
		Thread bridge = new Thread(() -> {
			try {
				calls.call();
			} catch (InvocationTargetException e) {
				// Reflection wraps what the method threw, so its cause is reported instead.
				failure[0] = e.getCause();
			} catch (Throwable e) {
				failure[0] = e;
			}
		}, "JavaBridge");
		// Started and joined, so the calls run off the UI thread but end before the looper is
		// idled.
		bridge.start();
		try {
			bridge.join();
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until condition holds, while background tasks go on. */
	protected static void idleUntil(BooleanSupplier condition) {
		// 3000 rounds with a 10 ms sleep each: about 30 s before failing.
		for (int i = 0; i < 3000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("condition never held");
	}

	/** Waits for the task that the activity's progress dialog stands for. */
	protected static void awaitTask(Activity activity) {
		// Reads the activity's private progressDialog field; the task counts as done once that
		// dialog isn't showing.
		idleUntil(() -> !((Dialog) ReflectionHelpers.getField(activity, "progressDialog")).isShowing());
	}

	/** The viewer's page label, "page/pages". */
	protected static String label(FCPDFActivity viewer) {
		return ((TextView) viewer.findViewById(R.id.page)).getText().toString();
	}

	protected static String alertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	/** A registered device on a new server (serverUrl), landed on the file list. */
	protected FileManagerActivity registeredFileList() throws Exception {
		serverUrl = startServer(2);
		FCWebViewActivity web = (FCWebViewActivity) launch(new Intent());
		register(web, serverUrl, MAIL);
		js(web, "finishWebView");
		// Gives StatFs on the external files dir 100000 blocks: total, free and available.
		ShadowStatFs.registerStats(web.getExternalFilesDir(null), 100000, 100000, 100000);
		// The provider's directory is set before the provider is registered; protect writes its
		// output there.
		TestDocumentsProvider.dir = folder.newFolder();
		Robolectric.setupContentProvider(TestDocumentsProvider.class, TestDocumentsProvider.AUTHORITY);
		return next(web);
	}

	/**
	 * Protects content as the document name on url's server (fields as StubServer's protect takes
	 * them); returns the protected file's content URI. Its GUID is left in guid.
	 */
	protected Uri protect(String url, String name, byte[] content, String... fields) throws Exception {
		Map<String, String> map = new HashMap<>();
		map.put("name", name);
		map.put("recipients", MAIL);
		for (String field : fields) {
			// Split at the first '=', so a value may itself contain '='.
			map.put(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
		}
		String format = map.getOrDefault("format", "fcl");
		File in = folder.newFile();
		Files.write(in.toPath(), content);
		// "footer" keeps the plain name; other formats append their name, as "a.pdf" becomes
		// "a.pdf.fcl".
		File out = new File(TestDocumentsProvider.dir, format.equals("footer") ? name : name + "." + format);
		// With no url, the record goes to a fresh folder that no server reads.
		guid = StubServer.protect(url == null ? folder.newFolder() : dataDir(url), in, out, map);
		return TestDocumentsProvider.uri(out);
	}

	/** The stand-in server's record of the last protected document. */
	protected Properties record(String url) throws Exception {
		Properties record = new Properties();
		try (Reader in = Files.newBufferedReader(new File(dataDir(url), "docs/" + guid + ".properties").toPath())) {
			record.load(in);
		}
		return record;
	}

	/** Changes the stand-in server's record of the last protected document. */
	protected void updateRecord(String url, String... fields) throws Exception {
		Properties record = record(url);
		for (String field : fields) {
			record.setProperty(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
		}
		try (Writer out = Files.newBufferedWriter(new File(dataDir(url), "docs/" + guid + ".properties").toPath())) {
			// Only the given fields change; the others stay as the server wrote them.
			record.store(out, null);
		}
	}

	/** A PDF of pages pages, each saying "Page n"; with password, it asks for it. */
	protected static byte[] pdf(int pages, String password) throws Exception {
		try (PDDocument document = new PDDocument()) {
			for (int i = 1; i <= pages; i++) {
				PDPage page = new PDPage(PDRectangle.A4);
				document.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(document, page)) {
					content.beginText();
					content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 36);
					// 72 points in from the left and 700 up from the bottom of an A4 page.
					content.newLineAtOffset(72, 700);
					content.showText("Page " + i);
					content.endText();
				}
			}
			if (password != null) {
				// "owner" is the owner password; password is the one asked for on opening.
				document.protect(new StandardProtectionPolicy("owner", password, new AccessPermission()));
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			document.save(out);
			return out.toByteArray();
		}
	}

	/** Opens uri as the picker's result and the VIEW intent do, and waits for the open task. */
	protected static void open(FileManagerActivity files, Uri uri) {
		files.openUri(uri);
		awaitTask(files);
	}

	/** Presses a button of the latest alert dialog. */
	protected static void clickAlert(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Registers address on url through the registration pages of web (register_00 or add_server_00). */
	protected void register(FCWebViewActivity web, String url, String address) throws Exception {
		// register_00 takes host, certificate choice and mail address; add_server_00 reuses the
		// stored address.
		if (page(web).endsWith("register_00.html")) {
			assertTrue((Boolean) js(web, "validateHost", url));
			js(web, "setServerURL", url);
			js(web, "setCheckCert", false);
			js(web, "setTmpMailAddr", address);
		} else {
			js(web, "setTmpMailAddr", js(web, "getMailAddr"));
		}
		js(web, "doCommand", "RequestTokenMail", "");
		awaitTask(web);
		assertEquals(PAGES + "register_20.html", page(web));
		js(web, "doCommand", "RegisterUser", mailedToken(url, address));
		awaitTask(web);
		assertEquals(PAGES + "register_30.html", page(web));
		// Both paths end on register_30.html, then the flag is set as the page sets it.
		js(web, "setUserRegistered", true);
	}
}
