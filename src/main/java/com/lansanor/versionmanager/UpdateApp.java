/*
 * Progress lives in VersionManager's static fields, so a download started while another is running
 * would reset and share the same counters. setContext must be called before execute, because the
 * background method uses the context both for the cache folder and to start the installer. Any
 * failure is only logged, and then no install is started.
 */
package com.lansanor.versionmanager;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the APK at the first argument and starts its install through the FileProvider named by
 * the second, reporting progress in VersionManager.AppUpdateContentLength and Processing.
 */
public class UpdateApp extends AsyncTask<String, Void, Void> {
	private static final String TAG = "UpdateApp";
	private Context context;
	public void setContext(Context context) {
		this.context = context;
	}
	@Override
	protected Void doInBackground(String... urlAndAuthorities) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(urlAndAuthorities[0]).openConnection();
			// This check runs before Processing is reset, so a refused request (for example a 404
			// for a missing file) leaves the previous progress values as they were and starts no
			// install.
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("HTTP " + c.getResponseCode());
			VersionManager.Processing = 0.0f;
			// getContentLengthLong gives -1 when the server sends no length.
			VersionManager.AppUpdateContentLength = c.getContentLengthLong(); //应用更新内容的总长度
			// file_provider_paths.xml shares the cache folder
			File apk = new File(context.getCacheDir(), "update.apk");
			try (InputStream is = c.getInputStream(); FileOutputStream fos = new FileOutputStream(apk)) {
				byte[] buffer = new byte[1024];
				int len;
				while ((len = is.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					// Processing grows by the bytes actually read, which can be fewer than 1024
					// per pass; a 5000-byte body ends with Processing at 5000.
					VersionManager.Processing += len; //已处理的更新内容长度
				}
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(FileProvider.getUriForFile(context, urlAndAuthorities[1], apk),
					"application/vnd.android.package-archive");
			// NEW_TASK lets a non-activity context start the installer, and the read grant lets
			// the installer open the content URI.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			context.startActivity(intent);
		} catch (Exception e) {
			// Every failure ends here, including a context that was never set, and it is only
			// logged; the task still returns null.
			Log.e(TAG, "Update error! " + e);
		}
		return null;
	}
}
