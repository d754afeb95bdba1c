package com.prinotix.tools.finalmail.exchange;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class SyncManager {
	private static final String DEVICE_ID_FILE = "deviceName";
	private static String sDeviceId;

	/**
	 * The EAS device id: 32 hex characters, kept in the app's files directory. A null context
	 * falls back to the running application.
	 */
	public static synchronized String getDeviceId(Context context) {
		if (sDeviceId != null) {
			return sDeviceId;
		}
		if (context == null) {
			context = currentApplication();
		}
		File file = context == null ? null : new File(context.getFilesDir(), DEVICE_ID_FILE);
		String id = null;
		if (file != null && file.exists()) {
			try {
				List<String> lines = FileUtils.readLines(file, "UTF-8");
				id = lines.isEmpty() ? null : lines.get(0);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (id == null || !id.matches("[A-Za-z0-9]{1,32}")) {
			id = UUID.randomUUID().toString().replace("-", "");
			if (file != null) {
				try {
					FileUtils.writeStringToFile(file, id, "UTF-8");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		sDeviceId = id;
		return id;
	}

	private static Context currentApplication() {
		try {
			return (Context) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			return null;
		}
	}

	public static void stopAccountSyncs(long accountId) {
	}
}
