package com.prinotix.tools.finalmail.exchange;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.UUID;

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
				BufferedReader reader = new BufferedReader(new FileReader(file));
				try {
					id = reader.readLine();
				} finally {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (id == null || !id.matches("[A-Za-z0-9]{1,32}")) {
			id = UUID.randomUUID().toString().replace("-", "");
			if (file != null) {
				try {
					file.getParentFile().mkdirs();
					Writer writer = new FileWriter(file);
					try {
						writer.write(id);
					} finally {
						writer.close();
					}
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
