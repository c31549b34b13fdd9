package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import jp.co.obranix.finalcode.reader.fc.FCNativeInterface;

/**
 * STAND-IN for the document protection product's rights server, which can't be had. It speaks
 * the protocol that the app's ApiClient speaks (POST SERVER_URL/command, ARS_Data and Protocol;
 * answers are ARSBase64 "Key:Value" lines) and keeps users, devices, tokens and sessions in
 * memory, documents as one properties file each in DATA_DIR/docs. It listens on 127.0.0.1 only.
 * Mail is not sent: a token is printed to the log and written to DATA_DIR/mail/ADDRESS.txt.
 *
 *   serve PORT DATA_DIR [DEVICE_LIMIT]
 *   protect DATA_DIR IN OUT [field=value ...]   fields: format=fcl|html|footer, name, owner,
 *       recipients (comma list), start, limit (yyyy/MM/dd HH:mm:ss UTC), count (open limit),
 *       watermark (drawing_content flags), color, text, message, password, other (the other
 *       server URL written in the file), copyright, deleted=1, disabled=1
 */
public class StubServer {
	private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

	private final File dataDir;
	private final int deviceLimit;
	private final String serverKey = UUID.randomUUID().toString();
	private final Map<String, User> users = new HashMap<>();
	private final SecureRandom random = new SecureRandom();

	private static class Device {
		String id;
		String platform;
		String version;
		String publicKey;
		String registered;
		String updated;
		String lastUsed;
		final Set<String> sessions = new HashSet<>();
	}

	private static class User {
		String uid;
		String token;
		final Map<String, Device> devices = new LinkedHashMap<>();
	}

	public StubServer(File dataDir, int deviceLimit) {
		this.dataDir = dataDir;
		this.deviceLimit = deviceLimit;
	}

	public static void main(String[] args) throws Exception {
		if (args.length >= 3 && args[0].equals("serve")) {
			HttpServer server = new StubServer(new File(args[2]), args.length > 3 ? Integer.parseInt(args[3]) : 2)
					.start(Integer.parseInt(args[1]));
			System.out.println("Stand-in rights server: http://127.0.0.1:" + server.getAddress().getPort() + "/");
		} else if (args.length >= 4 && args[0].equals("protect")) {
			Map<String, String> fields = new HashMap<>();
			for (String field : Arrays.copyOfRange(args, 4, args.length)) {
				fields.put(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
			}
			System.out.println(protect(new File(args[1]), new File(args[2]), new File(args[3]), fields));
		} else {
			System.err.println("usage: serve PORT DATA_DIR [DEVICE_LIMIT] | protect DATA_DIR IN OUT [field=value ...]");
			System.exit(2);
		}
	}

	/** Listens on 127.0.0.1:port (0: any free port). */
	public HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/command", this::handle);
		server.start();
		return server;
	}

