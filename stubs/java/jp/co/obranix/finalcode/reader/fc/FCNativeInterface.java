package jp.co.obranix.finalcode.reader.fc;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * STAND-IN for the closed native library of the document protection product, which can't be had.
 * Only the static members that the app calls, doing the work in plain Java: java.security and
 * javax.crypto for keys and ciphers, Apache PDFBox for PDF pages. The stand-in server
 * (stubs/java/stubserver) writes and reads the same formats.
 *
 * Formats of this stand-in:
 * - ARSBase64: Base64 of the UTF-8 text, on one line.
 * - Document key: the server's Base64 "Password:" value; its decoded bytes are an AES-256 key.
 * - Header container (name.ext.fcl, also the payload of an HTML wrapper): one text line
 *   "FCL\t<GUID>\t<other server URL>\t<extension>\t<copyright>\n", then a 16-byte IV, then the
 *   AES/CBC/PKCS5Padding ciphertext of the original file.
 * - Footer container (protected in place, keeps its name): IV + ciphertext, then a last line
 *   "\nFCF\t<GUID>\t<other server URL>\n".
 * - AES PDF (the server's PdfConversion answer): the AES key wrapped with the device's RSA public
 *   key (RSA-OAEP, SHA-256 with MGF1 SHA-256), then IV + ciphertext of the PDF.
 * - Crypt tokens: SHA256withRSA signatures, Base64.
 * The public helpers below the app's members (verifyCryptToken64, decryptContainer, aes,
 * wrapForDevice) are this format's own, shared with the stand-in server.
 */
public class FCNativeInterface {
	public static final String HEADER_MAGIC = "FCL\t";
	public static final String FOOTER_MAGIC = "\nFCF\t";
	private static final String RSA_WRAP = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
	/** Given explicitly: without it, providers differ on the MGF1 digest (SHA-1 or SHA-256). */
	private static final OAEPParameterSpec OAEP = new OAEPParameterSpec("SHA-256", "MGF1",
			MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);
	private static final int TAIL = 4096;

	/** Documents opened by decrypt, initDecryptTDE or customDecrypt: path → plain bytes. */
	private static final Map<String, byte[]> opened = new HashMap<>();
	private static PDDocument document;
	private static PDFRenderer renderer;
	private static float dpiX = 72f;
	private static float dpiY = 72f;

