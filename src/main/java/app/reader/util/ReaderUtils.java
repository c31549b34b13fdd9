/*
 * Static helpers for an Android document reader: they find the size, timestamp and readability of
 * a plain path or a content URI, copy content into app storage, and keep a list file,
 * work_dir_list.dat, that maps a source path to a working path, display name and modified time.
 * saveWorkDirEntry writes each list line as four Base64 fields joined by spaces, with the whole
 * line then passed through FCNativeInterface.ARSBase64Encode. The getters undo this by decoding
 * the line, splitting it on spaces and comparing field 0 with the Base64 form of the requested
 * path. Other helpers show alerts, format dates, hash strings, check the network and pull a Base64
 * payload out of HTML comment markers into a ".conv" file.
 */
package app.reader.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.provider.OpenableColumns;
import android.text.format.DateFormat;
import android.util.Base64;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import jp.co.obranix.finalcode.reader.R;
import jp.co.obranix.finalcode.reader.fc.FCNativeInterface;
import pref.PrefStore;

/**
 * Every member is static, so the class holds no per-instance state; the nested ProgressDialog is
 * its only instantiable type.
 */
public class ReaderUtils {

	/**
	 * デフォルトPDF出力場所を取得
	 * @param activity
	 * @return
	 */
	public static final String getPdfDirectory(Activity activity) {
		// The result ends with a separator, so callers can append a file name directly;
		// copyStartGuidePdf creates the directory when it is missing.
		return activity.getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + "PDF" + File.separator;
	}

