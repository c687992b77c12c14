package com.bluetooth.argun;

import android.util.Log;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one ConnectArgs per service UUID.
 */
class ConnectArgsManager {
	private final String TAG = "ConnectArgsManager";

	private Dictionary<UUID, ConnectArgs> dict = new Hashtable<UUID, ConnectArgs>();

	/**
	 * 创建并管理多个实例
	 * 
	 * @param connectArgs ; 蓝牙连接参数
	 */
	ConnectArgsManager(JSONArray connectArgs) {
		// An entry lacking a readable "service", or holding a malformed UUID, is skipped, and the
		// rest still load. A repeated service replaces the earlier entry.
		for (int i = 0; i < connectArgs.length(); i++) {
			try {
				JSONObject args = connectArgs.getJSONObject(i);
				UUID service = UUID.fromString(args.getString("service"));
				dict.put(service, new ConnectArgs(args));
			} catch (JSONException | IllegalArgumentException e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * 按服务ID查找实例
	 * 
	 * @param service 服务ID
	 * @return 服务的连接参数
	 */
	ConnectArgs select(UUID service) {
		// Returns null for a service with no configured entry.
		return dict.get(service);
	}
}
