package com.prinotix.tools.finalmail.exchange;

import android.content.Context;

import com.prinotix.tools.finalmail.exchange.mail.MessagingException;
import com.prinotix.tools.finalmail.utils.Constants;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * Checks the settings of an Exchange account given as eas://user:password@host,
 * eas+ssl+://... or eas+ssl+trustallcerts://...
 */
public class Store {
	private static final String[] SUPPORTED_VERSIONS = { "12.1", "12.0", "2.5" };

	private final EasSyncService mService;

	private Store(URI uri, Context context) throws MessagingException {
		String scheme = uri.getScheme();
		if (scheme == null || !scheme.startsWith("eas") || uri.getHost() == null) {
			throw new MessagingException(MessagingException.UNSPECIFIED_EXCEPTION,
					"Unsupported store uri");
		}
		String userInfo = uri.getUserInfo();
		if (userInfo == null) {
			userInfo = "";
		}
		int colon = userInfo.indexOf(':');
		String login = colon < 0 ? userInfo : userInfo.substring(0, colon);
		String password = colon < 0 ? "" : userInfo.substring(colon + 1);
		mService = new EasSyncService(context);
		mService.setConnection(uri.getHost(), scheme.contains("+ssl"), scheme.contains("+trustallcerts"),
				login, password);
	}

	public static Store getInstance(String uri, Context context, Object callbacks)
			throws MessagingException {
		try {
			return new Store(new URI(uri), context);
		} catch (URISyntaxException e) {
			throw new MessagingException("Invalid store uri", e);
		}
	}

	/**
	 * Asks the server for its protocol versions (OPTIONS), then tries a FolderSync. The version
	 * chosen becomes Constants.ourVersion, which the new account stores.
	 */
	public void checkSettings() throws MessagingException {
		try {
			HttpResponse resp = mService.options();
			checkStatus(resp.getStatusLine().getStatusCode());
			String version = chooseVersion(resp.getFirstHeader("MS-ASProtocolVersions"));
			if (version == null) {
				throw new MessagingException(MessagingException.PROTOCOL_VERSION_UNSUPPORTED,
						"No supported protocol version");
			}
			mService.setVersion(version);
			checkStatus(mService.folderSync().getStatusLine().getStatusCode());
			Constants.ourVersion = version;
		} catch (SSLHandshakeException e) {
			throw new CertificateValidationException(e.getMessage(), e);
		} catch (SSLPeerUnverifiedException e) {
			throw new CertificateValidationException(e.getMessage(), e);
		} catch (IOException e) {
			throw new MessagingException("Unable to connect to server: " + e.getMessage(), e);
		}
	}

	private static void checkStatus(int code) throws MessagingException {
		if (EasSyncService.isAuthError(code)) {
			throw new AuthenticationFailedException("Authentication failed (HTTP " + code + ")");
		}
		if (code == 449) {
			throw new MessagingException(MessagingException.SECURITY_POLICIES_REQUIRED,
					"Security policies required");
		}
		if (code != 200) {
			throw new MessagingException(MessagingException.UNSPECIFIED_EXCEPTION,
					"Server error (HTTP " + code + ")");
		}
	}

	private static String chooseVersion(Header header) {
		if (header == null) {
			return null;
		}
		String[] offered = header.getValue().split(",");
		for (String ours : SUPPORTED_VERSIONS) {
			for (String version : offered) {
				if (ours.equals(version.trim())) {
					return ours;
				}
			}
		}
		return null;
	}
}
