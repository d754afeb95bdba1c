/*
 * Listens for package install, uninstall and replace broadcasts. For packages whose name starts
 * with com.prinotix.tools.finalmail, it sends a package.change broadcast limited to holders of
 * Constants.BROADCAST_PERMISSION. Installs and uninstalls count only when EXTRA_REPLACING is
 * false, and replaces only when it is true. Android reports an update as a replacing remove and
 * add followed by a replace, so an update yields one broadcast rather than three.
 */
package com.prinotix.tools.finalmail.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.prinotix.tools.finalmail.utils.Constants;

/**
 * 监听应用安装卸载的receiver，<br>
 * 对本应用相关的包发送 package.change 广播<br>
 */

public class PackageChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Each branch strips "package:" from the data string, so
		// package:com.prinotix.tools.finalmail.night becomes com.prinotix.tools.finalmail.night.
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
			// 安装应用
			String packageName = intent.getDataString().replace("package:", "");
			boolean replace = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
			if (!TextUtils.isEmpty(packageName) && !replace) {
				onPackageAdded(context, packageName);
			}
		} else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
			// 卸载应用
			String packageName = intent.getDataString().replace("package:", "");
			boolean replace = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
			if (!TextUtils.isEmpty(packageName) && !replace) {
				onPackageRemoved(context, packageName);
			}
		}else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)){
			// 覆盖安装应用
			String packageName = intent.getDataString().replace("package:", "");
			boolean replace = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
			if (!TextUtils.isEmpty(packageName) && replace) {
				onPackageReplaced(context, packageName);
			}
		}
	}

	// 通知换肤列表刷新
	private void onPackageAdded(Context context, String packName) {
		// This is a prefix test, so the app's own package and every theme package that shares the
		// prefix both match.
		if(packName.startsWith("com.prinotix.tools.finalmail")) {
			Intent intent = new Intent("com.prinotix.tools.finalmail.package.change");
			context.sendBroadcast(intent, Constants.BROADCAST_PERMISSION);
		}
	}

	// 通知换肤列表刷新，附带被卸载的包名
	private void onPackageRemoved(Context context, String packName) {
		if(packName.startsWith("com.prinotix.tools.finalmail")) {
			Intent intent = new Intent("com.prinotix.tools.finalmail.package.change");
			// The extra key is spelled delete_pakage, and receivers must read it with that same
			// spelling.
			intent.putExtra("delete_pakage", packName);
			intent.putExtra("is_uninstall", true);
			context.sendBroadcast(intent, Constants.BROADCAST_PERMISSION);
		}
	}
	
	// 通知换肤列表刷新
	private void onPackageReplaced(Context context, String packName) {
		if(packName.startsWith("com.prinotix.tools.finalmail")) {
			Intent intent = new Intent("com.prinotix.tools.finalmail.package.change");
			context.sendBroadcast(intent, Constants.BROADCAST_PERMISSION);
		}
	}
}
