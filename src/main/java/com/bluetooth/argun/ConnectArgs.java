/*
 * Maps data names to characteristic UUIDs for one service entry. The "vibration" and "license"
 * names start with built-in UUIDs, and then the four names in names are read from the entry's
 * JSON.
 */
package com.bluetooth.argun;

import android.util.Log;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

class ConnectArgs {

    final String TAG = "ConnectArgs";

    private final HashMap<String, UUID> _uuids = new HashMap<String, UUID>();

    private final String[] names = new String[]{"random", "keyboard",
            "rocker", "vibration"};

    /**
     * 创建一个实例
     *
     * @param args 连接参数
     */
    ConnectArgs(JSONObject args) {
        this._uuids.put("vibration",
                UUID.fromString("0000ffd4-bb29-456d-989d-c44d07f6f6a6"));
        this._uuids.put("license",
                UUID.fromString("000099d4-be61-4658-8275-27620e352019"));

        // Reading stops at the first missing name. Names read before it keep their UUIDs, and the
        // rest stay unset. A "vibration" value in the JSON replaces the built-in UUID. A malformed
        // UUID throws IllegalArgumentException, which is not caught here.
        try {
            for (String name : names) {
                this._uuids.put(name,
                        UUID.fromString(args.getString(name)));
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * 选中服务下相应类型的数据
     *
     * @param name; 数据类型key，例如： random|keyboard|rocker|vibration|license
     * @return 服务数据
     */
    UUID getUUID(String name) {
        // Returns null for a name that was never set.
        return this._uuids.get(name);
    }
}
