package com.prinotix.tools.finalmail.exchange;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import com.prinotix.tools.finalmail.exchange.adapter.AbstractSyncAdapter;
import com.prinotix.tools.finalmail.exchange.adapter.Parser;
import com.prinotix.tools.finalmail.exchange.mail.Serializer;
import com.prinotix.tools.finalmail.model.Account;
import com.prinotix.tools.finalmail.utils.DummySSLSocketFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * Talks Exchange ActiveSync over HTTP: the inbox Sync loop, SendMail and GetAttachment.
 */
public class EasSyncService {
	static final String DEVICE_TYPE = "Android";
	static final int COMMAND_TIMEOUT = 30 * 1000;
	private static final String WINDOW_SIZE = "25";
	private static final String TRUNCATION_2_5 = "7"; // 100 KB
	private static final String TRUNCATION_SIZE = "200000";
	private static final int MAX_ROUNDS = 100;

	/** Inbox collection ids by account, found with FolderSync. */
	private static final HashMap<String, String> sInboxIds = new HashMap<String, String>();

	private Context mContext;
	private String mHost;
	private boolean mSsl;
	private boolean mTrustAll;
	private String mLogin;
	private String mPassword;
	private String mVersion = "12.0";
	private String mDeviceId;

	public EasSyncService() {
		this(null);
	}

	public EasSyncService(Context context) {
		mContext = context;
	}

	public static boolean isAuthError(int code) {
		return code == 401 || code == 403;
	}

	void setConnection(String host, boolean ssl, boolean trustAll, String login, String password) {
		mHost = host;
		mSsl = ssl;
		mTrustAll = trustAll;
		mLogin = login;
		mPassword = password == null ? "" : password;
	}

	void setVersion(String version) {
		mVersion = version;
	}

	private void setAccount(Account account) {
		String login = account.mail_domain;
		if (login == null || login.length() == 0) {
			login = account.user_name;
		}
		setConnection(account.recv_host, account.mail_ssl == 1, account.mail_trustssl == 1, login,
				account.user_password);
		double v = account.exchange_version;
		if (v == 0) {
			mVersion = "12.0";
		} else if (v < 12) {
			mVersion = "2.5";
		} else if (v < 12.05) {
			mVersion = "12.0";
		} else {
			mVersion = "12.1";
		}
	}

	/**
	 * Syncs the adapter's collection (the Inbox). With fetchAll, requests are repeated while the
	 * server has more.
	 */
	public void sync(AbstractSyncAdapter adapter, Account account, boolean fetchAll)
			throws IOException {
		setAccount(account);
		String collectionId = getInboxId(account.user_name, adapter.getSyncKey());
		for (int round = 0; round < MAX_ROUNDS; round++) {
			String key = adapter.getSyncKey();
			boolean initial = "0".equals(key);
			Serializer s = new Serializer();
			s.start(5).start(28).start(15);
			if ("2.5".equals(mVersion)) {
				s.data(16, adapter.getCollectionName());
			}
			s.data(11, key).data(18, collectionId);
			if (!initial) {
				s.start(19).end().data(21, WINDOW_SIZE);
				s.start(23).data(24, filterType(account.sync_day));
				if ("2.5".equals(mVersion)) {
					s.data(25, TRUNCATION_2_5);
				} else {
					s.start(1093).data(1094, "2").data(1095, TRUNCATION_SIZE).end();
				}
				s.end();
				adapter.sendLocalChanges(s);
			}
			s.end().end().end().done();

			HttpEntity entity = checkStatus(post("Sync", s.toByteArray())).getEntity();
			if (entity.getContentLength() == 0) {
				break;
			}
			boolean more;
			InputStream in = entity.getContent();
			try {
				more = adapter.parse(in);
			} finally {
				in.close();
			}
			// The local changes went with this request; a bad-key reply did not apply them
			if (!initial && !"0".equals(adapter.getSyncKey())) {
				adapter.cleanup();
			}
			if (!fetchAll || !(more || adapter.isLooping())) {
				break;
			}
		}
	}

	public HttpResponse sendHttpClientPost(String cmd, HttpEntity entity, int timeout,
			Account account, String deviceId) throws IOException {
		setAccount(account);
		mDeviceId = deviceId;
		return execute("POST", commandUri(cmd), entity, "message/rfc822", timeout);
	}