	/** Makes a protected file of in at out and records the document in dataDir; returns its GUID. */
	public static String protect(File dataDir, File in, File out, Map<String, String> fields) throws Exception {
		String guid = UUID.randomUUID().toString().toUpperCase();
		byte[] key = new byte[32];
		new SecureRandom().nextBytes(key);
		Properties doc = new Properties();
		doc.putAll(fields);
		doc.putIfAbsent("name", in.getName());
		doc.putIfAbsent("owner", "owner@example.com");
		doc.setProperty("key", Base64.getEncoder().encodeToString(key));
		doc.setProperty("created", now());
		doc.setProperty("opens", "0");
		saveDoc(dataDir, guid, doc);

		String other = fields.getOrDefault("other", "");
		byte[] body = FCNativeInterface.aes(Cipher.ENCRYPT_MODE, key, Files.readAllBytes(in.toPath()));
		String name = doc.getProperty("name");
		String header = FCNativeInterface.HEADER_MAGIC + guid + "\t" + other + "\t" + name.substring(name.lastIndexOf('.') + 1)
				+ "\t" + fields.getOrDefault("copyright", "") + "\n";
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		switch (fields.getOrDefault("format", "fcl")) {
			case "footer":
				file.write(body);
				file.write((FCNativeInterface.FOOTER_MAGIC + guid + "\t" + other + "\n").getBytes(StandardCharsets.UTF_8));
				break;
			case "html":
				ByteArrayOutputStream container = new ByteArrayOutputStream();
				container.write(header.getBytes(StandardCharsets.UTF_8));
				container.write(body);
				file.write(("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + name + "</title></head>\n"
						+ "<body><p>This is a protected document. Open it with the reader app.</p>\n<!--__B__--><!--"
						+ Base64.getEncoder().encodeToString(container.toByteArray()) + "--><!--__E__-->\n</body></html>\n")
						.getBytes(StandardCharsets.UTF_8));
				break;
			default:
				file.write(header.getBytes(StandardCharsets.UTF_8));
				file.write(body);
		}
		Files.write(out.toPath(), file.toByteArray());
		return guid;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		byte[] request = exchange.getRequestBody().readAllBytes();
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		Map<String, byte[]> form = contentType != null && contentType.startsWith("multipart/form-data")
				? multipart(request, contentType.substring(contentType.indexOf("boundary=") + 9))
				: urlEncoded(new String(request, StandardCharsets.UTF_8));
		byte[] arsData = form.get("ARS_Data");
		Map<String, String> params = new HashMap<>();
		for (String pair : FCNativeInterface.ARSBase64Decode(arsData == null ? "" : new String(arsData, StandardCharsets.UTF_8)).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String command = params.getOrDefault("Command", "");
		Map<String, String> answer = new LinkedHashMap<>();
		byte[] file = null;
		try {
			switch (command) {
				case "RequestTokenMail": requestTokenMail(params, answer); break;
				case "RegisterUser": registerUser(params, answer); break;
				case "GetDevice": getDevice(params, answer); break;
				case "DeleteDevice": deleteDevice(params, answer); break;
				case "RequestStartSession": requestStartSession(params, answer); break;
				case "QueryOpen": queryOpen(params, answer); break;
				case "GetFileBasicInfo": getFileBasicInfo(params, answer); break;
				case "NotifyOpen": notifyOpen(params, answer); break;
				case "PrePdfConversion": prePdfConversion(params, answer, exchange.getRequestHeaders().getFirst("Host")); break;
				case "PdfConversion": file = pdfConversion(params, answer, form.get("FCLData")); break;
				case "ApproveInvitee": approveInvitee(params, answer); break;
				default: result(answer, "INVALID_COMMAND");
			}
		} catch (Exception e) {
			e.printStackTrace();
			answer.clear();
			result(answer, "NG");
		}
		System.out.println("[" + command + "] " + answer.get("Result"));

		StringBuilder text = new StringBuilder();
		answer.forEach((key, value) -> text.append(key).append(':').append(value).append('\n'));
		String encoded = FCNativeInterface.ARSBase64Encode(text.toString());
		byte[] body;
		if (command.equals("PdfConversion")) {
			exchange.getResponseHeaders().set("X-FC-Response", encoded);
			body = file == null ? new byte[0] : file;
		} else {
			body = encoded.getBytes(StandardCharsets.UTF_8);
		}
		// A conversion that gives no file answers 400, so that the client keeps no empty file.
		exchange.sendResponseHeaders(file == null && command.equals("PdfConversion") ? 400 : 200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private void requestTokenMail(Map<String, String> p, Map<String, String> answer) throws IOException {
		String address = p.getOrDefault("Address", "");
		if (!address.matches("[^@\\s]+@[^@\\s]+")) {
			result(answer, "NOT_SENDMAIL");
			return;
		}
		User user = users.computeIfAbsent(address, a -> new User());
		if (user.uid == null) {
			user.uid = String.valueOf(users.size());
		}
		user.token = Long.toString(Math.abs(random.nextLong()), 36).toUpperCase();
		File mail = new File(dataDir, "mail/" + address + ".txt");
		mail.getParentFile().mkdirs();
		Files.write(mail.toPath(), user.token.getBytes(StandardCharsets.UTF_8));
		System.out.println("[mail] to " + address + ": your token is " + user.token);
		result(answer, "OK");
	}

	private void registerUser(Map<String, String> p, Map<String, String> answer) {
		User user = users.get(p.getOrDefault("Address", ""));
		String deviceId = p.getOrDefault("DeviceID", "");
		String publicKey = p.getOrDefault("PublicKey", "");
		if (user == null || user.token == null || !FCNativeInterface.verifyCryptToken64(user.token, p.getOrDefault("CryptoToken", ""), publicKey)) {
			result(answer, "INVALID_TOKEN");
			return;
		}
		Device device = user.devices.get(deviceId);
		if (device == null && user.devices.size() >= deviceLimit) {
			result(answer, "USER_DEVICE_DELETE");
			return;
		}
		if (device == null) {
			device = new Device();
			device.id = deviceId;
			device.registered = now();
			user.devices.put(deviceId, device);
		}
		device.platform = p.get("Platform");
		device.version = p.get("ClientVersion");
		device.publicKey = publicKey;
		device.updated = now();
		device.lastUsed = device.updated;
		user.token = null;
		result(answer, "OK");
		answer.put("UID", user.uid);
		answer.put("Privilege", "0");
		answer.put("CID", "1");
		answer.put("Licensee", "Stand-in");
		answer.put("Serial", "STANDIN-1");
		answer.put("MaxRecipients", "100");
		answer.put("ServerKey", serverKey);
	}

	/** The user of a registered device, or of an address that waits for its mailed token. */
	private User deviceOwner(Map<String, String> p, Map<String, String> answer) {
		User user = users.get(p.getOrDefault("Address", ""));
		if (user == null || (user.token == null && !user.devices.containsKey(p.get("DeviceID")))) {
			result(answer, "USER_NOT_FOUND");
			return null;
		}
		return user;
	}

	private void getDevice(Map<String, String> p, Map<String, String> answer) {
		User user = deviceOwner(p, answer);
		if (user == null) {
			return;
		}
		result(answer, "OK");
		answer.put("Devices", String.valueOf(user.devices.size()));
		int i = 0;
		for (Device d : user.devices.values()) {
			answer.put("Devices_" + i++, "device_id:" + d.id + "\tplatform:" + d.platform + "\tclient_version:" + d.version
					+ "\tregister_date:" + d.registered + "\tupdate_date:" + d.updated + "\tlast_use_date:" + d.lastUsed);
		}
	}

	private void deleteDevice(Map<String, String> p, Map<String, String> answer) {
		User user = deviceOwner(p, answer);
		if (user != null) {
			for (String id : p.getOrDefault("DeleteTarget", "").split(",")) {
				user.devices.remove(id);
			}
			result(answer, "OK");
		}
	}

	/** The requesting user's registered device; null with USER_NOT_FOUND or DEVICE_NOT_FOUND. */
	private Device device(Map<String, String> p, Map<String, String> answer) {
		User user = users.get(p.getOrDefault("Address", ""));
		Device device = user == null ? null : user.devices.get(p.get("DeviceID"));
		if (device == null) {
			result(answer, user == null ? "USER_NOT_FOUND" : "DEVICE_NOT_FOUND");
		}
		return device;
	}

	private void requestStartSession(Map<String, String> p, Map<String, String> answer) {
		Device device = device(p, answer);
		if (device == null) {
			return;
		}
		String token = UUID.randomUUID().toString();
		device.sessions.add(token);
		device.lastUsed = now();
		result(answer, "OK");
		answer.put("Token", token);
	}

	/** The device whose session token CryptoToken signs; null with the answer's Result set. */
	private Device session(Map<String, String> p, Map<String, String> answer) {
		Device device = device(p, answer);
		if (device == null) {
			return null;
		}
		for (String token : device.sessions) {
			if (FCNativeInterface.verifyCryptToken64(token, p.getOrDefault("CryptoToken", ""), device.publicKey)) {
				return device;
			}
		}
		result(answer, "INVALID_TOKEN");
		return null;
	}

	/** The document's record; null with NOT_FOUND. */
	private Properties document(String guid, Map<String, String> answer) throws IOException {
		File file = docFile(dataDir, guid == null ? "" : guid);
		if (guid == null || !guid.matches("[0-9A-F-]+") || !file.exists()) {
			result(answer, "NOT_FOUND");
			return null;
		}
		Properties doc = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			doc.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		return doc;
	}

	/** Why address may not open doc now (DELETED when its owner deleted it), or null when it may. */
	private static String denyReason(Properties doc, String address) throws ParseException {
		if ("1".equals(doc.getProperty("deleted"))) {
			return "DELETED";
		}
		if (address.equals(doc.getProperty("owner"))) {
			return null;
		}
		if (!Arrays.asList(doc.getProperty("recipients", "").split(",")).contains(address)) {
			return "NOT_ALLOWED";
		}
		if ("1".equals(doc.getProperty("disabled"))) {
			return "DISABLED";
		}
		String start = doc.getProperty("start", "");
		String limit = doc.getProperty("limit", "");
		Date now = new Date();
		int count = Integer.parseInt(doc.getProperty("count", "0"));
		if ((!start.isEmpty() && now.before(format().parse(start))) || (!limit.isEmpty() && now.after(format().parse(limit)))
				|| (count > 0 && Integer.parseInt(doc.getProperty("opens")) >= count)) {
			return "LIMIT_OVER";
		}
		return null;
	}

	/** Result OK with Open, ToDelete and DenyReason; true when the document may be opened. */
	private static boolean openAnswer(Properties doc, String address, Map<String, String> answer) throws ParseException {
		result(answer, "OK");
		String deny = denyReason(doc, address);
		answer.put("Open", deny == null ? "1" : "0");
		answer.put("ToDelete", "DELETED".equals(deny) ? "1" : "0");
		if (deny != null) {
			answer.put("DenyReason", deny);
		}
		return deny == null;
	}

	private void queryOpen(Map<String, String> p, Map<String, String> answer) throws Exception {
		Properties doc;
		if (session(p, answer) == null || (doc = document(p.get("GUID"), answer)) == null
				|| !openAnswer(doc, p.get("Address"), answer)) {
			return;
		}
		answer.put("Password", doc.getProperty("key"));
		answer.put("OrigName", doc.getProperty("name"));
		if (doc.getProperty("message") != null) {
			answer.put("AuthorMessage", base64(doc.getProperty("message")));
		}
		String watermark = doc.getProperty("watermark");
		answer.put("FilePolicy", watermark == null ? "0" : "1");
		if (watermark != null) {
			answer.put("WindowWatermark", "drawing_content:" + watermark + "\tany_character:" + base64(doc.getProperty("text", ""))
					+ "\tdrawing_color:" + doc.getProperty("color", "#808080") + "\tip_addr:" + base64("127.0.0.1"));
			answer.put("Protocol", "11");
		}
	}

	private void getFileBasicInfo(Map<String, String> p, Map<String, String> answer) throws Exception {
		Properties doc;
		if (session(p, answer) == null || (doc = document(p.get("GUID"), answer)) == null) {
			return;
		}
		openAnswer(doc, p.get("Address"), answer);
		answer.put("OrigName", doc.getProperty("name"));
		answer.put("CreateDate", doc.getProperty("created"));
		answer.put("Creator", doc.getProperty("owner"));
		boolean owned = p.get("Address").equals(doc.getProperty("owner"));
		answer.put("Owned", owned ? "1" : "0");
		answer.put("OpenReason", owned ? "OWNER" : "NORMAL");
		answer.put("StartTime", doc.getProperty("start", ""));
		answer.put("LimitTime", doc.getProperty("limit", ""));
		if (!doc.getProperty("count", "0").equals("0")) {
			answer.put("LimitCount", doc.getProperty("count"));
		}
		answer.put("OpenCount", doc.getProperty("opens"));
	}

	private void notifyOpen(Map<String, String> p, Map<String, String> answer) throws Exception {
		Properties doc;
		if (session(p, answer) == null || (doc = document(p.get("GUID"), answer)) == null) {
			return;
		}
		if ("OK".equals(p.get("Status"))) {
			doc.setProperty("opens", String.valueOf(Integer.parseInt(doc.getProperty("opens")) + 1));
			saveDoc(dataDir, p.get("GUID"), doc);
		}
		result(answer, "OK");
	}

	private void prePdfConversion(Map<String, String> p, Map<String, String> answer, String host) throws Exception {
		if (session(p, answer) == null || document(p.get("GUID"), answer) == null) {
			return;
		}
		if (!"txt".equalsIgnoreCase(p.get("Extension"))) {
			result(answer, "UNSUPPORTED_FILE_TYPE");
		} else if (Long.parseLong(p.getOrDefault("FileSize", "0")) <= 0) {
			result(answer, "INVALID_FILE_SIZE");
		} else {
			result(answer, "OK");
			answer.put("BrowserViewURI", "http://" + host + "/");
		}
	}

	/** The AES PDF of the uploaded text document for the requesting device, or null. */
	private byte[] pdfConversion(Map<String, String> p, Map<String, String> answer, byte[] upload) throws Exception {
		Device device = session(p, answer);
		if (device == null) {
			return null;
		}
		if (upload == null || upload.length == 0) {
			result(answer, "EMPTY_FILE_SIZE");
			return null;
		}
		File tmp = File.createTempFile("upload", ".fcl");
		String[] header;
		String[] footer;
		try {
			Files.write(tmp.toPath(), upload);
			header = FCNativeInterface.getHeader(tmp.getPath());
			footer = FCNativeInterface.getFooter(tmp.getPath());
		} finally {
			tmp.delete();
		}
		Properties doc = header == null && footer == null ? null : document(header != null ? header[0] : footer[0], answer);
		if (doc == null) {
			result(answer, "NOT_FOUND");
			return null;
		}
		if (denyReason(doc, p.get("Address")) != null) {
			result(answer, "FCL_DECRYPT_FAILED");
			return null;
		}
		String password = doc.getProperty("password", "");
		String given = new String(Base64.getMimeDecoder().decode(p.getOrDefault("DocumentPassword", "").trim()), StandardCharsets.UTF_8);
		String extension = header != null ? header[2] : p.getOrDefault("Extension", "");
		if (!password.isEmpty() && given.isEmpty()) {
			result(answer, "PASSWORD_REQUIRED");
		} else if (!password.isEmpty() && !password.equals(given)) {
			result(answer, "INVALID_DOCUMENT_PASSWORD");
		} else if (!extension.equalsIgnoreCase("txt")) {
			result(answer, "UNSUPPORTED_FILE_TYPE");
		} else {
			byte[] text = FCNativeInterface.decryptContainer(upload, doc.getProperty("key"));
			result(answer, "OK");
			return FCNativeInterface.wrapForDevice(textToPdf(new String(text, StandardCharsets.UTF_8)), device.publicKey);
		}
		return null;
	}

	private void approveInvitee(Map<String, String> p, Map<String, String> answer) throws Exception {
		User user = users.get(p.getOrDefault("Address", ""));
		if (user == null || !user.devices.containsKey(p.get("DeviceID"))) {
			result(answer, "NOT_REGISTERED");
			return;
		}
		String guid = p.get("GUID");
		if (document(guid, answer) == null) {
			return;
		}
		String line = now() + "\t" + p.get("Recipients") + "\t" + p.getOrDefault("Message", "") + "\n";
		File file = new File(dataDir, "approvals/" + guid + ".txt");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		System.out.println("[approval] " + guid + ": " + line.trim());
		result(answer, "OK");
	}

	/** Plain text as A4 pages of Helvetica; characters outside printable ASCII become '?'. */
	private static byte[] textToPdf(String text) throws IOException {
		try (PDDocument pdf = new PDDocument()) {
			PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
			List<String> lines = new ArrayList<>();
			for (String line : text.replace("\r", "").split("\n", -1)) {
				StringBuilder shown = new StringBuilder();
				for (char c : line.toCharArray()) {
					shown.append(c >= 0x20 && c < 0x7f ? c : '?');
				}
				do {
					lines.add(shown.substring(0, Math.min(90, shown.length())));
					shown.delete(0, 90);
				} while (shown.length() > 0);
			}
			for (int first = 0; first < lines.size(); first += 50) {
				PDPage page = new PDPage(PDRectangle.A4);
				pdf.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
					content.beginText();
					content.setFont(font, 11);
					content.setLeading(15);
					content.newLineAtOffset(50, 790);
					for (String line : lines.subList(first, Math.min(first + 50, lines.size()))) {
						content.showText(line);
						content.newLine();
					}
					content.endText();
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			pdf.save(out);
			return out.toByteArray();
		}
	}

	private static void result(Map<String, String> answer, String result) {
		answer.put("Result", result);
		answer.put("_Status", result);
	}

	private static File docFile(File dataDir, String guid) {
		return new File(dataDir, "docs/" + guid + ".properties");
	}

	private static void saveDoc(File dataDir, String guid, Properties doc) throws IOException {
		File file = docFile(dataDir, guid);
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			doc.store(new OutputStreamWriter(out, StandardCharsets.UTF_8), "stand-in document record");
		}
	}

	private static SimpleDateFormat format() {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	private static String now() {
		return format().format(new Date());
	}

	private static String base64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, byte[]> urlEncoded(String body) {
		Map<String, byte[]> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	/** The parts of a multipart/form-data body by name. */
	private static Map<String, byte[]> multipart(byte[] body, String boundary) {
		Map<String, byte[]> form = new HashMap<>();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length + 2;
			int next = indexOf(body, delimiter, start);
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || headersEnd < 0 || headersEnd > next) {
				break;
			}
			String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
			int nameAt = headers.indexOf("name=\"");
			if (nameAt >= 0) {
				form.put(headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6)), Arrays.copyOfRange(body, headersEnd + 4, next - 2));
			}
			at = next;
		}
		return form;
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		outer:
		for (int i = from; i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
