package com.lansanor.versionmanager;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class VersionManager {
	/**
	 * Read once, when the class is first loaded, from Unity's current activity; it is not
	 * refreshed afterwards.
	 */
	protected static Activity mActivity = UnityPlayer.currentActivity;
	public static long AppUpdateContentLength = 1014L; //应用更新内容的总长度
	public static float Processing = 0.0f; //已处理的更新内容长度
	/** 功能函数***********************************************************/
	public static void UpdateApp(final String apkURL, final String authorities) {
		// The APK URL and the authorities string are passed to UpdateApp in that order, together
		// with the application context.
		UpdateApp atualizaApp = new UpdateApp();
		atualizaApp.setContext(mActivity.getApplicationContext());
		atualizaApp.execute( new String[]{apkURL, authorities} );
	}
	public static float UpdateProcessing()
	{
		// Gives the share of the total that is done, e.g. a Processing of 507 gives 507/1014 =
		// 0.5.
		return Processing/AppUpdateContentLength;
	}
}