	/**
	 * Downloads an attachment (12.x FileReference or 2.5 AttName) to FinalMail/download/fileName.
	 */
	public boolean getAttachment(String location, String fileName, Account account)
			throws IOException {
		try {
			File dir = new File(Environment.getExternalStorageDirectory(), "FinalMail/download");
			File file = new File(dir, fileName);
			if (!dir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
				return false;
			}
			setAccount(account);
			HttpResponse resp = post("GetAttachment&AttachmentName=" + Uri.encode(location),
					new byte[0]);
			if (resp.getStatusLine().getStatusCode() != 200) {
				return false;
			}
			FileUtils.copyInputStreamToFile(resp.getEntity().getContent(), file);
			return true;
		} catch (RuntimeException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns the ServerId of the Inbox (FolderSync Type 2), asking the server again when the
	 * collection sync starts over.
	 */
	private String getInboxId(String user, String syncKey) throws IOException {
		String id = sInboxIds.get(user);
		if (id != null && !"0".equals(syncKey)) {
			return id;
		}
		InputStream in = checkStatus(folderSync()).getEntity().getContent();
		FolderSyncParser parser;
		try {
			parser = new FolderSyncParser(in);
			parser.parse();
		} finally {
			in.close();
		}
		if (parser.mInboxId == null) {
			throw new IOException("No Inbox in FolderSync response");
		}
		sInboxIds.put(user, parser.mInboxId);
		return parser.mInboxId;
	}

	/**
	 * Maps the sync_day setting (1 day, 3 days, 1 week, 2 weeks, 1 month, all) to a FilterType.
	 */
	private static String filterType(int syncDay) {
		if (syncDay >= 0 && syncDay < 5) {
			return Integer.toString(syncDay + 1);
		}
		return "0";
	}

	private static HttpResponse checkStatus(HttpResponse resp) throws IOException {
		int code = resp.getStatusLine().getStatusCode();
		if (isAuthError(code)) {
			throw new EasAuthenticationException();
		}
		if (code != 200) {
			throw new IOException("HTTP status " + code);
		}
		return resp;
	}

	HttpResponse post(String cmd, byte[] body) throws IOException {
		return execute("POST", commandUri(cmd), new ByteArrayEntity(body),
				"application/vnd.ms-sync.wbxml", COMMAND_TIMEOUT);
	}

	/** A FolderSync from the start (key "0"): the whole folder list. */
	HttpResponse folderSync() throws IOException {
		Serializer s = new Serializer();
		s.start(470).data(466, "0").end().done();
		return post("FolderSync", s.toByteArray());
	}

	HttpResponse options() throws IOException {
		return execute("OPTIONS", baseUri(), null, null, COMMAND_TIMEOUT);
	}

	private String baseUri() {
		return (mSsl ? "https://" : "http://") + mHost + "/Microsoft-Server-ActiveSync";
	}

	private String commandUri(String cmd) {
		if (mDeviceId == null) {
			mDeviceId = SyncManager.getDeviceId(mContext);
		}
		return baseUri() + "?Cmd=" + cmd + "&User=" + Uri.encode(mLogin) + "&DeviceId=" + mDeviceId
				+ "&DeviceType=" + DEVICE_TYPE;
	}

	/**
	 * Sends one request and returns the response with its whole body in memory. The transport is
	 * HttpURLConnection: the platform has classes of its own in org.apache.http.conn, which break
	 * the httpclient jar's client.
	 */
	private HttpResponse execute(String method, String uri, HttpEntity body, String contentType,
			int timeout) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
		try {
			if (mTrustAll && conn instanceof HttpsURLConnection) {
				((HttpsURLConnection) conn).setSSLSocketFactory((SSLSocketFactory) DummySSLSocketFactory.getDefault());
				((HttpsURLConnection) conn).setHostnameVerifier(new HostnameVerifier() {
					public boolean verify(String hostname, SSLSession session) {
						return true;
					}
				});
			}
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setUseCaches(false);
			conn.setRequestMethod(method);
			String auth = Base64.encodeToString((mLogin + ":" + mPassword).getBytes("UTF-8"),
					Base64.NO_WRAP);
			conn.setRequestProperty("Authorization", "Basic " + auth);
			conn.setRequestProperty("MS-ASProtocolVersion", mVersion);
			if (contentType != null) {
				conn.setRequestProperty("Content-Type", contentType);
			}
			if (body != null) {
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				try {
					body.writeTo(out);
				} finally {
					out.close();
				}
			}
			int code = conn.getResponseCode();
			BasicHttpResponse resp = new BasicHttpResponse(
					new BasicStatusLine(HttpVersion.HTTP_1_1, code, conn.getResponseMessage()));
			for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
				if (header.getKey() != null) {
					for (String value : header.getValue()) {
						resp.addHeader(header.getKey(), value);
					}
				}
			}
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			byte[] data = new byte[0];
			if (in != null) {
				try {
					data = IOUtils.toByteArray(in);
				} finally {
					in.close();
				}
			}
			resp.setEntity(new ByteArrayEntity(data));
			return resp;
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Finds the Inbox among the folders a FolderSync adds.
	 */
	private static class FolderSyncParser extends Parser {
		String mInboxId;

		FolderSyncParser(InputStream in) throws IOException {
			super(in);
		}

		@Override
		public boolean parse() throws IOException {
			while (nextTag(0) != END) {
				if (tag == 463) {
					String serverId = null;
					int type = 0;
					while (nextTag(463) != END) {
						if (tag == 456) {
							serverId = getValue();
						} else if (tag == 458) {
							type = getValueInt();
						} else {
							skipTag();
						}
					}
					if (type == 2) {
						mInboxId = serverId;
					}
				} else if (tag != 470 && tag != 462) {
					skipTag();
				}
			}
			return false;
		}
	}
}
