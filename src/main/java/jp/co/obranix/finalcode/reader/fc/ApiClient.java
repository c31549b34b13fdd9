/*
 * Sends commands to a document server and turns its replies into localized result messages. Each
 * public method checks its input, builds an ampersand-joined, URL-encoded command string with
 * appendCommonParams and appendParam, and sends it through postForm, or through uploadFile for
 * conversion; both wrap it with FCNativeInterface.ARSBase64Encode as the ARS_Data field with
 * Protocol 5. Replies go through parseResponse into responseParams, whose Result: and _Status:
 * entries each method maps to "" for success or an R.string message. The instance keeps state
 * between calls: requestStartSession must store sessionToken before the document commands,
 * queryOpen sets openReason, cryptoToken and documentInfo for notifyOpen, prePdfConversion and
 * getDocumentInfo, and several outcomes are reported through flags that stay true once set.
 */
package jp.co.obranix.finalcode.reader.fc;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import jp.co.obranix.finalcode.reader.R;

import app.reader.util.ReaderUtils;
import pref.PrefStore;

public class ApiClient {
	/**
	 * Used for every R.string lookup, for the user agent and version strings, and to build the
	 * PrefStore, so it must be non-null for the whole life of the instance.
	 */
	private Context context = null;
	
	// プロトコルを含む基本URL
	private String baseUrl;

	/**
	 * Passed with baseUrl to ReaderUtils.buildCommandPath on every request; only isOriginChanged
	 * writes it, and nothing resets it to "" afterwards.
	 */
	private String originUrl = ""; // オリジンが替わっている場合、ここにセットされる
	
	/**
	 * Read by pdfConversion, getFileBasicInfo, prePdfConversion and queryOpen, which refuse to run
	 * while it is empty, so requestStartSession has to succeed first.
	 */
	private String sessionToken = ""; // "requestStartSession"が返却する、トークン

	/**
	 * Replaced by a new map on every parseResponse call; keys keep their trailing colon, so look
	 * them up as "Result:", not "Result". A request that fails before parseResponse runs leaves
	 * the previous map in place.
	 */
	private Map<String, String> responseParams; // サーバから返却されたパラメータ
	
	/**
	 * Replaced wholesale by getFileBasicInfo and by queryOpen, which use different key sets
	 * (ORIGNAME versus ORIG_NAME); prePdfConversion only adds BROWSERVIEW_URL to whichever map is
	 * present.
	 */
	private Map<String, String> documentInfo; // ドキュメント情報

	/**
	 * Written by pdfConversion, prePdfConversion and queryOpen and reused as-is by notifyOpen, so
	 * notifyOpen sends the token from the most recent of those calls.
	 */
	private String cryptoToken = ""; // リクエスト送信時に利用する "cryptoToken"

	/**
	 * Only queryOpen writes this field; getFileBasicInfo declares a local variable of the same
	 * name and leaves this one alone.
	 */
	private String openReason = ""; // サーバから返却された「開く理由」を保持する
	
	
	/**
	 * Holds both the device-wide store (DEVICE_ID, FC_USER_ADDRESS, IS_IGNORE_CHECK_CERT) and
	 * per-server user prefs keyed by baseUrl.
	 */
	private PrefStore settings; // アプリの設定値
	
	/**
	 * Set true by getFileBasicInfo or queryOpen when the reply carries ToDelete:1; those methods
	 * then return "" without document data, so callers must check isToDelete after a success.
	 */
	private boolean toDelete = false;
	/**
	 * Set true only by queryOpen when a policy-type DenyReason arrives without PolicyNG; like the
	 * other flags here it is never set back to false.
	 */
	private boolean policyDenied = false;
	private boolean passwordRequired = false; // PDFコンバート時に、復号用パスワードを求められた時にtrueにする
	/**
	 * Set true when registerUser gets USER_DEVICE_DELETE, in which case registerUser returns "" as
	 * if it had succeeded.
	 */
	private boolean deviceDeleted = false;
	
	
    // コンストラクタ
    // 引数:
    //       baseUrl ... プロトコルを含む基本URL
	public ApiClient(Context context, String baseUrl) {
		// Kept for the lifetime of the client; see the context field for what depends on it.
		this.context = context;
		// Must include the scheme: isOriginChanged parses it with Uri, and settings.getUserPrefs
		// uses it as the key for the stored keys and IDs.
		this.baseUrl = baseUrl;
		// Built once here so every command shares the same store for DEVICE_ID, FC_USER_ADDRESS
		// and the certificate-check setting.
		settings = new PrefStore(context); // アプリの設定値
	}
	
	// POSTデータ用URIビルダー
	// 引数:
	//       str ... アペンド先URL
	//       key ... パラメータ名
	//       value ... 値
	private void appendParam(StringBuilder str, String key, String value) {
		// Every ordinary value is percent-encoded as UTF-8, so spaces, '&' and '=' in user data
		// cannot break the key=value&key=value layout.
		appendParamWithEncoding(str, key, value, true);
	}

	// POSTデータ用URIビルダー
	// 引数:
	//       str ... アペンド先URL
	//       key ... パラメータ名
	//       value ... 値
	//       flag ... true: URLエンコードする  false: URLエンコードしない
    private void appendParamWithEncoding(StringBuilder str, String key, String value, boolean flag) {
		// The separator is added only when the builder already holds text, so the first parameter
		// gets no leading '&': "Command=X" then "Command=X&DeviceID=...".
		if (str.length() > 0) {
			str.append("&");
		}
		try {
			str.append(key);
			str.append("=");
			// With flag false the value is appended raw; prePdfConversion uses this for FileSize,
			// whose String.valueOf(long) text needs no escaping.
			if (flag == true) {
				// URLEncoder turns a space into '+', so "a b" is sent as "a+b".
				str.append(URLEncoder.encode(value, "utf-8"));
			} else {
				str.append(value);
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported on the Java platform, so this branch is only reached in
			// theory; the key and '=' are already written when it is.
			e.printStackTrace();
		}
	}

	// POSTする際の共通パラメータをセットする
	private void appendCommonParams(StringBuilder str, String command) {
		// Every command string starts with these five parameters in this order, and the
		// method-specific parameters follow them.
		appendParam(str, "Command", command);
		// DEVICE_ID is read from the device-wide store at call time, so it must be saved there
		// before any command is built.
		appendParam(str, "DeviceID", settings.getStore().getString("DEVICE_ID"));
		appendParam(str, "Locale", ReaderUtils.getLocaleCode());
		appendParam(str, "IsReader", "true");
		// Sent with the same fixed value by every command the class builds.
		appendParam(str, "AuthType", "1:");
	}
	
    // 証明書無視するためのクラスをセットするユーティリティ関数
	private static SSLSocketFactory createTrustAllSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
		// 自己証明書を有効化扱いにするクラス
		TrustManager[] trustCerts = new TrustManager[] { new X509TrustManager() {
			// Returns an empty array, so this manager names no accepted issuers; the acceptance
			// itself happens in checkServerTrusted.
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return new java.security.cert.X509Certificate[] {
	
				};
			}
	
			// An empty body means client certificates are accepted without any check.
			public void checkClientTrusted(X509Certificate[] certs, String authtype) {
			}
	
			// Returns without throwing for any chain, so every server certificate is accepted;
			// SSLContext.init below installs this as the only trust manager.
			public void checkServerTrusted(X509Certificate[] certs, String authtype) {
			}
		} };
	
		// SSLコンテキストを作る
		SSLContext sslContext = SSLContext.getInstance("TLS");
	
		// SSLFactory作成
		sslContext.init(null, trustCerts, new SecureRandom());
	