	/**
	 * ファイル(Uri)サイズの取得
	 * @param context
	 * @param fileUri
	 * @return
	 */
	public static long getUriFileSize(Context context, Uri fileUri) {

		// A result of 0 covers a missing local file, an empty query result and a provider without
		// a SIZE column, so 0 does not tell these cases apart.
		long size = 0;
		// isLocalFile treats any string without "://" as a filesystem path, so the Uri's string
		// form is used unchanged as the File path.
		if (isLocalFile(fileUri)) {
			File file = new File(fileUri.toString());
			if (file.exists()) {
				size = getFileLength(file.getPath());
			}
		} else {
			ContentResolver resolver = context.getContentResolver();
			// A null projection asks for all columns; only the first row is read.
			Cursor cursor = resolver.query(fileUri, null, null, null, null);

			try {
				if (cursor != null && cursor.moveToFirst()) {
					int fieldIndex = cursor.getColumnIndexOrThrow(OpenableColumns.SIZE);
					size = cursor.getLong(fieldIndex);
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return size;
	}

	/**
	 * ファイル(Uri)の最終更新日時を取得
	 *
	 * @param context
	 * @param fileUri
	 * @return
	 */
	public static long getUriLastModified(Context context, Uri fileUri) {
		// Uses the same local/remote split as getUriFileSize; the remote branch reads a column
		// named literally "last_modified", and 0 means no value was found.
		long modified = 0;
		if (isLocalFile(fileUri)) {
			File file = new File(fileUri.toString());
			if (file.exists()) {
				// Milliseconds since the epoch, or 0 if the platform cannot read the time.
				modified = file.lastModified();
			}
		} else {
			ContentResolver resolver = context.getContentResolver();
			Cursor cursor = resolver.query(fileUri, null, null, null, null);

			try {
				if (cursor.moveToFirst()) {
					int fieldIndex = cursor.getColumnIndexOrThrow("last_modified");
					modified = cursor.getLong(fieldIndex);
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return modified;
	}

	/**
	 * 空き容量の取得
	 *
	 * @param filePath
	 * @return
	 */
	public static long getAvailableSpace(String filePath) {
		File file = new File(filePath);
		// A missing path returns 0, the same value as a full volume.
		if (!file.exists()) {
			return 0;
		}

		long blockSize;
		long availableBlocks;
		try {
			// StatFs throws IllegalArgumentException for a path it cannot stat; that case also
			// returns 0.
			StatFs stat = new StatFs(file.getAbsolutePath());
			blockSize = stat.getBlockSize();
			availableBlocks = stat.getAvailableBlocks();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return 0;
		}
		// Both factors are long, so the product is computed in 64 bits, for example 4096-byte
		// blocks times 1000 free blocks gives 4,096,000 bytes.
		return (blockSize * availableBlocks);
	}

	/**
	 * Eleven lowercase extensions without the leading dot, covering spreadsheet, word-processor,
	 * presentation, PDF and plain-text formats.
	 */
	static String[] supportedExtensions = {
			"xlsx",
			"xls",
			"xlsm",
			"docx",
			"doc",
			"docm",
			"pptx",
			"ppt",
			"pptm",
			"pdf",
			"txt",
	};

	public static String getAppUserAgent(Context context) {
		// A fixed product prefix followed by getAppVersion, which becomes "0.0.0" when the package
		// lookup fails.
		return "FinalCode Reader/Android/" + ReaderUtils.getAppVersion(context);
	}

	/**
	 * ユーザーアドレスの取得
	 *
	 * @return
	 */
	public static String getUserAddress(Context context) {
		// address
		PrefStore prefStore = new PrefStore(context);
		// A missing FC_USER_ADDRESS entry becomes "" so callers never receive null.
		String userAddress = prefStore.getStore().getString("FC_USER_ADDRESS");
		return ((userAddress != null) ?  userAddress : "");
	}

	/**
	 * 無限　時間の取得
	 *
	 * @return
	 */
	public static String getDefaultValue() {
		return "0";
	}

	/**
	 * 作業ディレクトリリストの取得
	 *
	 * @param context
	 * @return
	 */
	public static ArrayList<String> getWorkDirList(Context context) {
		// An absent list file yields an empty list rather than null.
		ArrayList<String> workDirList = new ArrayList<>();

		// Every list-file method builds this same path, so all readers and writers must keep the
		// name and location in step.
		String workDirListFilePath = context.getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + "work_dir_list.dat";
		File file = new File(workDirListFilePath);
		if (!file.exists()) {
			return workDirList;
		}

		BufferedReader bufReader = null;
		try {
			bufReader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = bufReader.readLine()) != null) {
				// The native decode turns the stored line back into space-separated Base64 fields.
				// The source path is everything before the first space, and split > 0 skips lines
				// with no space or with a leading one. For example, a decoded "A B C D" gives
				// index 1, and field "A" is Base64-decoded.
				String decoded = FCNativeInterface.ARSBase64Decode(line);
				int split = decoded.indexOf(" ");
				if (split > 0) {
					workDirList.add(ReaderUtils.decodeBase64(decoded.substring(0, split)));
				}
			}
		} catch (IOException e) {

		} finally {
			try {
				bufReader.close();
			} catch (IOException e) {

			}
		}

		return workDirList;
	}

	/**
	 * 作業ディレクトリリストファイルから表示ファイル名を取得
	 *
	 * @param context
	 * @return
	 */
	public static String getWorkDirDisplayName(Context context, String sourcePath) {
		// Returns "" when the file is absent or no line matches sourcePath.
		String dispName = "";

		String workDirListFilePath = context.getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + "work_dir_list.dat";
		File file = new File(workDirListFilePath);
		if (!file.exists()) {
			return dispName;
		}

		BufferedReader bufReader = null;
		try {
			bufReader = new BufferedReader(new FileReader(file));
			String line;
			// Matching compares Base64 forms, so sourcePath must be encoded exactly as
			// saveWorkDirEntry encoded it.
			String encodeSrcPath = ReaderUtils.encodeBase64(sourcePath);
			while ((line = bufReader.readLine()) != null) {
				String decoded = FCNativeInterface.ARSBase64Decode(line);
				// The limit of 4 keeps the trailing fields intact, and length > 3 requires all
				// four fields; field 2 is the display name, and break keeps the first matching
				// line.
				String[] split = decoded.split(" ", 4);
				if (split.length > 3 && encodeSrcPath.equals(split[0])) {
					dispName = ReaderUtils.decodeBase64(split[2]);
					break;
				}
			}
		} catch (IOException e) {

		} finally {
			try {
				bufReader.close();
			} catch (IOException e) {

			}
		}

		return dispName;
	}

	/**
	 * 作業ディレクトリリストファイルから作業ファイルのパスを取得
	 *
	 * @param context
	 * @return
	 */
	public static String getWorkDirPath(Context context, String sourcePath) {
		// Returns "" when the file is absent or nothing matches.
		String workDirPath = "";

		String workDirListFilePath = context.getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + "work_dir_list.dat";
		File file = new File(workDirListFilePath);
		if (!file.exists()) {
			return workDirPath;
		}

		BufferedReader bufReader = null;
		try {
			bufReader = new BufferedReader(new FileReader(file));
			String line;
			String encodeSrcPath = ReaderUtils.encodeBase64(sourcePath);
			while ((line = bufReader.readLine()) != null) {
				String decoded = FCNativeInterface.ARSBase64Decode(line);
				// Only the first two fields are needed, so the limit is 3; with no break, the last
				// matching line in the file sets the result.
				String[] split = decoded.split(" ", 3);
				if (split.length > 1 && encodeSrcPath.equals(split[0])) {
					workDirPath = ReaderUtils.decodeBase64(split[1]);
				}
			}
		} catch (IOException e) {

		} finally {
			try {
				bufReader.close();
			} catch (IOException e) {

			}
		}

		return workDirPath;
	}

	/**
	 * 作業ディレクトリリストファイルから最終更新日時を取得
	 *
	 * @param context
	 * @return
	 */
	public static Long getWorkDirModifiedTime(Context context, String sourcePath) {
		// Returns 0L when the file is absent, no line matches or the stored field is not a decimal
		// number.
		Long modifiedTime = 0L;

		String workDirListFilePath = context.getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + "work_dir_list.dat";
		File file = new File(workDirListFilePath);
		if (!file.exists()) {
			return modifiedTime;
		}

		String modifiedTimeStr = "";
		BufferedReader bufReader = null;
		try {
			bufReader = new BufferedReader(new FileReader(file));
			String line;
			String encodeSrcPath = ReaderUtils.encodeBase64(sourcePath);
			while ((line = bufReader.readLine()) != null) {
				String decoded = FCNativeInterface.ARSBase64Decode(line);
				String[] split = decoded.split(" ", 4);
				// Field 3 holds the time that saveWorkDirEntry wrote with Long.toString, so it
				// parses back to the same value.
				if (split.length > 3 && encodeSrcPath.equals(split[0])) {
					modifiedTimeStr = ReaderUtils.decodeBase64(split[3]);
					break;
				}
			}
		} catch (IOException e) {

		} finally {
			try {
				bufReader.close();
			} catch (IOException e) {
				return modifiedTime;
			}
		}

		try {
			// An unmatched or non-numeric field makes Long.valueOf throw; the catch keeps the
			// default 0L.
			modifiedTime = Long.valueOf(modifiedTimeStr);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return modifiedTime;
	}

	/**
	 * バイト長の文字列化
	 * @param bytes
	 * @return
	 */
	private static String toHexString(byte[] bytes) {
		// Each byte is masked to 0..255 and values below 0x10 get a leading zero, so every byte
		// gives exactly two lowercase hex digits: 0x0a gives "0a" and 0xff gives "ff". A 16-byte
		// MD5 digest therefore becomes 32 characters.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			sb.append(((bytes[i] & 0xff) < 0x10) ? "0" +
					Integer.toHexString(bytes[i] & 0xff) :
					Integer.toHexString(bytes[i] & 0xff));
		}
		return sb.toString();
	}

	/**
	 * 端末のファイルか判定
	 * @param fileUri
	 * @return
	 */
	public static boolean isLocalFile(Uri fileUri) {
		String uri = fileUri.toString();
		return !uri.contains("://");
	}


	/**
	 * 閲覧禁止権限判定
	 *
	 * @param userAttr
	 * @return true:閲覧禁止, falase:閲覧可
	 */
	public static boolean isRestrictedAttribute(String userAttr) {
		// Integer.parseInt throws NumberFormatException on non-numeric input. Bits with values 8
		// and 16 mark restrictions, so "24" and "8" return true and "7" returns false.
		int iUserAttr = Integer.parseInt(userAttr);
        int authExpired = (iUserAttr & 0b1000); //利用期限
        int authApp = (iUserAttr & 0b10000); //アプリケーション
        return (authExpired != 0 || authApp != 0);
	}

	/**
	 * 手書きマーカー色の判定
	 *
	 * @return true:書き込み可, false:書き込み不可
	 */
	public static boolean isNotMarked(String hashedMarkerColor) {
		int markerColor = Integer.parseInt(hashedMarkerColor);
		// Only the lowest bit is tested: "2" returns true and "3" returns false; non-numeric input
		// throws.
		return (markerColor & 0b1) == 0;
	}

	/**
	 * PDFファイル判定
	 *
	 * @return true: Pdf file, false: Not Pdf file
	 */
	public static boolean isPdfName(final String aFileName)
	{
		// The empty check comes before charAt(0), which would throw on an empty string.
		if (aFileName.isEmpty()) return false;
		// 先頭が拡張子区切りでない場合は、拡張子区切りを付けて判定する
		String firstChar = aFileName.charAt(0) == '.' ? aFileName.substring(1, 1) : ".";
		// A name that starts with '.' gets no prefix, and any other name gets ".". So "pdf"
		// becomes ".pdf" and matches, "A.PDF" becomes ".a.pdf" after lowercasing and matches, and
		// "mypdf" becomes ".mypdf" and does not.
		String tail = firstChar + aFileName;
		String pdf = tail.toLowerCase();
		if (pdf.endsWith(".pdf")) return true;
		else return false;
	}

	/**
	 * Android端末がWifi接続状態であるなら
	 * true をかえす。
	 * それ以外はfalseをかえす。
	 * @param context
	 * @return
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, which reads as not on
		// Wi-Fi.
		NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
		if (info == null) {
			return false;
		}
		int networkType = info.getType();
		boolean result = false;
		// Only TYPE_WIFI counts; mobile and other transports give false.
		if (networkType == ConnectivityManager.TYPE_WIFI) {
			result = true;
		}
		return result;
	}

	/**
	 * ファイラーの起動
	 * @param activity
	 * @param type
	 * @param intentFlag
	 */
	public static void startFilePicker(Activity activity, int type, String intentFlag) {
    	// intentFlag is used as the Intent action string.
    	Intent intent = new Intent(intentFlag);
    	// Only request type 100 launches a picker; any other value builds the intent and returns
    	// without starting anything. The type also serves as the request code seen in
    	// onActivityResult.
    	if (type == 100) {
    		intent.addCategory(Intent.CATEGORY_OPENABLE);
    		intent.setType("*/*");
    		activity.startActivityForResult(intent, type);
    	}
	}

	/**
	 * はじめてのPDFの出力（アプリ起動時）
	 * @param activity
	 */
	public static void copyStartGuidePdf(Activity activity) {
    	// ガイドPDFの場所 (Assets)
		final String guidePath =
			String.format("contents/pdf/%s/", getLocaleCode()) +
			"FinalCode_Reader_StartGuide.pdf";

		// ガイドPDF出力場所
		final File dir = new File(getPdfDirectory(activity));
		// The asset is read from contents/pdf/jpn/ or contents/pdf/eng/, chosen by getLocaleCode;
		// missing parent directories of the output folder are created here.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// FileOutputStream truncates, so each call overwrites the previous copy at this fixed
		// name.
		File pdfFile = new File(dir, "FinalCode_Reader_StartGuide.pdf");

        InputStream in = null;
        FileOutputStream out = null;
        byte[] buffer = new byte[1024];
        int buff_len;

        try {
            in = activity.getAssets().open(guidePath);
            out = new FileOutputStream(pdfFile);
            // read returns -1 at the end of the stream; a zero-length read just repeats the loop.
            while((buff_len = in.read(buffer)) >= 0){
                out.write(buffer, 0, buff_len);
            }
        } catch (Exception excp) {
        	excp.printStackTrace();
        	// Any failure, including a missing asset, returns before registration, so the list
        	// gets an entry only after the copy finishes.
        	return;
        } finally {
        	try {
        		if (in != null) in.close();
        		if (out != null) out.close();
        	} catch (IOException excp) {
        		excp.printStackTrace();
        		return;
        	}
        }

        // 作業ディレクトリリストに登録
        saveWorkDirEntry(activity.getApplicationContext(),
			pdfFile.getAbsolutePath(),
			pdfFile.getAbsolutePath(),
			"FinalCode_Reader_StartGuide.pdf",
			pdfFile.lastModified()
		);
	}

	/**
	 * 作業ディレクトリリストに保存する
	 *
	 * @param context
	 * @param sourcePath
	 * @param workDirPath
	 * @param displayName
	 * @param modifiedTime
	 */
	public static void saveWorkDirEntry(Context context, String sourcePath, String workDirPath, String displayName, Long modifiedTime) {
		// The new entry goes first in the buffer, and the old lines that survive filtering follow
		// it, so a rewritten file starts with the latest entry.
		String workDirListFilePath = context.getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + "work_dir_list.dat";
		File file = new File(workDirListFilePath);
		StringBuilder encodedData = new StringBuilder(1024);

		// The field order fixes the indices the getters use: 0 source, 1 working path, 2 display
		// name, 3 time.
		String newData = ReaderUtils.encodeBase64(sourcePath) + " " +
						ReaderUtils.encodeBase64(workDirPath) + " " +
						ReaderUtils.encodeBase64(displayName) + " " +
						ReaderUtils.encodeBase64(modifiedTime.toString());
		encodedData.append(FCNativeInterface.ARSBase64Encode(newData));
		// BufferedReader.readLine treats "\r\n" as a single terminator, so the readers get lines
		// without it.
		encodedData.append("\r\n");

		if (file.exists()) {
			BufferedReader bufReader = null;
			try {
				bufReader = new BufferedReader(new FileReader(file));
				String existData;
				String encodeSrcPath = ReaderUtils.encodeBase64(sourcePath);
				while ((existData = bufReader.readLine()) != null) {
					String decoded = FCNativeInterface.ARSBase64Decode(existData);
					// An old line is dropped when the encoded source path occurs anywhere in its
					// decoded text, so the new entry replaces any earlier one for that path.
					int index = decoded.indexOf(encodeSrcPath);
					if (index >= 0) {
						continue;
					}
					encodedData.append(existData);
					encodedData.append("\r\n");
				}
			} catch (IOException e) {

			} finally {
				try {
					bufReader.close();
				} catch (IOException e) {

				}
			}
		}

		BufferedWriter bufWriter = null;
		try {
			// The whole file is read before this point and rewritten without append, so the
			// replaced line and all kept lines land in one write.
			bufWriter = new BufferedWriter(new FileWriter(file));
			bufWriter.write(encodedData.toString());
		} catch(Exception e) {

		} finally {
			try {
				bufWriter.close();
			} catch (IOException e) {

			}
		}
	}

	/**
	 * 引数：str 文字列
	 *       maxBytes 最大バイト数
	 */
	public static String truncateToUtf8Bytes(String str, int maxBytes) {
		Charset charset = Charset.forName("UTF-8");
		// A null input is returned as null.
		if (str == null) {
			return str;
		}
		// 文字列の現時点でのバイト数が最大バイト以下ならば、そのまま返す
		byte[] src = str.getBytes(charset);
		// A string that already fits is returned unchanged, with no decoding.
		if (src.length <= maxBytes) {
			return str;
		}
		// 指定バイト数に合わせ、UTF8文字列生成
		String strUtf8 = new String(src, 0, maxBytes, charset);
		// 文字の途中で分断された文字を削る
		int strLength = Integer.min(strUtf8.length(), str.length()) - 1;
		while (strLength >= 0 && strUtf8.charAt(strLength) != str.charAt(strLength)) {
			strLength--;
		}
		return strUtf8.substring(0, strLength + 1);
	}

	/**
	 * Uriファイル読み込み判定
	 *
	 * @param context
	 * @param uri
	 * @return
	 */
	public static boolean canReadUri(Context context, Uri uri) {
		// A local path is readable only if it exists, can be read and is not a directory.
		if (isLocalFile(uri)) {
			File file = new File(uri.toString());
			if (!file.exists() || !file.canRead() || file.isDirectory()) {
				return false;
			}
			return true;
		}

		ContentResolver resolver = context.getContentResolver();
		InputStream input = null;
		try {
			// Opening a stream is the whole test for remote URIs: no bytes are read, and the
			// stream is closed at once in finally.
			input = resolver.openInputStream(uri);
		} catch (SecurityException se) {
			se.printStackTrace();
			return false;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
				// nothing
			}
		}

		// A null stream from the resolver also counts as unreadable.
		if (null == input) {
			return false;
		}

		return true;
	}

	/**
	 * Base64デコード
	 *
	 * @param input
	 * @return
	 */
	public static String decodeBase64(String input) {
		String decoded = "";
		// Empty input returns "" without calling the decoder, and null input throws at isEmpty.
		// The bytes are read with the platform default charset, which is UTF-8 on Android.
		if (!input.isEmpty()) {
			decoded = new String(Base64.decode(input, Base64.DEFAULT));
		}

		return decoded;
	}

	/**
	 * Base64エンコード
	 *
	 * @param input
	 * @return
	 */
	public static String encodeBase64(String input) {
		String encoded = "";
		if (!input.isEmpty()) {
			// DEFAULT flags wrap output at 76 characters and end it with a newline, so stored
			// fields carry these line breaks. Comparisons with stored fields work only because
			// both sides come from this method.
			encoded = Base64.encodeToString(input.getBytes(), Base64.DEFAULT);
		}

		return encoded;
	}

	/**
	 * キャッシュへコピー
	 * @param context
	 * @param uri
	 * @return
	 */
	public static String copyUriToCache(Context context, Uri uri) {

    	// The cache name is the last path segment, so two URIs that end in the same name share one
    	// cache path, and the later copy overwrites the earlier.
    	String cacheName = ReaderUtils.getUriFileName(uri);
    	String destPath = context.getExternalCacheDir().getAbsolutePath() + File.separator + cacheName;
    	File dest = null;
    	// If the Uri already names the cache file, copying would read and write the same file, so
    	// its path is returned as is.
    	if (uri.toString().equals(destPath)) {
    		return uri.toString();
    	}

		BufferedInputStream bIns = null;
		BufferedOutputStream bOuts = null;
		try {
			// Closing bIns in finally also closes this wrapped stream.
			InputStream ins = context.getContentResolver().openInputStream(uri);
			bIns = new BufferedInputStream(ins);

			dest = new File(destPath);
			OutputStream ops = new FileOutputStream(dest);
			bOuts = new BufferedOutputStream(ops);

			byte[] buf = new byte[1024];
			int len;
			while((len = bIns.read(buf)) != -1) {
				bOuts.write(buf,0,len);
			}
		} catch(Exception e) {
			e.printStackTrace();
    		// Any failure returns ""; the finally block still closes whichever streams were
    		// opened.
    		return "";
		} finally {
			if ( bIns != null ) {
				try {
					bIns.close();
				} catch(IOException e) {
					// nothing
				}
			}
			if ( bOuts != null  ) {
				try {
					bOuts.close();
				} catch (IOException e) {
					// nothing
				}
			}
		}
		return destPath;
	}

	/**
	 * UUID生成
	 * @return
	 */
    public static String generateUuid() {
    	UUID uuid = UUID.randomUUID();
    	// A random UUID as 36 characters, hex in upper case with hyphens.
    	return uuid.toString().toUpperCase();
    }


	/**
	 * MD5ハッシュ
	 *
	 * @param input
	 * @return
	 */
	public static String md5Hex(String input) {
		// Null or empty input returns "" without hashing.
		if (null != input && input.length() != 0) {
			MessageDigest digest = null;
			try {
				digest = MessageDigest.getInstance("MD5");
				// getBytes uses the platform default charset, and toHexString gives a 32-character
				// lowercase result.
				digest.update(input.getBytes());
	            return toHexString(digest.digest());
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
        }
        return "";
	}

	/**
	 * 作業ディレクトリリストから削除する
	 *
	 * @param context
	 * @param sourcePath
	 */
	public static void removeWorkDirEntry(Context context, String sourcePath) {
		String workDirListFilePath = context.getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + "work_dir_list.dat";
		File file = new File(workDirListFilePath);
		// Without a list file there is nothing to remove, so no file is created.
		if (!file.exists()) {
			return;
		}

		StringBuilder encodedData = new StringBuilder(1024);
		BufferedReader bufReader = null;
		try {
			bufReader = new BufferedReader(new FileReader(file));
			String data;
			String encodeSrcPath = ReaderUtils.encodeBase64(sourcePath);
			while ((data = bufReader.readLine()) != null) {
				String eData = FCNativeInterface.ARSBase64Decode(data);
				// Uses the same rule as saveWorkDirEntry: a line is dropped if the encoded path
				// appears anywhere in its decoded text. Kept lines are copied in their stored
				// form, with no re-encoding.
				int index = eData.indexOf(encodeSrcPath);
				if (index >= 0) {
					continue;
				}
				encodedData.append(data);
				encodedData.append("\r\n");
			}
		} catch (IOException e) {

		} finally {
			try {
				bufReader.close();
			} catch (IOException e) {

			}
		}

		BufferedWriter bufWriter = null;
		try {
			// The whole file is rewritten; if every line matched, an empty file is left in place.
			bufWriter = new BufferedWriter(new FileWriter(file));
			bufWriter.write(encodedData.toString());
		} catch(Exception e) {

		} finally {
			try {
				bufWriter.close();
			} catch (IOException e) {

			}
		}
	}

	/**
	 * 引数(string-id)からアラートの表示
	 * @param activity
	 * @param resource
	 */
	public static void showAlertFromResource(Activity activity, int resource) {
		showAlert(activity,
			activity.getString(resource)
		);
	}

	/**
	 * 引数(string-id)からアラートの表示
	 * @param activity
	 * @param resource
	 * @param message
	 */
	public static void showFormattedAlert(Activity activity, int resource, String message) {
		// The resource string acts as a format pattern with one slot. For example, a pattern
		// "Cannot open %s" with "a.pdf" shows "Cannot open a.pdf".
		showAlert(activity,
			String.format(
				activity.getString(resource),
			    message
			)
		);
	}

	/**
	 * アラート表示
	 * @param activity
	 * @param message
	 */
	public static void showAlert(Activity activity, String message) {

		// Null or empty text is replaced so the dialog always has a body.
		if (message == null || message.equals("")) {
			message = "unknown";
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// A null listener makes OK simply dismiss the dialog.
		builder.setPositiveButton("OK", null);

		// The two-character marker is a yen sign followed by 't'. Text before it becomes the title
		// and text after it the body: "Error¥tMissing" gives title "Error" and message "Missing".
		int ind = message.indexOf("¥t");
		if (ind > -1) {
			// 0-ind : title
			// ind+2- : message
			builder.setTitle(message.substring(0, ind));
			message = message.substring(ind+2);
		}
		builder.setMessage(message);
		// show() creates a window, so this must run on the UI thread.
		builder.show();
	}

	public static void showToast(Activity activity, String message) {
		Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * ＨＴＭＬ特殊文字のエスケープ
	 * @param str
	 * @return
	 */
	public static String escapeHtml(String str){
		// Ampersands are replaced first so the entities added by later steps are not escaped
		// again: "<a&b>" becomes "&lt;a&amp;b&gt;". Null and "" are returned as given.
		return (str == null || str.equals("") ) ? str :
			str.replaceAll("&", "&amp;")
			.replaceAll("<", "&lt;")
			.replaceAll(">", "&gt;")
			.replaceAll("\"", "&quot;")
			.replaceAll("'", "&#39;");
    }

	/**
	 * アプリバージョン名取得
	 * @param context
	 * @return
	 */
	public static String getAppVersion(Context context) {
		PackageInfo packageInfo;
		// "0.0.0" remains when the package lookup throws NameNotFoundException.
		String version = "0.0.0";
		try {
			packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_ACTIVITIES);
			version = packageInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {

		}

		return version;
	}

	/**
	 * コマンド実行先URLの作成
	 * @param baseUrl
	 * @param originUrl
	 * @return
	 */
	public static String buildCommandPath(String baseUrl, String originUrl) {
		String path = baseUrl;
		// A non-empty originUrl replaces baseUrl entirely. "host/api" and "host/api/" both end up
		// as "host/api/command".
		if (!originUrl.isEmpty()) {
			// originUrlが指定されているならそちらを優先
			path = originUrl;
		}

		if (!path.endsWith("/")) {
			path += "/";
		}
		path = path + "command";
		return path;
	}

	/**
	 * 外部ファイルディレクトリのパスを取得
	 */
	public static String getExternalFilesPath(Context context) {
		// The path has no trailing separator, unlike getExternalFilesDirPath.
		return context.getExternalFilesDir(null).getAbsolutePath();
	}

	/**
	 * 外部ファイルディレクトリのパス（末尾に区切り付き）を取得
	 * @return
	 */
	public static final String getExternalFilesDirPath(Activity activity) {
		return activity.getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + File.separator;
	}

	/**
	 * 拡張子とサフィックスのMD5からキャッシュファイルパスを生成
	 */
	public static final String getCachedFilePath(Activity activity, String fileName, String suffix, boolean exCache) {
		File file = new File(fileName);
		// A missing source file gives "" rather than a path.
		if (!file.exists()) {
			return "";
		}

		String orgFileName = file.getName();
		// The text after the last dot is taken as the extension. With no dot, lastIndexOf gives -1
		// and the +1 selects the whole name, so "README" yields "README".
		String extension = orgFileName.substring(orgFileName.lastIndexOf(".")+1);

		String filePath = exCache
			? activity.getApplicationContext().getExternalCacheDir().getAbsolutePath() + File.separator
			: getExternalFilesDirPath(activity);
		// The file name is the MD5 of extension plus suffix, so every source with the same
		// extension and suffix maps to one path, for example md5Hex("pdf_thumb").
		return filePath + md5Hex(extension + suffix);
	}

	/**
	 * 内部ファイルデコード用
	 * @param filePath
	 * @return 成功:変換後のファイルパス  失敗:""
	 */
	public static String decodeEmbeddedFile(Activity activity, String filePath){
		Charset charset = Charset.forName("UTF-8");
		StringBuilder builder = new StringBuilder();
		// The output goes to the external cache as the source file name plus ".conv", and every
		// failure path below returns "".
		String encodedFilePath = activity.getExternalCacheDir().getAbsolutePath() + File.separator + getFileName(filePath) + ".conv";

		File file = new File(encodedFilePath);
		RandomAccessFile inFile  = null;
	    FileOutputStream outFile  = null;
	    try {
			inFile = new RandomAccessFile(new File(filePath), "r");
			outFile = new FileOutputStream(encodedFilePath);

			// Chunks are 10200 bytes; the first loop clears builder after each chunk, so it holds
			// at most one chunk.
			byte[] buf = new byte[10200];
			int readSize;

			long bgnPos = 0;
			do {
				if ((readSize = inFile.read(buf)) == -1) break;
				builder.append(new String(buf, 0, readSize, charset));
				int bin = builder.indexOf("<!--__B__-->");
				if (bin != -1) {
					// Seeks to the byte just past "<!--__B__--><!--" (16 bytes), where the first
					// payload begins. For example, a marker at character 100 of a chunk starting
					// at 0 gives a seek to 116.
					inFile.seek(bgnPos + (builder.substring(0, bin).getBytes(charset).length + "<!--__B__--><!--".getBytes(charset).length));
					builder.setLength(0);
					break;
				}
				else {
					long pos = inFile.getFilePointer();
					// Reaching the end of the file with no start marker deletes any output file
					// and fails.
					if (pos == inFile.length()) {
						if (file.exists()) file.delete();
						return "";
					}
					// The next chunk starts 16 bytes before the current pointer, so a 12-byte
					// marker cut by a chunk boundary appears whole in the next read. For example,
					// after reading bytes 0..10200, the next read starts at 10184.
					bgnPos = pos - "<!--__B__--><!--".getBytes(charset).length;
					inFile.seek(bgnPos);
					builder.setLength(0);
				}
			} while (true);

			do {
				// End of file before the end marker: the embedded data is cut short.
				if ((readSize = inFile.read(buf)) == -1) {
					if (file.exists()) file.delete();
					return "";
				}
				// builder is cleared only after a separator is handled, so a segment longer than
				// one chunk builds up over several reads.
				builder.append(new String(buf, 0, readSize, charset));

				// The payload is a series of Base64 segments separated by "--><!--" and ended by
				// "--><!--__E__-->"; the text before the first separator is decoded and appended.
				int bin = builder.indexOf("--><!--");
				if (bin != -1) {
					outFile.write(Base64.decode(builder.substring(0, bin), Base64.DEFAULT));
					int ein = builder.indexOf("--><!--__E__-->");
					if (ein != -1) {
						// When the end marker is already in the buffer, the text between the first
						// separator and the end marker is decoded as the last piece. When they are
						// the same position, the segment just written was the last.
						if (bin < ein) {
							outFile.write(Base64.decode(builder.substring(bin + "--><!--".length(), ein), Base64.DEFAULT));
						}
						break;
					}
					else {
						long pos = inFile.getFilePointer();
						// A file that ends with no end marker loses its partial output and the
						// method fails.
						if (pos == inFile.length()) {
							if (file.exists()) file.delete();
							return "";
						}
						// Seeks to just past the first separator, so each pass consumes exactly
						// one segment. For example, a read that began at 10200 with the separator
						// at character 5000 of the buffer seeks to 10200 + 5000 + 7 = 15207.
						inFile.seek(pos - (builder.toString().getBytes(charset).length - bin) + "--><!--".getBytes(charset).length);
						builder.setLength(0);
					}
				}

			} while (true);
	    } catch (FileNotFoundException e) {
			e.printStackTrace();
			return "";
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	    finally {
	        try {
	            if (outFile != null) outFile.close();
				if (inFile != null) inFile.close();
			} catch (IOException e) {
			}
		}
		return encodedFilePath;
	}

	/**
	 * UriからファイルのURL部分取得
	 * @param fileUri
	 * @return
	 */
	public static String getUriFileName(Uri fileUri) {
    	// The last segment can itself contain separators, for example in document IDs, so only the
    	// text after its last separator is kept: "docs/a.pdf" gives "a.pdf", and a segment with
    	// none is returned whole.
    	String uriPath = fileUri.getLastPathSegment();
    	int pos = uriPath.lastIndexOf(File.separator) + 1;
    	return uriPath.substring(pos);
	}

	/**
	 * パスの最後部分ファイル名の取得
	 * @param path
	 * @return
	 */
	public static String getFileName(String path) {
		String fileName = "";
		// Unlike getUriFileName, a path with no separator yields "": "a.pdf" gives "" and
		// "/x/a.pdf" gives "a.pdf".
		int pos = path.lastIndexOf(File.separator);
		if (pos != -1) {
			fileName = path.substring(pos + 1);
		}
		return fileName;
	}

	/**
	 * ファイルサイズの取得
	 * @param filePath
	 * @return
	 */
	public static long getFileLength(String filePath){
		File file = new File(filePath);
		// A missing file or an open error leaves the length at 0.
		if (!file.exists()) {
			return 0;
		}

		long length = 0;

		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
			length = inputStream.available();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (inputStream != null) inputStream.close();
			} catch (IOException e) {
			}
		}
		return length;
	}

	/**
	 * ローカルアドレス取得
	 * @return
	 */
	public static String getLocalIpAddress() {
		try {
			String iPv4address = "";
			String iPv6address = "";
			// Every interface and address is visited, skipping loopback and link-local ones. A
			// later address overwrites an earlier one of the same family, so the last IPv4 found
			// wins.
			for (Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces(); ifaces.hasMoreElements();) {
				NetworkInterface iface = ifaces.nextElement();
				for (Enumeration<InetAddress> addr = iface.getInetAddresses(); addr.hasMoreElements();) {
					InetAddress ia = addr.nextElement();
					if (ia.isLoopbackAddress() || ia.isLinkLocalAddress()) {
						continue;
					}
					if (ia instanceof Inet4Address) {
						iPv4address = ia.getHostAddress();
					}
					else if (ia instanceof Inet6Address) {
						iPv6address = ia.getHostAddress();
					}
				}
			}
			// IPv4 is preferred, IPv6 is used only when no IPv4 was seen, and "" means neither was
			// found.
			return (iPv4address != "") ? iPv4address : (iPv6address != "" ? iPv6address : "");
		} catch (SocketException e) {
			return "";
		}
	}

	/**
	 * ローカル日時書式に変換
	 *
	 * @param inputStr
	 * @param context
	 * @return
	 */
	public static String formatDateTime(String inputStr, Context context) {
		// Empty input is returned unchanged, and unparsable input returns "".
		if (inputStr.isEmpty()) {
			return inputStr;
		}

		SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // The input must look like yyyy/MM/dd HH:mm:ss and is read as UTC.
        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date formattedDate = new Date();
		try {
			formattedDate = inputFormat.parse(inputStr);
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}

		SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateFormat(context);
		// The output uses the device's locale date pattern plus 24-hour time in the device time
		// zone. For example, on a device set to UTC+9, 03:00:00 UTC prints as 12:00:00.
		SimpleDateFormat dtf = new SimpleDateFormat(sdf.toPattern() + " HH:mm:ss");
		dtf.setTimeZone(TimeZone.getDefault());

		return dtf.format(formattedDate);
	}

	/*
	 * ガイドのロケールコードの取得
	 */
	public static String getLocaleCode() {
		// Only an exact ja_JP default matches; plain "ja" or ja with another region falls back to
		// "eng". The result selects the guide asset folder in copyStartGuidePdf.
		if (Locale.getDefault().equals(Locale.JAPAN)) {
			return "jpn";
		}
		return "eng";
	}

	/**
	 * 現在日時の取得
	 * @param context
	 * @return
	 */
	public static String getCurrentDateTime(Context context){
		// Uses the device's current zone with the same yyyy/MM/dd field order that formatDateTime
		// expects as input.
		CharSequence charSequence = DateFormat.format("yyyy/MM/dd kk:mm:ss", Calendar.getInstance());
		return charSequence.toString();
	}

	public static class ProgressDialog extends Dialog {
	    public ProgressDialog(Context context) {
	        super(context, R.style.fc_progress_dialog_theme);
	        setContentView(R.layout.fc_progress_dialog);
	        // Both outside touches and the back key are ignored, so the caller alone must dismiss
	        // the dialog.
	        setCanceledOnTouchOutside(false);
	        setCancelable(false);
	    }

	}

	/**
	 * OS情報を取得する
	 *
	 * @return
	 */
	public static String getOsInfo() {
		// Combines the Android release string with the build's product name.
		String osInfo = String.format("Android OS %s %s", Build.VERSION.RELEASE, Build.PRODUCT);
		return osInfo;
	}

	/**
	 * 右端にスラッシュを付加させる
	 * @param path
	 * @return
	 */
	public static String ensureTrailingSlash(String path) {
		// A literal "/" is used rather than File.separator: "a/b" becomes "a/b/", and "a/b/" is
		// returned unchanged.
		if (!path.endsWith("/")) {
			path += "/";
		}
		return path;
	}

}