	public static String ARSBase64Encode(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/** "" for input that isn't Base64. */
	public static String ARSBase64Decode(String text) {
		try {
			return new String(Base64.getDecoder().decode(text.replaceAll("\\s", "")), StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			return "";
		}
	}

	/** {publicKey, privateKey, cryptToken}: a new RSA key pair and the agent token signed with it. */
	public static String[] createCryptToken64(String agentToken) {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			KeyPair pair = generator.generateKeyPair();
			String privateKey = Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded());
			return new String[] {
					Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()),
					privateKey,
					getCryptToken64(agentToken, privateKey) };
		} catch (GeneralSecurityException e) {
			return new String[3];
		}
	}

	/** The token signed with the Base64 private key; null when the key is missing or unreadable. */
	public static String getCryptToken64(String token, String privateKey) {
		if (token == null || privateKey == null) {
			return null;
		}
		try {
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(privateKey(privateKey));
			signature.update(token.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(signature.sign());
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return null;
		}
	}

	/** Whether cryptToken is token signed by the Base64 public key. */
	public static boolean verifyCryptToken64(String token, String cryptToken, String publicKey) {
		try {
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initVerify(KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(publicKey))));
			signature.update(token.getBytes(StandardCharsets.UTF_8));
			return signature.verify(Base64.getMimeDecoder().decode(cryptToken.trim()));
		} catch (GeneralSecurityException | RuntimeException e) {
			return false;
		}
	}

	/** {GUID, other server URL, extension, copyright} of a header container, else null. */
	public static String[] getHeader(String path) {
		byte[] head = readRange(path, 0, TAIL);
		String text = head == null ? "" : new String(head, StandardCharsets.ISO_8859_1);
		int end = text.indexOf('\n');
		if (!text.startsWith(HEADER_MAGIC) || end < 0) {
			return null;
		}
		String[] fields = utf8(head, 0, end).split("\t", -1);
		return fields.length == 5 ? Arrays.copyOfRange(fields, 1, 5) : null;
	}

	/** {GUID, other server URL} of a footer container, else null. */
	public static String[] getFooter(String path) {
		File file = new File(path);
		byte[] tail = readRange(path, Math.max(0, file.length() - TAIL), TAIL);
		if (tail == null) {
			return null;
		}
		int start = footerStart(tail);
		if (start < 0) {
			return null;
		}
		String[] fields = utf8(tail, start + 1, tail.length - 1).split("\t", -1);
		return fields.length == 3 ? Arrays.copyOfRange(fields, 1, 3) : null;
	}

	/** Writes the local working copy of the protected file; 0 when the document key opens it. */
	public static int convert(String base64Password, String path, String outPath) {
		try {
			byte[] data = Files.readAllBytes(new File(path).toPath());
			decryptContainer(data, base64Password);
			Files.write(new File(outPath).toPath(), data);
			return 0;
		} catch (IOException | GeneralSecurityException | RuntimeException e) {
			return -1;
		}
	}

	/** Opens a header container with the document key for loadPDF. */
	public static int decrypt(String path, String base64Password) {
		return open(path, base64Password);
	}

	/** Opens a footer container with the document key for loadTDEPDF. */
	public static int initDecryptTDE(String path, String base64Password) {
		return open(path, base64Password);
	}

	/** Opens the server's AES PDF with the device's private key for loadCustomPDF. */
	public static int customDecrypt(String path, String privateKey) {
		try {
			byte[] data = Files.readAllBytes(new File(path).toPath());
			RSAPrivateKey devicePrivateKey = (RSAPrivateKey) privateKey(privateKey);
			Cipher rsa = Cipher.getInstance(RSA_WRAP);
			rsa.init(Cipher.DECRYPT_MODE, devicePrivateKey, OAEP);
			int keyLength = (devicePrivateKey.getModulus().bitLength() + 7) / 8;
			byte[] key = rsa.doFinal(data, 0, keyLength);
			remember(path, aes(Cipher.DECRYPT_MODE, key, Arrays.copyOfRange(data, keyLength, data.length)));
			return 0;
		} catch (IOException | GeneralSecurityException | RuntimeException e) {
			return -1;
		}
	}

	public static void initPDF(int xdpi, int ydpi) {
		dpiX = xdpi > 0 ? xdpi : 72f;
		dpiY = ydpi > 0 ? ydpi : 72f;
	}

	/** A plain PDF file. */
	public static int loadPDFFile(String path, String password) {
		try {
			return load(Files.readAllBytes(new File(path).toPath()), password);
		} catch (IOException e) {
			return -1;
		}
	}

	public static int loadPDF(String path, String password) {
		return loadOpened(path, password);
	}

	public static int loadCustomPDF(String path, String password) {
		return loadOpened(path, password);
	}

	public static int loadTDEPDF(String path, String password) {
		return loadOpened(path, password);
	}

	public static synchronized void unloadPDF() {
		if (document != null) {
			try {
				document.close();
			} catch (IOException e) {
				// nothing
			}
		}
		document = null;
		renderer = null;
	}

	/** Page handle: the page index, -1 for no such page. */
	public static synchronized long b(int page) {
		return document != null && page >= 0 && page < document.getNumberOfPages() ? page : -1;
	}

	public static synchronized int getPDFPageWidth(long handle) {
		return Math.round(box(handle).getWidth() * dpiX / 72f);
	}

	public static synchronized int getPDFPageHeight(long handle) {
		return Math.round(box(handle).getHeight() * dpiY / 72f);
	}

	/**
	 * The page drawn at scaledWidth x scaledHeight with its top left corner at (x, y) of an
	 * outWidth x outHeight window, as ARGB pixels; null on failure.
	 */
	public static synchronized int[] a(long handle, int x, int y, int scaledWidth, int scaledHeight,
			int outWidth, int outHeight, int flags) {
		if (renderer == null || outWidth <= 0 || outHeight <= 0) {
			return null;
		}
		try {
			PDRectangle box = box(handle);
			BufferedImage image = new BufferedImage(outWidth, outHeight, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			g.translate(x, y);
			// the renderer clears the page to the background colour first
			g.setBackground(Color.WHITE);
			renderer.renderPageToGraphics((int) handle, g, scaledWidth / box.getWidth(), scaledHeight / box.getHeight());
			g.dispose();
			return image.getRGB(0, 0, outWidth, outHeight, null, 0, outWidth);
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	public static int c(long handle) {
		return 0;
	}

	/** The plain bytes of a header or footer container, decrypted with the Base64 document key. */
	public static byte[] decryptContainer(byte[] data, String base64Key) throws GeneralSecurityException {
		int start = 0;
		int end = data.length;
		if (new String(data, 0, Math.min(4, data.length), StandardCharsets.ISO_8859_1).equals(HEADER_MAGIC)) {
			for (start = 0; data[start] != '\n'; start++) {
			}
			start++;
		} else {
			byte[] tail = Arrays.copyOfRange(data, Math.max(0, data.length - TAIL), data.length);
			int footer = footerStart(tail);
			if (footer < 0) {
				throw new GeneralSecurityException("not a protected file");
			}
			end = data.length - tail.length + footer;
		}
		return aes(Cipher.DECRYPT_MODE, Base64.getMimeDecoder().decode(base64Key.trim()), Arrays.copyOfRange(data, start, end));
	}

	/** IV + AES/CBC ciphertext of plain (encrypt), or the plain bytes of IV + ciphertext (decrypt). */
	public static byte[] aes(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		SecretKeySpec spec = new SecretKeySpec(key, "AES");
		if (mode == Cipher.DECRYPT_MODE) {
			cipher.init(mode, spec, new IvParameterSpec(data, 0, 16));
			return cipher.doFinal(data, 16, data.length - 16);
		}
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		cipher.init(mode, spec, new IvParameterSpec(iv));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(iv, 0, 16);
		byte[] encrypted = cipher.doFinal(data);
		out.write(encrypted, 0, encrypted.length);
		return out.toByteArray();
	}

	/** The AES PDF of pdf for the device's Base64 public key. */
	public static byte[] wrapForDevice(byte[] pdf, String publicKey) throws GeneralSecurityException {
		byte[] key = new byte[32];
		new SecureRandom().nextBytes(key);
		PublicKey devicePublicKey = KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(publicKey)));
		Cipher rsa = Cipher.getInstance(RSA_WRAP);
		rsa.init(Cipher.ENCRYPT_MODE, devicePublicKey, OAEP);
		byte[] wrapped = rsa.doFinal(key);
		byte[] body = aes(Cipher.ENCRYPT_MODE, key, pdf);
		byte[] out = Arrays.copyOf(wrapped, wrapped.length + body.length);
		System.arraycopy(body, 0, out, wrapped.length, body.length);
		return out;
	}

	private static PrivateKey privateKey(String base64) throws GeneralSecurityException {
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(base64)));
	}

	private static int open(String path, String base64Password) {
		try {
			remember(path, decryptContainer(Files.readAllBytes(new File(path).toPath()), base64Password));
			return 0;
		} catch (IOException | GeneralSecurityException | RuntimeException e) {
			return -1;
		}
	}

	private static synchronized void remember(String path, byte[] plain) {
		opened.put(path, plain);
	}

	private static synchronized int loadOpened(String path, String password) {
		byte[] plain = opened.get(path);
		return plain == null ? -1 : load(plain, password);
	}

	/** Page count, -4 when the PDF asks for a password, -1 on failure. */
	private static synchronized int load(byte[] pdf, String password) {
		unloadPDF();
		try {
			document = Loader.loadPDF(pdf, password == null ? "" : password);
			renderer = new PDFRenderer(document);
			return document.getNumberOfPages();
		} catch (InvalidPasswordException e) {
			return -4;
		} catch (IOException e) {
			return -1;
		}
	}

	private static PDRectangle box(long handle) {
		return document.getPage((int) handle).getCropBox();
	}

	/** Index of the footer's leading newline in tail, which must end with '\n'; -1 if none. */
	private static int footerStart(byte[] tail) {
		String text = new String(tail, StandardCharsets.ISO_8859_1);
		int start = text.lastIndexOf(FOOTER_MAGIC);
		return start >= 0 && text.endsWith("\n") && text.indexOf('\n', start + 1) == text.length() - 1 ? start : -1;
	}

	private static String utf8(byte[] data, int from, int to) {
		return new String(data, from, to - from, StandardCharsets.UTF_8);
	}

	private static byte[] readRange(String path, long from, int max) {
		File file = new File(path);
		if (!file.isFile()) {
			return null;
		}
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			byte[] data = new byte[(int) Math.min(max, in.length() - from)];
			in.seek(from);
			in.readFully(data);
			return data;
		} catch (IOException e) {
			return null;
		}
	}
}