		// SSLFactoryを返す
		return sslContext.getSocketFactory();
	}
    
	// ファイルのアップロード、及びダウンロード
	// 　・指定URLへHTTP-POST (multipart/form-data)
	// 　・送信するデータは、以下の通り
	// 　　・ARS_Data：命令文
	// 　　・Protocol
	// 　　・FCLData：アップロードするファイル
	// 　・応答が200の場合、第3引数に指定されたファイル保存先にダウンロードしたファイルを格納
	// 　・レスポンスヘッダ "X-FC-Response" を解析する
	// 引数：
	// data : 命令文
	// srcPath : アップロード元のパス
	// fileName : ダウンロード保存先のファイルパス
	// 返値:
	//       エラーメッセージ（空の場合は成功）
	private String uploadFile(String data, String srcPath, String fileName ) {
		// The target depends on originUrl, so a call to isOriginChanged before this point
		// redirects the upload.
		String commandUrl = ReaderUtils.buildCommandPath(baseUrl, originUrl);  // コマンド実行先URLを作る
		// A fresh random UUID is hashed for each upload, so the multipart boundary differs per
		// request and is a hex string that cannot clash with the form headers.
		String boundary = ReaderUtils.md5Hex(UUID.randomUUID().toString());
		// Declared outside the try so the finally block can close whichever of these were opened
		// before a failure.
		HttpURLConnection conn = null;
		BufferedInputStream in = null;
		FileInputStream fis = null;
		BufferedOutputStream fos = null;
		DataOutputStream dos = null;
		try {
			// (1)HTTPコネクションのオープン
			conn = openConnection(commandUrl);

			// (2)HTTPコネクション初期化
			conn.setRequestMethod("POST");
            // A value of 0 means no connect or read timeout, so a slow conversion can block this
            // thread indefinitely; postForm uses 10 seconds instead.
            conn.setConnectTimeout(0);
            conn.setReadTimeout(0);
            conn.setRequestProperty("User-Agent", ReaderUtils.getAppUserAgent(context));
            conn.addRequestProperty( "Cache-Control", "no-cache" );
            conn.setRequestProperty("Connection", "Keep-Alive");
            // The boundary here must match the "--" + boundary lines written below, or the server
            // cannot split the parts.
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Called before getOutputStream, and every request property must be set before this
            // point.
            conn.connect();

			// (3)マルチパートstreamによるパラメータ付与
        	File file = new File(srcPath);
        	// The command text goes into the ARS_Data part encoded the same way postForm encodes
        	// it.
        	String encodeData = FCNativeInterface.ARSBase64Encode(data);
        	dos = new DataOutputStream(conn.getOutputStream());
        	String lineEnd = "\r\n";
        	// Each part starts with "--boundary" and CRLF, then its headers, a blank line and the
        	// value; the field order is ARS_Data, Protocol, FCLData.
        	dos.writeBytes("--" + boundary + lineEnd);
        	dos.writeBytes("Content-Disposition: form-data; name=\"ARS_Data\"" + lineEnd + lineEnd + encodeData + lineEnd);
        	dos.writeBytes("--" + boundary + lineEnd);
        	dos.writeBytes("Content-Disposition: form-data; name=\"Protocol\"" + lineEnd + lineEnd + "5" + lineEnd);
        	dos.writeBytes("--" + boundary + lineEnd);
            // Only the file's base name is sent, URL-encoded, so non-ASCII names become %XX
            // sequences in the filename attribute.
            dos.writeBytes("Content-Disposition: form-data; name=\"FCLData\"; filename=\"" + URLEncoder.encode(file.getName(), "utf-8") + "\"" + lineEnd);
            dos.writeBytes("Content-Type: application/octet-stream" + lineEnd);
            dos.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
            dos.writeBytes(lineEnd);
            
            // データセット
        	fis = new FileInputStream(srcPath);
            
            // The chunk size is the bytes available, capped at 10 KiB; an empty file gives a
            // zero-length buffer, the first read returns 0 and no file bytes are written.
            int bufferSize = Math.min(fis.available(), 1024 * 10);
            // The array is allocated once; the shrinking bufferSize below only limits how much of
            // it each read fills.
            byte[] buffer = new byte[bufferSize];
            
            int readSize;
            // The loop stops when a read returns 0 or less. Example, 25,000-byte file: 10,240,
            // 10,240, then 4,520 bytes are sent, after which available() is 0 and the loop exits.
            while ((readSize = fis.read(buffer, 0, bufferSize)) > 0) {
                dos.write(buffer, 0, readSize);
                // Recomputed after each chunk so the last read asks only for the remaining bytes,
                // never more than the original array length.
                bufferSize = Math.min(fis.available(), 1024 * 10);
            }
            // CRLF ends the file part before the final boundary line.
            dos.writeBytes( lineEnd );
            dos.writeBytes( "--" + boundary + lineEnd);
            
            // Closing the stream finishes the request body; getResponseCode below then waits for
            // the server's reply.
            dos.close();
            
    		// (4)実行
        	if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
        		in = new BufferedInputStream(conn.getInputStream());
        		// The download overwrites any existing file at fileName (append is false) and is
        		// written only when the status is 200.
        		fos = new BufferedOutputStream(new FileOutputStream(fileName, false), 1024 * 10);
        		
	    		// Download copy buffer, fixed at 10 KiB.
	    		byte[] proctBuff = new byte[1024 * 10];
	    		
	    		int readBytes = 0;
	    		// Copies until end of stream (-1), unlike the upload loop, which stops on 0.
	    		while ((readBytes = in.read(proctBuff)) != -1) // ストリームからの読み込み処理
	    		{
	    			fos.write(proctBuff, 0, readBytes);
	    		}
	    		// Closed here on success; the finally block closes them again, which has no
	    		// further effect on already-closed streams.
	    		in.close();
	    		fos.close();
            }
        	// Disconnects whatever the status code was; the outcome is then read from the header
        	// below, not from the body.
        	conn.disconnect();
        	// The result of the upload is carried in the X-FC-Response header and is decoded with
        	// the same parser as postForm's body, so responseParams ends up with the same keys.
        	String message = parseResponse(conn.getHeaderField("X-FC-Response"));
			return message;

		} catch (SSLPeerUnverifiedException e) {// SSLエラー
			// Each exception type maps to its own message: peer not verified gives NET_005 with
			// the URL, a bad URL NET_003, a timeout NET_006, an unknown host or other I/O error
			// NET_001, anything else NET_007.
			String message = context.getString(R.string.IDMSG_NET_005, commandUrl);
			e.printStackTrace();
			return message;
		} catch (IllegalArgumentException e) {// URLパースエラー
			String message = context.getString(R.string.IDMSG_NET_003);
			e.printStackTrace();
			return message;
		} catch (UnsupportedEncodingException e) {
			// Returns "", which callers read as success, although parseResponse did not run for
			// this request.
			e.printStackTrace();
			return "";
		} catch (SocketTimeoutException e) {
			String message = context.getString(R.string.IDMSG_NET_006);
			e.printStackTrace();
			return message;
		} catch (UnknownHostException e) {
			String message = context.getString(R.string.IDMSG_NET_001);
			e.printStackTrace();
			return message;
		} catch (IOException e) {
			String message = context.getString(R.string.IDMSG_NET_001);
			e.printStackTrace();
			return message;
		} catch (Exception e) {
			String message = context.getString(R.string.IDMSG_NET_007);
			e.printStackTrace();
			return message;
		} finally {
            // Cleanup runs on both the success and error paths, and close failures are ignored so
            // the result already chosen is still returned.
            try {
				if (conn != null) {
					conn.disconnect();
				}
				if (fis != null) {
					fis.close();
				}
				if (dos != null) {
					dos.close();
				}
				if (in != null) {
					in.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
			}
		}
    }
    
	// POST form送信
	// 　・指定URLへHTTP-POST
	// 　・送信するデータは、以下の通り
	// 　　・ARS_Data：命令文
	// 　　・Protocol
	// 　・応答本文を解析し、結果をresponseParamsに格納する
	// 引数：
	// data:　　　　　命令文の属性部分
	// 返り値 : エラーメッセージ（空の場合は成功）
	private String postForm(String data) {
		// Same target resolution as uploadFile, so both honour a changed origin.
		String commandUrl = ReaderUtils.buildCommandPath(baseUrl, originUrl);  // コマンド実行先URLを作る
		HttpURLConnection conn = null;

		// パラメータの組み立て
		String params;
		// Uri.Builder percent-encodes each value; getEncodedQuery yields
		// "ARS_Data=<encoded>&Protocol=5" with no leading '?'.
		Uri.Builder builder = new Uri.Builder();
		// The whole command string, including its own '&' and '=', becomes one value, so it is
		// encoded once by appendParam and again here.
		builder.appendQueryParameter("ARS_Data", FCNativeInterface.ARSBase64Encode(data));
		builder.appendQueryParameter("Protocol", "5");
		params = builder.build().getEncodedQuery();
	
		// 通信クライアント起動
		BufferedWriter out = null;
		BufferedReader in = null;
		try {
			conn = openConnection(commandUrl);// URLを解析し、conn(HttpURLConnection or HttpsURLConnection)を設定する
			conn.setRequestMethod("POST");
			// Ten seconds for the connection and ten seconds per read; when either runs out, a
			// SocketTimeoutException gives NET_006.
			conn.setConnectTimeout(1000*10);
			conn.setReadTimeout(1000*10);
			conn.setRequestProperty("User-Agent", ReaderUtils.getAppUserAgent(context));
			conn.addRequestProperty( "Cache-Control", "no-cache" );
			// Output must be enabled before connect() so the form body can be written.
			conn.setDoOutput(true);
			conn.connect(); 
			
	        // The query is plain ASCII after percent-encoding, so the UTF-8 writer only moves
	        // bytes through.
	        out = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "utf-8"));
			out.write(params);
			out.flush();
			out.close();

			// Any status other than 200 returns NET_002 with the numeric code, such as 500,
			// without parsing a body, so responseParams keeps its previous contents.
			int sc = conn.getResponseCode();
			if (sc != HttpURLConnection.HTTP_OK) {
				String message = context.getString(R.string.IDMSG_NET_002, sc);
				return message;
			}

			in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));

			// readLine drops line breaks, so a body spread over several lines is joined into one
			// string before decoding.
			StringBuffer input = new StringBuffer();
			String line = null;
			while ((line = in.readLine()) != null) {
				input.append(line);
			}

			in.close();
			conn.disconnect();

			// An empty return means the reply decoded and its key:value lines are now in
			// responseParams; callers still check for an empty map and for Result:.
			String message = parseResponse(input.toString());
			return message;
		} catch (SSLPeerUnverifiedException e) {// SSLエラー
			String message = context.getString(R.string.IDMSG_NET_005, commandUrl);
			e.printStackTrace();
			return message;
		} catch (IllegalArgumentException e) {// URLパースエラー
			String message = context.getString(R.string.IDMSG_NET_003);
			e.printStackTrace();
			return message;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		} catch (SocketTimeoutException e) {
			String message = context.getString(R.string.IDMSG_NET_006);
			e.printStackTrace();
			return message;
		} catch (UnknownHostException e) {
			String message = context.getString(R.string.IDMSG_NET_001);
			e.printStackTrace();
			return message;
		} catch (IOException e) {
			String message = context.getString(R.string.IDMSG_NET_001);
			e.printStackTrace();
			return message;
		} catch (Exception e) {
			String message = context.getString(R.string.IDMSG_NET_007);
			e.printStackTrace();
			return message;
		} finally {
			try {
				if (conn != null)
					conn.disconnect();
				if (out != null)
					out.close();
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
	}
    
    
	// HTTP/HTTPS接続の設定を行う
	// urlString ... "http://"又は"https://"を含むURL
	// 備考：httpsの場合、設定「IS_IGNORE_CHECK_CERT」が"1"であれば証明書とホスト名のチェックを行わない
	private HttpURLConnection openConnection(String urlString) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		// Returns an unconnected connection; callers set the method, timeouts and headers before
		// connect().
		HttpURLConnection conn;

		// A malformed URL throws MalformedURLException, an IOException, which the callers report
		// as NET_001.
		URL url = new URL(urlString);
		// The scheme check is case-sensitive, so only a lowercase "https" gets the certificate
		// settings below.
		if ("https".equals(url.getProtocol())) {
			// Safe to cast because the https scheme yields an HttpsURLConnection.
			HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
			conn = c;

			// Any stored value other than "1" keeps the platform's default certificate and host
			// name checks.
			if (settings.getStore().getString("IS_IGNORE_CHECK_CERT").equals("1")) {
				// 証明書のチェックを無視する
				HostnameVerifier hv = new HostnameVerifier() {
					// Returns true for every host name, so any name the server presents is
					// accepted.
					public boolean verify(String urlHostName, SSLSession session) {
						return true;
					}
				};

				// Installs the accept-all trust manager for this connection only; other
				// connections keep the default factory.
				c.setSSLSocketFactory(createTrustAllSocketFactory());
				c.setHostnameVerifier(hv);
			}
		} else {
			// Plain http gets no TLS settings.
			conn = (HttpURLConnection) url.openConnection();
		}
		return conn;
	}


	// サーバからの返却コマンドハッシュを取得する
	// message ... 受信データに対するデコード前のもの
	// 備考： messageのデコード結果は、メンバ変数responseParamsにセットする。
	// 　　　　デコード結果が空の場合は、responseParamsは空のままとなる
	private String parseResponse(String message) {
		// The map is replaced before decoding, so a failed decode leaves it empty and never mixes
		// data from the previous reply.
		responseParams = new HashMap<String, String>();

		// FCNativeInterface.ARSBase64Decode undoes the encoding of the server reply; an empty
		// result is treated as an unreadable reply.
		String response = FCNativeInterface.ARSBase64Decode(message);

		// Returns NET_004 with "unknown" and leaves responseParams empty.
		if (response.isEmpty()) {
			String str = context.getString(R.string.IDMSG_NET_004, "unknown");
			return str;
		}

		// 1行ずつ "キー:値" を解析する（キーは ":" を含む）
		StringReader inputStr = null;
		BufferedReader reader = null;
		try{
			inputStr = new StringReader(response);
			reader = new BufferedReader(inputStr);
			String line;
			while((line = reader.readLine()) != null) {
				// Only the first colon splits a line, so later colons stay in the value:
				// "Token:a:b" gives key "Token:" and value "a:b".
				int pos = line.indexOf(":");
				// Lines with no colon, or with the colon first (pos 0, empty key), are skipped.
				if (pos > 0) {					
					// The key keeps its colon (pos + 1), which is why every lookup in this class
					// ends with ':'.
					String key = line.substring(0, pos + 1);
					String value = line.substring(pos + 1, line.length());
					// A repeated key keeps only its last value, since HashMap.put replaces the
					// earlier one.
					responseParams.put(key, value);
				}
			}
			// Closed here and again in finally; closing a StringReader twice has no effect.
			inputStr.close();
			reader.close();
		} catch (IOException e) {
			// A read error returns NET_007, and the map keeps the lines parsed before the failure.
			String str = context.getString(R.string.IDMSG_NET_007);
			return str;
		} finally {
			try {
				if (inputStr != null) {
					inputStr.close();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				String str = context.getString(R.string.IDMSG_NET_007);
				return str;
			}
		}

		// Success: responseParams may still be empty if no line held a colon, which callers check
		// separately.
		return "";
	}


	// デバイスの削除
	// (コマンドパラメータ "DeleteDevice")
	// 　・指定URLへHTTP-POST
	// 　・送信するパラメータは、以下の通り
	// 　　・Command  :DeleteDevice
	// 　　・DeviceID :
	// 　　・Locale   : 
	// 　　・Address  :
	// 　　・DeleteTarget: 削除対象（カンマ区切り）
	// 　・戻り値：Statusに対するダイアログメッセージ（空の場合は成功を意味する）
	public String deleteDevice(String address, String[] deleteTargets) {
		
		// An empty address returns NET_004 before any request is sent.
		if (address.length() == 0){
			// ユーザIDが指定されていない
			String message = context.getString(R.string.IDMSG_NET_004, "unknown");
			return message;
		}
		// Only the first target is checked for emptiness; later elements are joined as they are.
		if ( (deleteTargets == null) || (deleteTargets.length < 1) || (deleteTargets[0].isEmpty() == true)){
			// 削除対象ターゲットが指定されていない
			String message = context.getString(R.string.IDMSG_REGISTER_010);
			return message;
		}

		// POST FORMの組み立て
		StringBuilder params = new StringBuilder();
		// The command parameters are added first, then Address, then DeleteTarget.
		appendCommonParams(params, "DeleteDevice");
		appendParam(params, "Address", address);
		// Targets are comma-joined: {"a","b","c"} becomes "a,b,c", and appendParam then encodes
		// each comma as %2C.
		StringBuffer deviceTargetString = new StringBuffer();
		for (int i = 0; i < deleteTargets.length; i++){
			if (i > 0){ deviceTargetString.append(",");}
			deviceTargetString.append(deleteTargets[i]);
		}
		// The whole joined list goes in as one DeleteTarget value.
		appendParam(params, "DeleteTarget", deviceTargetString.toString());
		// A non-empty result here is a transport or decode error and is passed through unchanged.
		String resultMessage = postForm(params.toString());
		if (resultMessage.isEmpty() == false){
			return resultMessage;
		}
		// An empty map after a successful decode means the reply held no key:value lines.
		if (responseParams.isEmpty() == true) {
			String message = context.getString(R.string.IDMSG_NET_007);
			return message;
		}
		
		// 返却値チェック
		String resultCode = responseParams.get("Result:");
		// Both keys must be present: Result: chooses the branch and _Status: fills the fallback
		// message.
		String resultStatus = responseParams.get("_Status:");
		// A missing Result: or _Status: returns NET_004 with "unknown".
		if( (resultCode == null) || (resultStatus == null) ) {
			String message = context.getString(R.string.IDMSG_NET_004, "unknown");
			return message;
		}
		// The result code is compared as an exact, case-sensitive string.
		switch (resultCode) {
			// Only OK returns "", the value callers treat as success.
			case "OK":
				return "";
			// NG, USER_NOT_FOUND and INVALID_COMMAND all give AUTH_ERROR_001.
			case "NG": {
				String errMessage = context.getString(R.string.IDMSG_AUTH_ERROR_001);
				return errMessage;
			}
			case "USER_NOT_FOUND":
			case "INVALID_COMMAND": {
				String str = context.getString(R.string.IDMSG_AUTH_ERROR_001);
				return str;
			}
			// Any other code shows NET_004 with the server's _Status: text.
			default: {
				String msg = context.getString(R.string.IDMSG_NET_004, resultStatus);
				return msg;
			}
		}
	}

    // 登録デバイス情報の取得
    // (コマンドパラメータ "GetDevice")
    // 　・指定URLへHTTP-POST
    // 　・送信するパラメータは、以下の通り
    // 　　・Command  :GetDevice
    // 　　・DeviceID :
    // 　　・Locale   : 
    // 　　・Address  :
    // 　・戻り値：Statusに対するダイアログメッセージ（空の場合は成功を意味する）
    public String getDevice(String address) {
 		
 		// Same guard as deleteDevice: an empty address sends nothing.
 		if (address.length() == 0){
 			// ユーザIDが指定されていない
 			String message = context.getString(R.string.IDMSG_NET_004, "unknown");
 			return message;
		}

		// POST FORMの組み立て
		StringBuilder params = new StringBuilder();
		// The command parameters are added first, then Address.
		appendCommonParams(params, "GetDevice");
		// Only the address is sent; the fields of the reply stay in responseParams for
		// getResponseParam.
		appendParam(params, "Address", address);
		// Transport and decode errors come back as a non-empty message and are returned unchanged.
		String resultMessage = postForm(params.toString());
		if (resultMessage.isEmpty() == false){
			return resultMessage;
		}
		// Same empty-map check as the other commands, giving NET_007.
		if (responseParams.isEmpty() == true) {
			String message = context.getString(R.string.IDMSG_NET_007);
			return message;
		}
		
		// 返却値チェック
		String resultCode = responseParams.get("Result:");
		// Both Result: and _Status: are required, as in deleteDevice.
		String resultStatus = responseParams.get("_Status:");
		if( (resultCode == null) || (resultStatus == null) ) {
			String message = context.getString(R.string.IDMSG_NET_004, "unknown");
			return message;
		}
		// Same mapping as deleteDevice, except that INVALID_COMMAND falls to the default message.
		switch (resultCode) {
			case "OK":
				return "";
			case "NG": {
				String errMessage = context.getString(R.string.IDMSG_AUTH_ERROR_001);
				return errMessage;
			}
			case "USER_NOT_FOUND": {
				String str = context.getString(R.string.IDMSG_AUTH_ERROR_001);
				return str;
			}
			default: {
				String msg = context.getString(R.string.IDMSG_NET_004, resultStatus);
				return msg;
			}
		}
    }


	// ユーザの登録
	// 　・指定URLへHTTP-POST
	// 　・送信するパラメータは、以下の通り
	// 　　・Command  :RegisterUser
	// 　　・DeviceID :
	// 　　・Locale   : 
	// 　　・IsReader : 
	// 　　・Platform :
	// 　　・Address  :
	// 　　・ClientVersion :
	// 　　・CryptoToken :
	// 　　・PublicKey :
	// 　　・WHITERABBIT :
	// 　・成功した場合、返却されたユーザ情報と生成した鍵を設定に保存する
	// 戻り値：エラーメッセージ（空の場合は成功を意味する）
	public String registerUser(String address, String agentToken, boolean isReRegister){
		
		// 返却値定数
		final int  RESULT_INVALID_TOKEN		 			= -1;
		// These negative constants are only labels for the second switch; -99 below marks any
		// unlisted code and lands in the default branch.
		final int  RESULT_USER_DEVICE_DELETE 		 	= -2;
		final int  RESULT_NOT_LICENSED 		 			= -3;
		final int  RESULT_NOT_REGISTERED_DEVICE_INFO	= -4;
		final int  RESULT_NG 		 					= -5;
		final int  RESULT_OK 		 					= -6;
		final int  RESULT_REGISTER_DEVICE_OVER 			= -7;
		
		
		//== アドレスの事前検査 ==--
		if (address.length() == 0) {
			// An empty address returns NET_004 before any key is created.
			String message = context.getString(R.string.IDMSG_NET_004, "unknown");
			return message;
		}
		//== エージェントトークンの事前検査 ==--
		if ( (agentToken.length() == 0) || (Pattern.compile("[\\s]").matcher(agentToken).find()) ){
			// The token is rejected if it is empty or contains any whitespace character, so "ab c"
			// or one with a trailing newline fails here.
			String message = context.getString(R.string.IDMSG_REGISTER_006);
			return message;
		}
       
		
		//== Token生成 ==--
		// ・PublicKey
		// ・PrivateKey
		// ・CryptoToken
		final String[] tokens = FCNativeInterface.createCryptToken64(agentToken);
		// The array layout is fixed: index 0 public key, 1 private key, 2 crypto token; a null in
		// any slot stops registration before the request.
		String publicKey  = tokens[0];
		String privateKey = tokens[1];
		String cryptToken = tokens[2];
		if ( (publicKey == null) || (privateKey == null) || (cryptToken == null) ){
			String message = context.getString(R.string.IDMSG_NET_004, "unknown");
			return message;
		}
		
  	
        //== 認証コマンドの実行 ==--
        StringBuilder params = new StringBuilder();
		// Besides the common fields, the server receives device, address, version, the token and
		// the new public key; the private key is never sent.
		appendCommonParams(params, "RegisterUser");
		appendParam(params, "Platform", ReaderUtils.getOsInfo()); // 登録デバイスのプラットフォーム情報
		appendParam(params, "Address", address); // ログインユーザ(メールアドレス)
		appendParam(params, "ClientVersion", ReaderUtils.getAppVersion(context)); // クライアントバージョン
		appendParam(params, "CryptoToken", cryptToken);
		appendParam(params, "PublicKey", publicKey);
		// The value comes from ReaderUtils.getDefaultValue and is sent without any change.
		appendParam(params, "WHITERABBIT", ReaderUtils.getDefaultValue());
       
		// The key pair made above is saved only if this request returns OK.
		String resultMessage = postForm(params.toString()); // 戻り値：エラーメッセージ、空の場合は成功
		if (resultMessage.isEmpty() == false){
			return resultMessage;
		}
		// Same empty-map check as the other commands, giving NET_007.
		if (responseParams.isEmpty() == true) {
			String message = context.getString(R.string.IDMSG_NET_007);
			return message;
		}
       
		//== 返却値チェック ==--
		String resultCode = responseParams.get("Result:");
		// Both Result: and _Status: must be present before the code is mapped.
		String resultStatus = responseParams.get("_Status:");
		if( (resultCode == null) || (resultStatus == null) ) {
			String message = context.getString(R.string.IDMSG_NET_004, "unknown");
			return message;
		}
		// Any string not listed becomes -99 and lands in the default branch of the second switch.
		int iResultCode;
		switch (resultCode) {
		case "OK":
			iResultCode = RESULT_OK;
			break;
		case "NG":
			iResultCode = RESULT_NG;
			break;
		case "INVALID_TOKEN":
			iResultCode = RESULT_INVALID_TOKEN;
			break;
		case "USER_DEVICE_DELETE":
			iResultCode     = RESULT_USER_DEVICE_DELETE;
			break;
		case "NOT_LICENSED":
			iResultCode     = RESULT_NOT_LICENSED;
			break;
		case "NOT_REGISTERED_DEVICE_INFO":
			iResultCode     = RESULT_NOT_REGISTERED_DEVICE_INFO;
			break;
		case "REGISTER_DEVICE_OVER":
			iResultCode = RESULT_REGISTER_DEVICE_OVER;
			break;
		default:
			iResultCode = -99;
			break;
		}
        
		//== 戻り値チェック ==--
		switch (iResultCode) {
		// Success requires UID: and Privilege:; if either is missing the method returns NET_004
		// and saves nothing.
		case RESULT_OK: {
			// Privilege: is stored without any check of its contents.
			String privilege = responseParams.get("Privilege:"); // サーバから来た特権情報をそのまま保存
			String userID = responseParams.get("UID:"); // サーバからのユーザID
			if ( (userID == null) || (privilege == null) ){
				String message = context.getString(R.string.IDMSG_NET_004, "unknown");
				return message;
			}
			// CID: decides how many further fields are required.
			String corpID = responseParams.get("CID:"); // サーバからの法人ID
			String license    = "";
			String serialNumber = "";
			String maxRecipients = "";
			String serverkey = "";
			// A missing CID: or one equal to "-1" is stored as "-1" with the licence, serial,
			// recipients and server key fields left empty.
			if ( (corpID == null) || String.valueOf(-1).equals(corpID) ){
				corpID = String.valueOf(-1); // -1
				serverkey = "";
			}else {      
				// Any other CID needs Licensee:, Serial:, MaxRecipients: and ServerKey:, and one
				// missing value aborts the whole save.
				license    = responseParams.get("Licensee:");
				serialNumber = responseParams.get("Serial:");
				maxRecipients = responseParams.get("MaxRecipients:");
				serverkey = responseParams.get("ServerKey:");
				if ( (license == null) || (serialNumber == null) || (maxRecipients == null) || (serverkey == null) ){
					String message = context.getString(R.string.IDMSG_NET_004, "unknown");
					return message;
				}           
			}
           
			// The address goes into the device-wide store before reset(), so the order of these
			// two steps decides which writes reset() sees.
			settings.getStore().putString("FC_USER_ADDRESS", address); // ログインユーザ(メールアドレス)
			// A first registration (isReRegister false) calls settings.reset(); re-registering
			// skips it.
			if( isReRegister == false ) {
				settings.reset();
			}
           
			// The user values are stored per server, keyed by baseUrl, so each server keeps its
			// own keys and IDs.
			PrefStore.PrefUser editor = settings.getUserPrefs(baseUrl);
			editor.put("PRIVILEGE", privilege); // 特権情報
			editor.put("FC_UID", userID); // ユーザID
			editor.put("FC_PUBLICKEY", publicKey); // 認証公開鍵
			editor.put("FC_PRIVATEKEY", privateKey); // 認証秘密鍵
			editor.put("FC_CID", corpID); // 法人ID
			editor.put("LICENSE", license);
			editor.put("SERIALID", serialNumber);
			editor.put("FC_MAX_RECIPIENTS", maxRecipients); // 送信先最大人数
			editor.put("FC_SERVERKEY", serverkey);

       
			return "";
		}
		// INVALID_TOKEN and NG both give REGISTER_007.
		case RESULT_INVALID_TOKEN: {
			String msg = context.getString(R.string.IDMSG_REGISTER_007);
			return msg;
		}
		case RESULT_USER_DEVICE_DELETE: {
			// サーバ側でデバイスが削除されている
			deviceDeleted = true;
			return "";
		}
		case RESULT_NOT_LICENSED: {
			String message = context.getString(R.string.IDMSG_REGISTER_008);
			return message;
		}
		case RESULT_NOT_REGISTERED_DEVICE_INFO: {
			String message = context.getString(R.string.IDMSG_REGISTER_011);
			return message;
		}
		// Same message as INVALID_TOKEN.
		case RESULT_NG: {
			String message = context.getString(R.string.IDMSG_REGISTER_007);
			return message;
		}
		case RESULT_REGISTER_DEVICE_OVER: {
			String message = context.getString(R.string.IDMSG_REGISTER_009);
			return message;
		}
		// Any code not listed, mapped to -99, gives NET_004 with "unknown".
		default: {
			String message = context.getString(R.string.IDMSG_NET_004, "unknown");
			return message;
		}
		}
	}

	// 招待承認
	// 　・指定URLへHTTP-POST
	// 　・送信するパラメータは、以下の通り
	// 　　"Command",     		"ApproveInvitee"
	// 　　・"Address",        	ログインユーザ
	// 　　・"GUID",        	GUID
	// 　　・"Recipients",     	ログインユーザ
	// 　　・"Message",        	招待承認メッセージ内容
	// 戻り値：ダイアログ表示用メッセージ
	public String approveInvitee(String message, String guid){
		
		// 返却値定数
		final int  RESULT_NG 			= -1;
		// Local labels only, with -99 for unknown codes, as in registerUser.
		final int  RESULT_OK 			= -2;
		final int  RESULT_NOT_FOUND		= -3;
		final int  RESULT_NOT_REGISTERED		= -4;
		final int  RESULT_NOT_SENDMAIL			= -5;
		final int  RESULT_DELETED				= -6;
  
		// メッセージの最大文字数チェック
		int maxLength = 200;
		// At most 200 characters: a 200-character message passes and 201 returns APPROVE_002 with
		// the limit filled in.
		if( message.length() > maxLength ) {
			String ret = context.getString(R.string.IDMSG_APPROVE_002, String.valueOf(maxLength));
			return ret;
		}
		
		// 対象のguidを確認
		if ( guid.isEmpty() ){
			// An empty GUID sends nothing and returns NET_004 with "unknown".
			String str = context.getString(R.string.IDMSG_NET_004, "unknown");
			return str;
		}
		
		
		// POST FORMの組み立て
		StringBuilder params = new StringBuilder();
		// The command parameters are added first, then Address, GUID, Recipients and Message.
		appendCommonParams(params, "ApproveInvitee");
		// Both Address and Recipients come from the stored FC_USER_ADDRESS, so registerUser must
		// have saved it first.
		appendParam(params, "Address", settings.getStore().getString("FC_USER_ADDRESS"));
		appendParam(params, "GUID", guid);
		appendParam(params, "Recipients", settings.getStore().getString("FC_USER_ADDRESS"));
		appendParam(params, "Message", message);
		// Transport and decode errors come back as a non-empty message and are returned unchanged.
		String resultMessage = postForm(params.toString());
		if (resultMessage.isEmpty() == false){
			return resultMessage;
		}
		if (responseParams.isEmpty() == true) {
			String resultMsg = context.getString(R.string.IDMSG_NET_007);
			return resultMsg;
		}
		
		// 返却値チェック
		String resultCode = responseParams.get("Result:");
		String resultStatus = responseParams.get("_Status:");
		if( (resultCode == null) || (resultStatus == null) ) {
			String resultMsg = context.getString(R.string.IDMSG_NET_004, "unknown");
			return resultMsg;
		}
		int iResultCode;
		switch (resultCode) {
		case "OK":
			iResultCode = RESULT_OK;
			break;
		case "NG":
			iResultCode = RESULT_NG;
			break;
		case "NOT_FOUND":
			iResultCode     = RESULT_NOT_FOUND;
			break;
		case "NOT_REGISTERED":
			iResultCode     = RESULT_NOT_REGISTERED;
			break;
		case "NOT_SENDMAIL":
			iResultCode     = RESULT_NOT_SENDMAIL;
			break;
		case "DELETED":
			iResultCode     = RESULT_DELETED;
			break;
		default:
			iResultCode = -99;
			break;
		}
        
		//== 戻り値チェック ==--
		switch (iResultCode) {
		// Unlike the other commands, success also returns a non-empty message (APPROVE_003), so
		// callers cannot use "" to detect success here.
		case RESULT_OK: {
			String msg = context.getString(R.string.IDMSG_APPROVE_003);
			return msg;
		}
		case RESULT_NOT_FOUND: {
			String resultMsg = context.getString(R.string.IDMSG_EXEC_007);
			return resultMsg;
		}
		// NOT_REGISTERED, DELETED, NOT_SENDMAIL and NG all give EXEC_008.
		case RESULT_NOT_REGISTERED: 
		case RESULT_DELETED: 
		case RESULT_NOT_SENDMAIL: {
			String resultMsg = context.getString(R.string.IDMSG_EXEC_008);
			return resultMsg;
		}
		case RESULT_NG: {
			String resultMsg = context.getString(R.string.IDMSG_EXEC_008);
			return resultMsg;
		}
		// Any unlisted code shows NET_004 with the server's _Status: text.
		default: {
			String str = context.getString(R.string.IDMSG_NET_004, resultStatus);
			return str;
		}
		}
	}


    // PDFコンバート
    // （ファイルをアップロードし、変換後のファイルをダウンロードする）
    // 　・指定URLへHTTP-POST
    // 　・送信するパラメータは、以下の通り
    // 　　"Command",     	"PdfConversion"
    // 　　"Address",        ログインユーザ
    // 　　"CryptoToken",    認証トークン
    // 　　"DocumentPassword", 変換対象のファイルのパスワード
    // 　　"Extension", ファイルの拡張子（指定された場合のみ）
    // 　　"BodyType", フォーマットタイプ（拡張子が指定された場合のみ）
    // 戻り値：エラーメッセージ（空の場合は成功を意味する）
    public  String  pdfConversion( String fromPath, String toPath, String password, String bodyType ){
        
		// 認証トークンの取得
		PrefStore.PrefUser psu = settings.getUserPrefs(baseUrl);
		// The token is derived from the session token and the stored private key for this baseUrl,
		// and it overwrites the cryptoToken field that notifyOpen later sends.
		cryptoToken = FCNativeInterface.getCryptToken64(sessionToken, psu.get("FC_PRIVATEKEY"));
		// The native call runs even when sessionToken is empty; the check comes after it and
		// rejects an empty session, either path, or a null token.
		if( (sessionToken.isEmpty()==true) || (fromPath.isEmpty()==true) || (toPath.isEmpty()==true) || (cryptoToken == null) ){
			String errMessage = context.getString(R.string.IDMSG_NET_004, "unknown");
			return errMessage;
		}
       
		// トークンが空の場合は、空白を送信する
		if( cryptoToken.isEmpty() == true){
			// An empty derived token is sent as a single space, and that space also counts as
			// non-empty for notifyOpen's check.
			cryptoToken = " ";
		}
		// POST FORMの組み立て
		StringBuilder params = new StringBuilder();
		// The command parameters are added first, then Address, CryptoToken and DocumentPassword.
		appendCommonParams(params, "PdfConversion");
		appendParam(params, "Address", settings.getStore().getString("FC_USER_ADDRESS")); // ログインユーザ
		appendParam(params, "CryptoToken", cryptoToken); // 認証トークン
		appendParam(params, "DocumentPassword", password); // ファイルパスワード
		// Extension and BodyType are sent only when bodyType is non-empty, and BodyType is always
		// "8".
		if( bodyType.isEmpty() == false ) {
			String bodyTypeInt = String.valueOf(8);
			appendParam(params, "Extension", bodyType); // 変換元のファイルタイプ
			appendParam(params, "BodyType", bodyTypeInt); // 変換後フォーマット
		}
		// Sends fromPath as the FCLData part; the converted file lands at toPath only on HTTP 200,
		// and the result comes from the X-FC-Response header.
		String resultMessage = uploadFile(params.toString(), fromPath, toPath);
		if (resultMessage.isEmpty() == false){
			return resultMessage;
		}
       
        // An empty map after the upload gives NET_007.
        if( responseParams.isEmpty() == true) {
            String errMessage = context.getString(R.string.IDMSG_NET_007);
            return errMessage;
        }

        // 返却値定数
        final int RESULT_SOCKET_READ_FAILED		  = -1;
        // Local labels only; any unlisted code becomes -99 and falls to the default message.
        final int RESULT_SOCKET_WRITE_FAILED	  = -2;
        final int RESULT_SOCKET_CREATE_FAILED	  = -3;
        final int RESULT_SOCKET_CONNECT_FAILED	  = -4;
        final int RESULT_INVALID_FILE_SIZE		  = -5;
        final int RESULT_INVALID_TOKEN			  = -6;
        final int RESULT_FCL_DECRYPT_FAILED		  = -7;
        final int RESULT_NOT_FOUND			      = -8;
        final int RESULT_PASSWORD_REQUIRED		  = -9;
        final int RESULT_EMPTY_FILE_SIZE		  = -10;
        final int RESULT_UNSUPPORTED_FILE_TYPE	  = -11;
        final int RESULT_PDF_CONVERT_FAILED		  = -12;
        final int RESULT_PDF_CONVERT_TIMEOUT	  = -13;
        final int RESULT_PDF_ENCRYPT_FAILED       = -14;
        final int RESULT_USER_NOT_FOUND           = -15;
        final int RESULT_DEVICE_NOT_FOUND         = -16;
        final int RESULT_OK                       = -17;
        final int RESULT_INVALID_DOCUMENT_PASSWORD= -18;

        // 返却値チェック
        String resultCode = responseParams.get("Result:");
        // Both Result: and _Status: are required before mapping.
        String resultStatus = responseParams.get("_Status:");
        if( (resultCode == null) || (resultStatus == null) ) {
            String retMessage= context.getString(R.string.IDMSG_NET_004, "unknown");
            return retMessage;
        }
        int iResultCode;
        // The cases are mapped in no set order; any string not listed becomes -99.
        switch (resultCode) {
        case "SOCKET_CREATE_FAILED":
        	iResultCode = RESULT_SOCKET_CREATE_FAILED;
        	break;
        case "PDF_ENCRYPT_FAILED":
        	iResultCode = RESULT_PDF_ENCRYPT_FAILED;
        	break;
        case "FCL_DECRYPT_FAILED":
        	iResultCode = RESULT_FCL_DECRYPT_FAILED;
        	break;
        case "INVALID_TOKEN":
        	iResultCode = RESULT_INVALID_TOKEN;
        	break;
        case "INVALID_FILE_SIZE":
        	iResultCode = RESULT_INVALID_FILE_SIZE;
        	break;
        case "SOCKET_READ_FAILED":
        	iResultCode = RESULT_SOCKET_READ_FAILED;
        	break;
        case "PASSWORD_REQUIRED":
        	iResultCode = RESULT_PASSWORD_REQUIRED;
        	break;
        case "EMPTY_FILE_SIZE":
        	iResultCode = RESULT_EMPTY_FILE_SIZE;
        	break;
        case "USER_NOT_FOUND":
        	iResultCode = RESULT_USER_NOT_FOUND;
        	break;
        case "OK":
        	iResultCode = RESULT_OK;
        	break;
        case "DEVICE_NOT_FOUND":
        	iResultCode = RESULT_DEVICE_NOT_FOUND;
        	break;
        case "SOCKET_WRITE_FAILED":
        	iResultCode = RESULT_SOCKET_WRITE_FAILED;
        	break;
        case "PDF_CONVERT_TIMEOUT":
        	iResultCode = RESULT_PDF_CONVERT_TIMEOUT;
        	break;
        case "NOT_FOUND":
        	iResultCode = RESULT_NOT_FOUND;
        	break;
        case "INVALID_DOCUMENT_PASSWORD":
        	iResultCode = RESULT_INVALID_DOCUMENT_PASSWORD;
        	break;
        case "SOCKET_CONNECT_FAILED":
        	iResultCode = RESULT_SOCKET_CONNECT_FAILED;
        	break;
        case "UNSUPPORTED_FILE_TYPE":
        	iResultCode = RESULT_UNSUPPORTED_FILE_TYPE;
        	break;
        case "PDF_CONVERT_FAILED":
        	iResultCode = RESULT_PDF_CONVERT_FAILED;
        	break;
        default:
        	iResultCode = -99;
        	break;
        }
    	         
        // 返却値による判断
        switch (iResultCode) {
        // Only OK returns "".
        case RESULT_OK: {
        	return ""; // 成功
        }              
        case RESULT_NOT_FOUND: {
        	String retMessage= context.getString(R.string.IDMSG_EXEC_007);
        	return retMessage;
        }
        case RESULT_INVALID_FILE_SIZE: {
			String retMessage = context.getString(R.string.IDMSG_EXEC_047);
			return retMessage;  
        }

		case RESULT_UNSUPPORTED_FILE_TYPE: {
			String retMessage = context.getString(R.string.IDMSG_EXEC_046);
			return retMessage;
		}

		case RESULT_EMPTY_FILE_SIZE: {
			String retMessage = context.getString(R.string.IDMSG_EXEC_048);
			return retMessage;
		}

		case RESULT_PDF_CONVERT_TIMEOUT: {
			String retMessage = context.getString(R.string.IDMSG_EXEC_049);
			return retMessage;
		}

		// The only branch that sets passwordRequired, which then stays true for later calls on
		// this instance.
		case RESULT_PASSWORD_REQUIRED: {
			// This flag lets callers tell a missing password apart from a wrong one, since both
			// return EXEC_050.
			passwordRequired = true;
			String retMessage = context.getString(R.string.IDMSG_EXEC_050);
			return retMessage;
		}

		// A wrong password returns the same EXEC_050 message but leaves passwordRequired
		// unchanged.
		case RESULT_INVALID_DOCUMENT_PASSWORD: {
			String retMessage = context.getString(R.string.IDMSG_EXEC_050);
			return retMessage;
		}

		// Token, device and user failures all give EXEC_008.
		case RESULT_INVALID_TOKEN: 
        case RESULT_DEVICE_NOT_FOUND: 
        case RESULT_USER_NOT_FOUND: {
        	String retMessage= context.getString(R.string.IDMSG_EXEC_008);
        	return retMessage;
        }

        // Socket, encrypt, decrypt and conversion failures all collapse to NET_007, so the
        // specific code is only in responseParams.
        case RESULT_SOCKET_READ_FAILED:
        case RESULT_SOCKET_WRITE_FAILED:
        case RESULT_SOCKET_CREATE_FAILED:
        case RESULT_SOCKET_CONNECT_FAILED: {
        	String retMessage= context.getString(R.string.IDMSG_NET_007);
        	return retMessage;
        }

        case RESULT_FCL_DECRYPT_FAILED:
        case RESULT_PDF_ENCRYPT_FAILED: {
        	String retMessage= context.getString(R.string.IDMSG_NET_007);
        	return retMessage;
        }

        case RESULT_PDF_CONVERT_FAILED: 
        {
        	String retMessage= context.getString(R.string.IDMSG_NET_007);
        	return retMessage;
        }

        // それ以外全ての場合
        default: {
        	// Any unlisted code shows NET_004 with the server's _Status: text.
        	String retMessage= context.getString(R.string.IDMSG_NET_004, resultStatus);
        	return retMessage;
        }
        
        }	// Switch
        
    }
 
    // ファイル基本情報取得
    //　・指定URLへHTTP-POST
    // 　・送信するパラメータは、以下の通り
    // 　　"Command",     	"GetFileBasicInfo"
    // 　　"Address",        ログインユーザ
    // 　　"GUID",    対象ドキュメントのGUID
    // 　　"CryptoToken",   認証トークン
    // 　・成功した場合、ドキュメント情報をdocumentInfoに格納する
    // 戻り値：エラーメッセージ（空の場合は成功を意味する）
    public String getFileBasicInfo(String guid){
		
		// 認証トークンの取得
		PrefStore.PrefUser psu = settings.getUserPrefs(baseUrl);
		// The token goes into a local variable here, so unlike queryOpen this call leaves the
		// cryptoToken field for notifyOpen unchanged.
		String token = FCNativeInterface.getCryptToken64(sessionToken, psu.get("FC_PRIVATEKEY"));
		// An empty session, an empty GUID or a null token returns NET_004; an empty token is sent
		// as it is, with no space put in its place.
		if( (sessionToken.isEmpty()==true) || (guid.isEmpty()==true) || (token == null) ){
			String message = context.getString(R.string.IDMSG_NET_004, "unknown");
			return message;
		}

		// POST FORMの組み立て
		StringBuilder str = new StringBuilder();
		// The command parameters are added first, then Address, GUID and CryptoToken.
		appendCommonParams(str, "GetFileBasicInfo");
		appendParam(str, "Address", settings.getStore().getString("FC_USER_ADDRESS")); // ログインユーザ
		appendParam(str, "GUID", guid); // 処理対象のGUID
		// The local token is sent here and not stored anywhere.
		appendParam(str, "CryptoToken", token); // 認証トークン
		// Transport and decode errors come back as a non-empty message and are returned unchanged.
		String resultMessage = postForm(str.toString());
		if (resultMessage.isEmpty() == false){
			return resultMessage;
		}
		// An empty map after a successful decode gives NET_007.
		if (responseParams.isEmpty() == true) {
			String message = context.getString(R.string.IDMSG_NET_007);
			return message;
		}
		
		// 返却値定数
		final int RESULT_USER_DEVICE_DELETE  = -1;
		// Local labels only; gaps in the numbering have no effect, and -99 marks unlisted codes.
		final int RESULT_REGISTER_DEVICE_OVER= -3;
		final int RESULT_NOT_REGISTERED_DEVICE_INFO= -4;
		final int RESULT_INVALID_TOKEN  	 = -5;
		final int RESULT_OK   				 = -6;
		final int RESULT_NOT_LICENSED_DOMAIN_USER= -7;
		final int RESULT_NOT_FOUND    		 = -9;
		final int RESULT_NOT_SENDMAIL 		 = -10;
		final int RESULT_DEVICE_NOT_FOUND 	 = -11;
		final int RESULT_USER_NOT_FOUND 	 = -12;
		
		// 返却値チェック
		String resultCode = responseParams.get("Result:");
		// Both Result: and _Status: are required before mapping.
		String resultStatus = responseParams.get("_Status:");
		if( (resultCode == null) || (resultStatus == null) ) {
			String message = context.getString(R.string.IDMSG_NET_004, "unknown");
			return message;
		}
		int iResultCode;
		switch (resultCode) {
			case "OK": 
				iResultCode = RESULT_OK;
				break;
			case "USER_DEVICE_DELETE":
				iResultCode = RESULT_USER_DEVICE_DELETE;
				break;
			case "REGISTER_DEVICE_OVER":
				iResultCode = RESULT_REGISTER_DEVICE_OVER;
				break;
			case "NOT_REGISTERED_DEVICE_INFO":
				iResultCode = RESULT_NOT_REGISTERED_DEVICE_INFO;
				break;
			case "INVALID_TOKEN":
				iResultCode = RESULT_INVALID_TOKEN;
				break;
			case "NOT_LICENSED_DOMAIN_USER":
				iResultCode = RESULT_NOT_LICENSED_DOMAIN_USER;
				break;
			case "USER_NOT_FOUND":
				iResultCode = RESULT_USER_NOT_FOUND;
				break;
			case "DEVICE_NOT_FOUND":
				iResultCode = RESULT_DEVICE_NOT_FOUND;
				break;
			case "NOT_FOUND":
				iResultCode = RESULT_NOT_FOUND;
				break;
			case "NOT_SENDMAIL":
				iResultCode = RESULT_NOT_SENDMAIL;
				break;

			default:
				iResultCode = -99;
				break;
		}

		// 返却値による判断
		switch (iResultCode) {
		// OK does not always mean the document can be shown; ToDelete and PolicyNG are checked
		// first.
		case RESULT_OK: {
			// 削除対象かどうか
			String del = responseParams.get("ToDelete:");
			// A missing ToDelete: counts as not marked for deletion.
			if (del == null) {del = "";}
			// Only the exact value "1" sets toDelete; the method then returns "" without touching
			// documentInfo, so any earlier map stays.
			if ("1".equals(del)) {
				toDelete = true;
				return "";
			}
			// ポリシーNGかどうか
			String policyNG = responseParams.get("PolicyNG:");
			// PolicyNG: present with any value, even empty, returns EXEC_045.
			if (policyNG != null){
				String retMessage= context.getString(R.string.IDMSG_EXEC_045);
				return retMessage;
			}

			// These four fields are optional and become "" when missing.
			String origName = responseParams.get("OrigName:");
			String createDate = responseParams.get("CreateDate:");
			String creator = responseParams.get("Creator:");
			String owned = responseParams.get("Owned:");
        		
			// Replaces missing values with "" so formatDateTime and the map never get null.
			if (origName == null) {origName= "";}
			if (createDate == null) {createDate= "";}
			if (creator == null) {creator= "";}
			if (owned == null) {owned= "";}
        		
			// 作成日時の表記を整形する
			createDate = ReaderUtils.formatDateTime(createDate, context);
        		
			// 権限コード
			String limitMsg= context.getString(R.string.IDMSG_INFO_RIGHT_008);
			// Both flags choose between the admin/owner count text and the viewer count text
			// further down.
			boolean bIsAllowed = false;	// 管理者権限でオープンする場合は true
			boolean bIsOwner = false;	// ドキュメントの所有者の場合は true

			// Owned: "1" marks the user as the document owner.
			if ("1".equals(owned)) { // オーナー権限の場合
				limitMsg= context.getString(R.string.IDMSG_INFO_RIGHT_009);
				bIsOwner = true;
			}
            
			// This local variable shadows the field, so queryOpen's openReason is left unchanged
			// by this method.
			String openReason = responseParams.get("OpenReason:");
			if (openReason == null) {
				openReason= "";
			}
			// ADMIN and MASTER_ADMIN each pick their own label and both count as admin access.
			if ("ADMIN".equals(openReason)) {
				limitMsg= context.getString(R.string.IDMSG_INFO_RIGHT_010);
				bIsAllowed = true;	// 管理者権限でのオープン
			}else if ("MASTER_ADMIN".equals(openReason)) { 
				limitMsg= context.getString(R.string.IDMSG_INFO_RIGHT_020);
				bIsAllowed = true;    	// 管理者権限でのオープン
			}else if ("NORMAL".equals(openReason)) {
				// For a NORMAL open by an owner, the RIGHT_009 label set above is replaced by
				// RIGHT_008.
				if (bIsOwner) { // オーナー権限の場合
					limitMsg= context.getString(R.string.IDMSG_INFO_RIGHT_008);
				}
			}

			// Open: is required here while StartTime: and LimitTime: are optional.
			String startTime = responseParams.get("StartTime:");
			String limitTime = responseParams.get("LimitTime:");
			String open = responseParams.get("Open:");
			// A missing Open: returns NET_004 before documentInfo is rebuilt.
			if (open == null) {
				String retMessage= context.getString(R.string.IDMSG_NET_004, "unknown");
				return retMessage;
			}
			if (limitTime == null) {limitTime= "";}
			if (startTime == null) {startTime= "";}
        		
			// Dates are formatted after the null checks, so formatDateTime always gets a string.
			startTime = ReaderUtils.formatDateTime(startTime, context);
			limitTime = ReaderUtils.formatDateTime(limitTime, context);
        		
			// 利用期間、回数などの表記
			String startMsg;
			// Open values "1" and "2" take the allowed branch; any other value, including "0" or
			// "", takes the denied branch below.
			if ("1".equals(open)||"2".equals(open)) {
				// This default stays when there is neither a count nor a date.
				startMsg = context.getString(R.string.IDMSG_INFO_LIMIT_NONE);
				String limitCount = responseParams.get("LimitCount:");
				if (limitCount == null) { limitCount = ""; }
				// A non-empty LimitCount: replaces the default: owners and admins see only the
				// limit, others see the limit and OpenCount:.
				if ( limitCount.length() != 0){
					// ADMINCOUNT gets one argument (limitCount) and COUNT gets two (limitCount,
					// openCount); the resource formats must match these counts.
					if (bIsOwner || bIsAllowed) {	// 所有者または管理者の場合
						startMsg= String.format(context.getString(R.string.IDMSG_INFO_LIMIT_ADMINCOUNT) , limitCount);
					} else {
						String openCount = responseParams.get("OpenCount:");
						if (openCount == null) {openCount = "";}
						startMsg= String.format(context.getString(R.string.IDMSG_INFO_LIMIT_COUNT), limitCount,openCount);
					}
				}
				
				// Any date replaces the count text: start only gives START_TIME, end only gives
				// RIGHT_014.
				if ((startTime.length()!=0) && (limitTime.length()==0)) {
					// 開始日時のみ
					startMsg= String.format(context.getString(R.string.IDMSG_INFO_START_TIME), startTime);
				}
				if ((startTime.length()==0) && (limitTime.length()!=0)) {
					// 終了日時のみ
					startMsg= String.format(context.getString(R.string.IDMSG_INFO_RIGHT_014), limitTime);
				}
				// With both dates the two formatted pieces are concatenated, e.g.
				// START_TIME(start) followed by RIGHT_014(limit).
				if ((startTime.length()!=0) && (limitTime.length()!=0)) {
					// 開始日時と終了日時を結合
					startMsg= String.format(context.getString(R.string.IDMSG_INFO_START_TIME), startTime);
					// Appends instead of replacing, so both the start and end text end up in
					// startMsg.
					startMsg+= String.format(context.getString(R.string.IDMSG_INFO_RIGHT_014), limitTime);
				}
			}else{
				// Denied branch: RIGHT_004 is the label unless DenyReason: matches one of the
				// checks below.
				limitMsg= context.getString(R.string.IDMSG_INFO_RIGHT_004);
				String denyReason = responseParams.get("DenyReason:");// 不許可の理由
				if (denyReason == null) { denyReason= ""; }
				// DISABLED shows RIGHT_005, but an owner sees RIGHT_009 instead.
				if ("DISABLED".equals(denyReason)) {
					limitMsg= context.getString(R.string.IDMSG_INFO_RIGHT_005);
					if (bIsOwner) {	// オーナーの場合
						limitMsg= context.getString(R.string.IDMSG_INFO_RIGHT_009);
					}
				}
				// These checks are separate ifs, not else-ifs; since a single value can match only
				// one of them, order has no effect.
				if ("IP_CONTROL".equals(denyReason)) {
					limitMsg= context.getString(R.string.IDMSG_EXEC_057);
				}
				// LIMIT_OVER shows RIGHT_006.
				if ("LIMIT_OVER".equals(denyReason)) {
					limitMsg= context.getString(R.string.IDMSG_INFO_RIGHT_006);
				}
				// Denied documents use their own date texts: RIGHT_013 for start only, RIGHT_014
				// for end only, RIGHT_015 with both dates as two arguments.
				if ( startTime.length() != 0 && limitTime.length() == 0){
					// 開始日時のみ表示
					startMsg= String.format(context.getString(R.string.IDMSG_INFO_RIGHT_013), startTime);
				}else if (startTime.length() == 0 && limitTime.length() != 0){
					// 終了日時のみ表示
					startMsg= String.format(context.getString(R.string.IDMSG_INFO_RIGHT_014), limitTime);
				}else if (startTime.length() != 0 && limitTime.length() != 0){
					// 開始日時、終了日時とも表示
					startMsg = String.format(context.getString(R.string.IDMSG_INFO_RIGHT_015), startTime, limitTime);
				}else{
					// No dates gives an empty string, not the LIMIT_NONE default used in the
					// allowed branch.
					startMsg= "";
				}
			}
        		
			// A new map replaces any earlier one, including queryOpen's watermark and password
			// entries.
			documentInfo = new HashMap<String, String>();
			documentInfo.put("ORIGNAME", origName); //元のファイル名
			documentInfo.put("CREATOR", creator); //作成者
			documentInfo.put("CREATEDATE", createDate); //作成日時
			documentInfo.put("LIMITMSG", limitMsg); //権限
			documentInfo.put("STARTANDCOUNT", startMsg); //利用期間、回数など
			return "";
		}
		// The remaining codes each map to a fixed message and leave documentInfo unchanged.
		case RESULT_USER_DEVICE_DELETE: {
			String retMessage= context.getString(R.string.IDMSG_EXEC_054);
			return retMessage;
		}
		case RESULT_NOT_LICENSED_DOMAIN_USER: {
			String retMessage= context.getString(R.string.IDMSG_EXEC_056);
			return retMessage;
		}

		case RESULT_NOT_REGISTERED_DEVICE_INFO: {
			String retMessage= context.getString(R.string.IDMSG_EXEC_053);
			return retMessage;
		}

		case RESULT_REGISTER_DEVICE_OVER: {
			String retMessage= context.getString(R.string.IDMSG_EXEC_055);
			return retMessage;
		}

		// Token, mail, user and device failures all give EXEC_008.
		case RESULT_INVALID_TOKEN:
		case RESULT_NOT_SENDMAIL:
		case RESULT_USER_NOT_FOUND:
		case RESULT_DEVICE_NOT_FOUND: {
			String retMessage= context.getString(R.string.IDMSG_EXEC_008);
			return retMessage;
		}

		case RESULT_NOT_FOUND: {
			String retMessage= context.getString(R.string.IDMSG_EXEC_007);
			return retMessage;
		}

		default: {
			String retMessage= context.getString(R.string.IDMSG_NET_004, resultStatus);
			return retMessage;
		}

		}	// switch
    }

	// ドキュメントのオープン処理通知
	// 　・指定URLへHTTP-POST
	// 　・送信するパラメータは、以下の通り
	// 　　"Command",     	"NotifyOpen"
	// 　　"Address",    ログインユーザ
	// 　　"GUID", 対象ドキュメントのGUID
	// 　　"CryptoToken", 認証トークン
	// 　　"Status", "OK" | "DECRYPT_FAILD_FILE"
	// 　　"OpenReason", QueryOpenで返却された「開く理由」（設定されている場合のみ）
	// 戻り値：エラーメッセージ（空の場合は成功を意味する）
	public String notifyOpen(String guid, boolean decryptFailed) {
		
		// cryptoToken must already be set by queryOpen, pdfConversion or prePdfConversion; a token
		// of one space passes this check.
		if (cryptoToken.isEmpty() == true || guid.isEmpty() == true){
			String message = context.getString(R.string.IDMSG_NET_004, "unknown");
			return message;
		}
		// POST FORMの組み立て
		StringBuilder params = new StringBuilder();
		appendCommonParams(params, "NotifyOpen");
		appendParam(params, "Address", settings.getStore().getString("FC_USER_ADDRESS")); // ログインユーザ
		appendParam(params, "GUID", guid); // 処理対象のGUID
		// Sends the stored token without deriving a new one, so it matches the one used by the
		// last of those calls.
		appendParam(params, "CryptoToken", cryptoToken); // 認証トークン
		// decryptFailed false sends "OK"; true sends "DECRYPT_FAILD_FILE", spelled exactly as
		// written here.
		String status = decryptFailed == false ? "OK" : "DECRYPT_FAILD_FILE";
		appendParam(params, "Status", status); // ステータス
		// OpenReason is added only when openReason is not the "" literal, the value queryOpen sets
		// it to unless Open: is "2".
		if( openReason != ""){
			appendParam(params, "OpenReason", openReason);
		}

		// Transport and decode errors come back as a non-empty message and are returned unchanged.
		String resultMessage = postForm(params.toString());
		if (resultMessage.isEmpty() == false){
			return resultMessage;
		}
		if (responseParams.isEmpty() == true) {
			String message = context.getString(R.string.IDMSG_NET_007);
			return message;
		}
		
		
		// 返却値チェック
		String resultCode = responseParams.get("Result:");
		String resultStatus = responseParams.get("_Status:");
		if( (resultCode == null) || (resultStatus == null) ) {
			String message = context.getString(R.string.IDMSG_NET_004, "unknown");
			return message;
		}
		// 返却値による判断
		switch (resultCode) {
			// Only OK returns ""; INVALID_TOKEN, USER_NOT_FOUND, DEVICE_NOT_FOUND and NOT_FOUND
			// give AUTH_ERROR_001, and any other code shows NET_004 with the server's _Status:
			// text.
			case "OK":
				return "";
			case "INVALID_TOKEN":
			case "USER_NOT_FOUND":
			case "DEVICE_NOT_FOUND":
			case "NOT_FOUND": {
				String message = context.getString(R.string.IDMSG_AUTH_ERROR_001);
				return message;
			}
			default: {
				String str = context.getString(R.string.IDMSG_NET_004, resultStatus);
				return str;
			}
		}
	}

	// PDFコンバートの前処理
	// （ブラウザビューURLを取得し、documentInfoに設定する）
	// 　・指定URLへHTTP-POST
	// 　・送信するパラメータは、以下の通り
	// 　　"Command",     	"PrePdfConversion"
	// 　　"Address",    ログインユーザ
	// 　　"CryptoToken", 認証トークン
	// 　　"GUID",    対象ドキュメントのGUID
	// 　　"Extension",    ファイルの拡張子
	// 　　"FileSize", ファイルサイズ
	// 戻り値：エラーメッセージ（空の場合は成功を意味する）
	public String prePdfConversion( String guid, String extension, long fileSize ) {
        
		// 認証トークンの取得
		PrefStore.PrefUser psu = settings.getUserPrefs(baseUrl);
		// Derives a fresh token and overwrites the cryptoToken field, as pdfConversion and
		// queryOpen do.
		cryptoToken = FCNativeInterface.getCryptToken64(sessionToken, psu.get("FC_PRIVATEKEY"));
		// Only the session, the extension and a null token are checked here; an empty GUID is sent
		// as it is.
		if( (sessionToken.isEmpty()==true) || (extension.isEmpty()==true) || cryptoToken == null ){
			String errMessage = context.getString(R.string.IDMSG_NET_004, "unknown");
			return errMessage;
		}
        
		// トークンが空の場合は、空白を送信する
		if( cryptoToken.isEmpty() == true){
			// An empty derived token is sent as a single space.
			cryptoToken = " ";
		}
		// POST FORMの組み立て
		StringBuilder params = new StringBuilder();
		appendCommonParams(params, "PrePdfConversion");
		appendParam(params, "Address", settings.getStore().getString("FC_USER_ADDRESS")); // ログインユーザ
		appendParam(params, "CryptoToken", cryptoToken); // 認証トークン
		appendParam(params, "GUID", guid); // 処理対象のGUID
		appendParam(params, "Extension", extension); // 変換元のファイルタイプ
		// The size is sent as plain digits without URL encoding, e.g. 1048576 stays "1048576".
		appendParamWithEncoding(params, "FileSize", String.valueOf(fileSize), false); // ファイルサイズ
		String resultMessage = postForm(params.toString());
		if (resultMessage.isEmpty() == false){
			return resultMessage;
		}
        
		if( responseParams.isEmpty() == true) {
			String errMessage = context.getString(R.string.IDMSG_NET_007);
			return errMessage;
		}
        
		// 返却値チェック
		String resultCode = responseParams.get("Result:");
		String resultStatus = responseParams.get("_Status:");
		if( (resultCode == null) || (resultStatus == null) ) {
			String message = context.getString(R.string.IDMSG_NET_004, "unknown");
			return message;
		}
		// A _Status: of INVALID_COMMAND is checked before Result: and always returns EXEC_052.
		if (resultStatus.equals("INVALID_COMMAND")) {
			String message = context.getString(R.string.IDMSG_EXEC_052);
			return message;
		}

		String browserViewUrl;
		// The result code is compared as an exact, case-sensitive string.
		switch (resultCode) {
		case "OK": {
			// OK must carry BrowserViewURI:, or the method returns NET_004.
			browserViewUrl = responseParams.get("BrowserViewURI:");
			if (browserViewUrl == null) {
				String message = context.getString(R.string.IDMSG_NET_004, "unknown");
				return message;
			}
			// BROWSERVIEWURL設定
			if( (documentInfo == null) || (documentInfo.isEmpty() == true) ){
				// documentInfoが作られていない場合はエラーにする
				String message = context.getString(R.string.IDMSG_NET_004, "unknown");
				return message;
			}
			// Needs a non-empty documentInfo from an earlier getFileBasicInfo or queryOpen; the
			// URL is added to that map and read back through getDocumentInfo("BROWSERVIEW_URL").
			documentInfo.put("BROWSERVIEW_URL", browserViewUrl);
			return "";
		}
		case "INVALID_TOKEN":
		case "USER_NOT_FOUND":
		case "DEVICE_NOT_FOUND": {
			String message = context.getString(R.string.IDMSG_EXEC_008);
			return message;
		}
		case "NOT_SET_BROWSERVIEW_URL": {
			String errmessage = context.getString(R.string.IDMSG_EXEC_051);
			return errmessage;
		}
		case "INVALID_FILE_SIZE": {
			String errmessage1 = context.getString(R.string.IDMSG_EXEC_047);
			return errmessage1;
		}
		case "NOT_FOUND": {
			String errmessage4 = context.getString(R.string.IDMSG_EXEC_007);
			return errmessage4;
		}
		case "UNSUPPORTED_FILE_TYPE" : {
			String errmessage5 = context.getString(R.string.IDMSG_EXEC_046);
			return errmessage5;
		}
		default: {
			String str = context.getString(R.string.IDMSG_NET_004, resultStatus);
			return str;
		}
		}
	}


	// ドキュメントのオープン権限チェック
	// 　・指定URLへHTTP-POST
	// 　・送信するパラメータは、以下の通り
	// 　　"Command",     	"QueryOpen"
	// 　　"Address",    ログインユーザ
	// 　　"GUID", 対象ドキュメントのGUID
	// 　　"CryptoToken", 認証トークン
	// 　・オープン可能な場合、ドキュメント情報をdocumentInfoに格納する
	// 戻り値：エラーメッセージ（空の場合は成功を意味する）
	public String  queryOpen( String guid, boolean verifyMode ) {
        
		// 認証トークンの取得
		PrefStore.PrefUser psu = settings.getUserPrefs(baseUrl);
		// Overwrites cryptoToken, which notifyOpen later sends for the same document.
		cryptoToken = FCNativeInterface.getCryptToken64(sessionToken, psu.get("FC_PRIVATEKEY"));
		// An empty session, an empty GUID or a null token returns NET_004 without a request.
		if( (sessionToken.isEmpty()==true) || (guid.isEmpty()==true) || (cryptoToken == null) ){   
			String errMessage = context.getString(R.string.IDMSG_NET_004, "unknown");
			return errMessage;
		}
        
		// トークンが空の場合は、空白を送信する
		if( cryptoToken.isEmpty() == true){
			// An empty token is sent as a single space.
			cryptoToken = " ";
		}
		// POST FORMの組み立て
		StringBuilder params = new StringBuilder();
		appendCommonParams(params, "QueryOpen");
		appendParam(params, "Address", settings.getStore().getString("FC_USER_ADDRESS")); // ログインユーザ
		appendParam(params, "GUID", guid); // 処理対象のGUID
		appendParam(params, "CryptoToken", cryptoToken); // 認証トークン
        
		// Transport and decode errors come back as a non-empty message and are returned unchanged.
		String resultMessage = postForm(params.toString());
		if (resultMessage.isEmpty() == false){
			return resultMessage;
		}
		if (responseParams.isEmpty() == true) {
			String message = context.getString(R.string.IDMSG_NET_007);
			return message;
		}
        
		// 返却値定数
		final int RESULT_USER_DEVICE_DELETE  = -1;
		// Same labels as getFileBasicInfo plus NOT_LICENSED; -99 marks unlisted codes.
		final int RESULT_REGISTER_DEVICE_OVER= -3;
		final int RESULT_NOT_REGISTERED_DEVICE_INFO= -4;
		final int RESULT_INVALID_TOKEN  	 = -5;
		final int RESULT_OK   				 = -6;
		final int RESULT_NOT_LICENSED_DOMAIN_USER= -7;
		final int RESULT_NOT_FOUND    		 = -9;
		final int RESULT_NOT_SENDMAIL 		 = -10;
		final int RESULT_DEVICE_NOT_FOUND 	 = -11;
		final int RESULT_USER_NOT_FOUND 	 = -12;
		final int RESULT_NOT_LICENSED        = -13;
        
		// 返却値チェック
		String resultCode = responseParams.get("Result:");
		String resultStatus = responseParams.get("_Status:");
		if( (resultCode == null) || (resultStatus == null) ) {
			String message = context.getString(R.string.IDMSG_NET_004, "unknown");
			return message;
		}
		int iResultCode;
		switch (resultCode) {
			case "OK": 
				iResultCode = RESULT_OK;
				break;
			case "USER_DEVICE_DELETE":
				iResultCode = RESULT_USER_DEVICE_DELETE;
				break;
			case "REGISTER_DEVICE_OVER":
				iResultCode = RESULT_REGISTER_DEVICE_OVER;
				break;
			case "NOT_REGISTERED_DEVICE_INFO":
				iResultCode = RESULT_NOT_REGISTERED_DEVICE_INFO;
				break;
			case "INVALID_TOKEN":
				iResultCode = RESULT_INVALID_TOKEN;
				break;
			case "NOT_LICENSED_DOMAIN_USER":
				iResultCode = RESULT_NOT_LICENSED_DOMAIN_USER;
				break;
			case "USER_NOT_FOUND":
				iResultCode = RESULT_USER_NOT_FOUND;
				break;
			case "DEVICE_NOT_FOUND":
				iResultCode = RESULT_DEVICE_NOT_FOUND;
				break;
			case "NOT_FOUND":
				iResultCode = RESULT_NOT_FOUND;
				break;
			case "NOT_SENDMAIL":
				iResultCode = RESULT_NOT_SENDMAIL;
				break;
			case "NOT_LICENSED":
				iResultCode = RESULT_NOT_LICENSED;
				break;

			default:
				iResultCode = -99;
				break;
		}    	            
		// 返却値による判断
		switch (iResultCode) {
		// OK here still covers denied opens: Open: decides between the deny handling and the
		// document data path.
		case RESULT_OK: {
           
			// OK処理
			String open = responseParams.get("Open:");
			// Open: is required; a missing one returns NET_004.
			if (open == null) {
				String message = context.getString(R.string.IDMSG_NET_004, "unknown");
				return message;
			}
			// Any Open: other than "1" or "2" is a denial; here, unlike in getFileBasicInfo,
			// ToDelete: and DenyReason: must both be present.
			if (!"1".equals(open) && !"2".equals(open)) {
				// 不許可の場合
				String del = responseParams.get("ToDelete:");
				// In the denied path a missing ToDelete: is an error, not "not marked".
				if (del == null) {
					String message = context.getString(R.string.IDMSG_NET_004, "unknown");
					return message;
				}
				// ToDelete:1 sets the flag and returns "" before DenyReason: is read.
				if ("1".equals(del)) {
					// Stays true for the rest of this instance's life.
					toDelete = true;
					return "";
				}

				String str = responseParams.get("DenyReason:");
				if (str == null) {
					String message = context.getString(R.string.IDMSG_NET_004, "unknown");
					return message;
				}
                        
				// Each known reason returns its own message; an unknown reason breaks out and the
				// document is still opened.
				switch (str) {
				case "OTHER_CORPORATE" : {
					String message = context.getString(R.string.IDMSG_EXEC_041);
					return message;
				}
				case "DISABLED" : {
					String message= context.getString(R.string.IDMSG_EXEC_043);
					return message;
				}
				case "LIMIT_OVER" : {
					String message= context.getString(R.string.IDMSG_EXEC_010);
					return message;
				}

				case "IP_CONTROL" : {
					String retMessage= context.getString(R.string.IDMSG_EXEC_057);
					return retMessage;
				}

				// Three reason strings share one branch, NOT_ALLOWED and NOT_ARROWED included,
				// each matched exactly.
				case "POLICY_VERSION_UPPER":
				case "NOT_ALLOWED":
				case "NOT_ARROWED":
				{
					// PolicyNG: present returns EXEC_045; without it the method sets policyDenied
					// and returns "", and the caller reads isPolicyDenied.
					String retStr = responseParams.get("PolicyNG:");
					if (retStr != null){
						// Policy未対応の為エラーメッセージ表示
						String message= context.getString(R.string.IDMSG_EXEC_045);
						return message;
					}
					// Policyで許可されていないケースのため、呼び出し元で処理させる
					policyDenied =  true;
					// Returns "" without filling documentInfo, so the caller must check
					// policyDenied before reading document data.
					return "";
				}

				// Falls through to the open path below, as for Open: "1" or "2".
				default:
					// それ以外の理由の場合は、オープン可能な場合と同じ処理を続ける
					break;
				}
			}

			// openReason is cleared on every open path, so a value from an earlier document never
			// reaches notifyOpen.
			openReason = ""; 
			// OpenReason: is read only when Open: is "2"; for "1" the field stays "" and
			// notifyOpen sends no OpenReason.
			if ("2".equals(open)) {
				// When OpenReason: is missing this assigns null, which then passes notifyOpen's !=
				// "" check.
				openReason = responseParams.get("OpenReason:");
			}

			// オーナーからの注釈メッセージを取得
			String authorMessage = responseParams.get("AuthorMessage:");
			// A missing AuthorMessage: gives an empty string.
			String authorMessageStr = "";
			// When present, the message is Base64-decoded with Android's Base64 and the platform
			// default charset.
			if( authorMessage == null){
				authorMessageStr = "";
			}else{
				// オーナーからの注釈メッセージを変換(base64)
				byte[] msgByte = Base64.decode(authorMessage, Base64.DEFAULT);
				// new String(byte[]) uses the platform default charset.
				authorMessageStr = new String( msgByte );
				// Every newline is removed, so a two-line note becomes one line.
				authorMessageStr = authorMessageStr.replaceAll("\n", "");
			}

			// Base64のパスワードを取得
			String password = responseParams.get("Password:");
			String origName =  responseParams.get("OrigName:");
			// Password: and OrigName: are both required; if either is missing, documentInfo is
			// left unchanged.
			if( (password == null) || (origName == null) ){
				// パスワードまたは元のファイル名が返却されていない場合はエラー
				String errMessage = context.getString(R.string.IDMSG_NET_004, "unknown");
				return errMessage;
			}
			// A new map replaces getFileBasicInfo's data; callers must use the ORIG_NAME and
			// AUTHOR_MESAGE keys spelled as here.
			documentInfo = new HashMap<String, String>();	// 辞書を初期化
			documentInfo.put("AUTHOR_MESAGE", authorMessageStr);	// 辞書に追加
			documentInfo.put("ORIG_NAME", origName);	// 辞書に追加
			documentInfo.put("BASE64_PASSWORD", password); //Base64のパスワード	

			// サーバーから返却されたウォーターマーク設定を確認する
			String windowWatermark = responseParams.get("WindowWatermark:");
			// Protocol: is read only for the any_character decoding below.
			String protocol = responseParams.get("Protocol:");
                    
			// The file policy decides whether any watermark keys are added.
			String filePolicy =  responseParams.get("FilePolicy:");  // ファイルポリシーによってウォーターマーク設定の要否を決める
			// No watermark keys are added when the policy is restricted, or when it is not marked
			// and verifyMode is true; otherwise the else branch runs.
			if( (ReaderUtils.isRestrictedAttribute(filePolicy)==true) || ((ReaderUtils.isNotMarked(filePolicy)==true) && (verifyMode==true) )){
			}else{
                            
				// With WindowWatermark: the server's settings are used, otherwise the fixed
				// defaults below.
				if (windowWatermark != null) {
					// ウインドウウォーターマークフォーマットのディクショナリ
					HashMap<String, String> dic = new HashMap<String, String>();
                            
					// tabで一旦分解する
					String[] wwStrArray = windowWatermark.split("\t");
                            
					// "キー:値" の辞書作成
					for (int i = 0; i < wwStrArray.length; i++) {
						// Items are separated by tabs, e.g. "drawing_color:#808080\tip_addr:..."
						// gives two entries.
						String str = wwStrArray[i];
						// Split at the first colon; unlike parseResponse the key here drops the
						// colon, so "drawing_color:#808080" gives key "drawing_color".
						int pos = str.indexOf(":");
						if (pos > 0) {
							// Items with no colon or an empty key are skipped; a repeated key
							// keeps its last value.
							dic.put( str.substring(0, pos), str.substring(pos+1, str.length()) );
						}
					}

					String drawing_content;
					String any_character;
					String drawing_color;
					String ip_addr;

					// 辞書の内容に応じて、対応オブジェクトに設定
					drawing_content =  dic.get("drawing_content");
					any_character =  dic.get("any_character");
					// Protocol 11 and above sends any_character Base64-encoded, so it is decoded
					// here; below 11 it is used as sent.
					if (Integer.valueOf(protocol) >= 11) {   // プロトコル11以降はBase64エンコードして渡されるので、ここでデコード
                        // Android's Base64 with DEFAULT flags; the text is then built with the
                        // platform default charset.
                        byte[] msgByte = Base64.decode(any_character, Base64.DEFAULT);
                        any_character = new String( msgByte );
                    }
					drawing_color =  dic.get("drawing_color");
					// ip_addr is Base64 and is decoded only when stored below.
					ip_addr =  dic.get("ip_addr");                  // IPアドレス(Base64)
                            
					// 戻す値の設定
					documentInfo.put("DRAWING_CONTENT", drawing_content);
					documentInfo.put("ANY_CHARACTER", any_character);
					documentInfo.put("DRAWING_COLOR", drawing_color);
					// Stored as decoded text under IP_ADDR.
					byte[] ipByte = Base64.decode(ip_addr, Base64.DEFAULT);
					documentInfo.put("IP_ADDR", new String( ipByte ));
				}else{
					// 既定のウォーターマーク設定をセットする
					String ip = ReaderUtils.getLocalIpAddress();
					// Defaults: content "31", an empty character string, grey "#808080" and the
					// device's local IP address.
					documentInfo.put("DRAWING_CONTENT", "31");
					documentInfo.put("ANY_CHARACTER", ""); //空文字固定
					documentInfo.put("DRAWING_COLOR", "#808080");
					documentInfo.put("IP_ADDR", ip);
				}
			}
			// Success: documentInfo now holds the name, password and, when the policy allows, the
			// watermark keys.
			return "";
		} // case RESULT_OK

		case RESULT_USER_DEVICE_DELETE: {
			String message= context.getString(R.string.IDMSG_EXEC_054);
			return message;
		}
		case RESULT_NOT_LICENSED_DOMAIN_USER: {
			String message= context.getString(R.string.IDMSG_EXEC_056);
			return message;
		}

		case RESULT_NOT_LICENSED: {
			String message= context.getString(R.string.IDMSG_EXEC_058);
			return message;
		}

		case RESULT_NOT_REGISTERED_DEVICE_INFO: {
			String message= context.getString(R.string.IDMSG_EXEC_053);
			return message;
		}

		case RESULT_REGISTER_DEVICE_OVER: {
			String message= context.getString(R.string.IDMSG_EXEC_055);
			return message;
		}

		case RESULT_INVALID_TOKEN:
		case RESULT_NOT_SENDMAIL:
		case RESULT_USER_NOT_FOUND:
		case RESULT_DEVICE_NOT_FOUND: {
			String message= context.getString(R.string.IDMSG_EXEC_008);
			return message;
		}

		case RESULT_NOT_FOUND: {
			String message= context.getString(R.string.IDMSG_EXEC_007);
			return message;
		}

		default: {
			String message= context.getString(R.string.IDMSG_NET_004, resultStatus);
			return message;
		}

		}
	}

	// セッションのリクエスト
	// 　・指定URLへHTTP-POST
	// 　・送信するパラメータは、以下の通り
	// 　　"Command",     	"RequestStartSession"
	// 　　"Address",    ログインユーザ
	// 　・成功した場合、返却されたセッショントークン("Token:")を保持する
	// 戻り値：エラーメッセージ（空の場合は成功を意味する）
	public String requestStartSession() {
		
		// POST FORMの組み立て
		StringBuilder str = new StringBuilder();
		// Needs FC_USER_ADDRESS from a successful registerUser.
		appendCommonParams(str, "RequestStartSession");
		// The command parameters come first, then the stored address.
		appendParam(str, "Address", settings.getStore().getString("FC_USER_ADDRESS"));
		// Transport and decode errors come back as a non-empty message and are returned unchanged.
		String resultMessage = postForm(str.toString());
		if (resultMessage.isEmpty() == false){
			return resultMessage;
		}
		if (responseParams.isEmpty() == true) {
			String message = context.getString(R.string.IDMSG_NET_007);
			return message;
		}

		// 返却値チェック
		String resultCode = responseParams.get("Result:");
		String resultStatus = responseParams.get("_Status:");
		if( (resultCode == null) || (resultStatus == null) ) {
			String message = context.getString(R.string.IDMSG_NET_004, "unknown");
			return message;
		}

		// OK stores the session; DEVICE_ID_CHANGE, USER_NOT_FOUND and DEVICE_NOT_FOUND give
		// AUTH_ERROR_001; NG shows its _Status:.
		switch (resultCode) {
			// These three codes share one branch and message.
			case "DEVICE_ID_CHANGE":
			case "USER_NOT_FOUND":
			case "DEVICE_NOT_FOUND": {
				String message = context.getString(R.string.IDMSG_AUTH_ERROR_001);
				return message;
			}

			// NG shows the server's _Status: text, while unknown codes show "unknown".
			case "NG": {
				String str1 = context.getString(R.string.IDMSG_NET_004, resultStatus);
				return str1;
			}
			// The session token is kept for the life of this instance and is used by every later
			// document command.
			case "OK": {
				// Overwrites the previous session token even when Token: is missing.
				sessionToken = responseParams.get("Token:");
				if (sessionToken == null) {
					String message = context.getString(R.string.IDMSG_NET_004, "unknown");
					return message;
				}
				return "";
			}

			// Any unlisted code gives NET_004 with "unknown".
			default: {
				String msg = context.getString(R.string.IDMSG_NET_004, "unknown");
				return msg;
			}
		}
	}

    
	// ユーザの認証コード取得メール送信要求
	// 　・指定URLへHTTP-POST
	// 　・送信するパラメータは、以下の通り
	// 　　Command  :RequestTokenMail
	// 　　DeviceID :
	// 　　Locale   :
	// 　　Address  : user@domain
	// 戻り値：
	//        ・空文字       :成功
	//        ・それ以外     :エラーメッセージ
	public String requestTokenMail(String address) {
        
		// 文字数未入力チェック
		if (address.isEmpty()==true) {
			// Empty input returns REGISTER_001 before the format checks.
			String message = context.getString(R.string.IDMSG_REGISTER_001);
			return message;
		}
           
		// 半角英数文字のみか調べる
		if (!Pattern.compile("^[\\x20-\\x7E]+$").matcher(address).find()){
			// 全角文字が入っている
			String message = context.getString(R.string.IDMSG_REGISTER_002);
			// Every character must be printable ASCII from 0x20 to 0x7E, so any full-width or
			// control character returns REGISTER_002.
			return message;
		}
        
		// 各種文字が入っていないか調べる
		if (Pattern.compile("[\\[\\]<>\\(\\),;\"\\s\\\\]").matcher(address).find()){
			// Brackets, angle brackets, parentheses, comma, semicolon, double quote, backslash or
			// any whitespace return REGISTER_003; a space passes the ASCII check but is caught
			// here.
			String message = context.getString(R.string.IDMSG_REGISTER_003);
			return message;
		}
        
		// 「@」の数調べる
		if (address.replaceAll("[^@]", "").length() != 1){
			// Deleting every non-'@' character leaves only the '@' signs: "a@b" leaves "@" and
			// passes, "a@b@c" leaves "@@" and returns REGISTER_003.
			String message = context.getString(R.string.IDMSG_REGISTER_003);
			return message;
		}
		
		
		// POST FORMの組み立て
		StringBuilder sb = new StringBuilder();
		// Only the checked address is added after the common parameters.
		appendCommonParams(sb, "RequestTokenMail");
		appendParam(sb, "Address", address);
		String resultMessage = postForm(sb.toString());
		if (resultMessage.isEmpty() == false){
			return resultMessage;
		}
		if (responseParams.isEmpty() == true) {
			String message = context.getString(R.string.IDMSG_NET_007);
			return message;
		}
		
		//== 返却値チェック ==--
		String resultCode = responseParams.get("Result:");
		String resultStatus = responseParams.get("_Status:");
		if( (resultCode == null) || (resultStatus == null) ) {
			String message = context.getString(R.string.IDMSG_NET_004, "unknown");
			return message;
		}
		// OK returns "", NOT_SENDMAIL REGISTER_005, NG its _Status: text, anything else NET_004
		// with "unknown".
		switch (resultCode) {
			case "OK":
				return "";
			case "NOT_SENDMAIL": {
				String message = context.getString(R.string.IDMSG_REGISTER_005);
				return message;
			}
			case "NG": {
				String message1 = context.getString(R.string.IDMSG_NET_004, resultStatus);
				return message1;
			}
			default: {
				String str = context.getString(R.string.IDMSG_NET_004, "unknown");
				return str;
			}
		}
	}

	// ドキュメント情報取得. 引数:key 関連する値
	public String getDocumentInfo(String key) {
		// Returns "" when no map exists or the map is empty, but null for a key the current map
		// lacks.
		if ((documentInfo != null) && (documentInfo.isEmpty() == false)) {
			// Valid keys depend on which call filled the map, e.g. ORIGNAME after getFileBasicInfo
			// but ORIG_NAME after queryOpen.
			return documentInfo.get(key);
		} else {
			// Also the result before any successful getFileBasicInfo or queryOpen.
			return "";
		}
	}

	// ポリシーにより開けない場合
	public boolean isPolicyDenied() {
		// True only after queryOpen hit a policy denial without PolicyNG; it is never reset.
		return policyDenied;
	}
	
	/**
	 * True after ToDelete:1 in getFileBasicInfo or queryOpen; both returned "" in that case.
	 */
	public boolean isToDelete() {
		return toDelete;
	}
	
	/**
	 * True after registerUser received USER_DEVICE_DELETE and returned "".
	 */
	public boolean isDeviceDeleted() {
		return deviceDeleted;
	}

	// PDFコンバート時に、復号用パスワードを求められた時にtrueにする
	public boolean isPasswordRequired() {
		// Set only by pdfConversion on PASSWORD_REQUIRED, not on INVALID_DOCUMENT_PASSWORD, and
		// never cleared.
		return passwordRequired;
	}
	
	// 返却パラメータに対するStringを返す
	public String getResponseParam(String key) {
		// Keys need their trailing colon, e.g. "UID:"; returns "" for no map or an empty map, and
		// null for an absent key.
		if ((responseParams == null) || (responseParams.isEmpty() == true))
			return "";
		else
			return responseParams.get(key);
	}
	
	// オリジンが替わっているか確認する
	public boolean isOriginChanged(String newUrl) {
		// Both URLs are parsed before the empty check; an empty newUrl returns false and leaves
		// originUrl unchanged.
		Uri uri = Uri.parse(baseUrl);
		Uri newUri = Uri.parse(newUrl);
		
		if (newUrl.isEmpty())
			return false;
		
		String oldOrigin = String.format("%s://%s/", uri.getScheme(), uri.getAuthority());
		String newOrigin = String.format("%s://%s/", newUri.getScheme(), newUri.getAuthority());
		if (oldOrigin.equals(newOrigin) == false) {
			// The new origin is stored with a trailing slash and is used by every later request; a
			// later false result keeps it.
			originUrl = newOrigin;
			return true;
		}
		
		return false;
	}

}
