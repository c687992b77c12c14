/*
 * Bridges a Unity scene and Android Bluetooth LE by exchanging JSON strings. Unity calls the
 * static unity2argun: "init" builds the single active instance, and every other command is looked
 * up by name among handlers registered in the constructor. Scanning appends each newly seen device
 * to mDevices, and its index there is the DeviceID that Unity later passes to connect, disconnect
 * or vibrate it, while mArGuns holds one ArGun per device. Replies go back through argun2unity,
 * which tags the JSON with a "command" key. Commands other than "init" are dropped until an "init"
 * has succeeded.
 */
package com.bluetooth.argun;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArGunManager {
    protected static final String TAG = "ArGunManager";

    protected static boolean D = true;
    private static ArGunManager s_ArGunManager;

    protected Activity mActivity;
    protected BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private final ConnectArgsManager mArgsMgr;

    /**
     * Command name to handler, filled once in the constructor and read by handleUnityMsg.
     */
    private HashMap<String, UnityMsgHandle> unityMsgHandlers = new HashMap<String, UnityMsgHandle>();
    /**
     * A device's position in this list is its DeviceID. The list only grows through the scan
     * callback and is emptied only by "cleanArGuns".
     */
    private ArrayList<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
    /**
     * Each ArGun is created on the first connect to its device and reused on later connects.
     */
    private HashMap<BluetoothDevice, ArGun> mArGuns = new HashMap<BluetoothDevice, ArGun>();


    /**
     * Each "init" builds a new instance. A connect args entry with a malformed UUID is skipped.
     */
    protected ArGunManager(final Activity activity, JSONArray connectArgs) {
        mActivity = activity;
        mArgsMgr = new ConnectArgsManager(connectArgs);

        mBluetoothManager = (BluetoothManager) mActivity
                .getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        try {
            unityMsgHandlers.put("startSearch", new UnityMsgHandle() {
                @Override
                public void handle(JSONObject json) {
                    Log.e(TAG, "startSearch: handle");
                    // The scan starts only when the adapter is on and the BLE feature is present.
                    // Otherwise the command does nothing and Unity gets no reply.
                    if (isAdapterEnabled() && EnsureBleExist()) {
                        mBluetoothAdapter.startLeScan(mListener);
                    }
                }
            });
            unityMsgHandlers.put("stopSearch", new UnityMsgHandle() {
                @Override
                public void handle(JSONObject json) {
                    mBluetoothAdapter.stopLeScan(mListener);
                }
            });
            unityMsgHandlers.put("connectDevice", new UnityMsgHandle() {
                @Override
                public void handle(final JSONObject json) {

                    // Connecting runs on the UI thread, so the handler returns at once. A missing
                    // or non-integer field is logged there and not reported to Unity.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                int did = json.getInt("DeviceID");
                                int random = json.getInt("random");
                                // An out-of-range ID is ignored without a log. For example, with
                                // three devices found, DeviceID 3 does nothing.
                                if (did >= 0 && did < mDevices.size()) {
                                    BluetoothDevice device = mDevices.get(did);
                                    if (!mArGuns.containsKey(device)) {
                                        mArGuns.put(device, new ArGun(mActivity, device, mArgsMgr));
                                    }
                                    ArGun argun = mArGuns.get(device);
                                    // The random value is stored on the gun before connect, so
                                    // connect sees the latest value Unity sent.
                                    argun.mRandom = random;
                                    argun.connect(did);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "connectDevice: " + e);
                            }
                        }
                    });
                }
            });
            unityMsgHandlers.put("disconnectDevice", new UnityMsgHandle() {
                @Override
                public void handle(JSONObject json) {
                    try {
                        // An out-of-range ID throws IndexOutOfBoundsException. A device that was
                        // never connected gives a null ArGun, and the call on it throws. Both are
                        // caught below and logged.
                        int did = json.getInt("DeviceID");
                        BluetoothDevice device = mDevices.get(did);
                        ArGun argun = mArGuns.get(device);
                        argun.disconnect();
                    } catch (Exception e) {
                        Log.e(TAG, "disconnectDevice: exception: " + e);
                    }
                }
            });
            unityMsgHandlers.put("cleanArGuns", new UnityMsgHandle() {
                @Override
                public void handle(JSONObject json) {
                    // Emptying the list restarts ID numbering at 0 on the next scan, so any
                    // DeviceID Unity still holds no longer names the same device.
                    mDevices.clear();
                    for (ArGun gun : mArGuns.values()) {
                        gun.disconnect();
                    }
                    mArGuns.clear();
                    try {
                        argun2unity("OnCleanArGuns", new JSONObject());
                    } catch (JSONException e) {
                        Log.e(TAG, "clearArGuns: " + e);
                    }
                }
            });
            unityMsgHandlers.put("vibration", new UnityMsgHandle() {
                @Override
                public void handle(JSONObject json) {
                    try {
                        int did = json.getInt("DeviceID");
                        int power = json.getInt("power");
                        BluetoothDevice device = mDevices.get(did);
                        ArGun dev = mArGuns.get(device);
                        dev.vibration(power);
                    } catch (Exception e) {
                        Log.e(TAG, "vibration: " + e);
                    }
                }
            });
            // 初始化蓝牙
            if (!isAdapterEnabled()) {
                Intent enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // A negative request code means no result is delivered back. The loop below is the
                // only wait for the user's choice, polling every 10 ms until the adapter reports
                // enabled, for at most 30 s, so that a declined prompt does not block the caller.
                mActivity.startActivityForResult(enableBtIntent, -1);
                // The deadline uses uptimeMillis, which changes to the wall clock cannot move.
                long deadline = SystemClock.uptimeMillis() + 30000;
                while (!isAdapterEnabled() && SystemClock.uptimeMillis() < deadline) {
                    Thread.sleep(10);
                }
            }

            // OnCreate is sent whether or not the adapter came on within the wait. It is skipped
            // only if an earlier step in this block threw.
            JSONObject json = new JSONObject();
            json.put("version", "1.3.0");
            argun2unity("OnCreate", json);
        } catch (Exception e) {
            Log.e(TAG, "ArGunManager: json exception: " + e);
        }

        // The result is unused here. The call only logs whether BLE is supported, and it runs even
        // after a failure above.
        EnsureBleExist();
    }

    protected boolean isAdapterEnabled() {
        boolean t = (mBluetoothAdapter != null) && mBluetoothAdapter.isEnabled();
        Log.e(TAG, "isAdapterEnabled: " + t);
        return t;
    }

	private BluetoothAdapter.LeScanCallback mListener = new BluetoothAdapter.LeScanCallback(){
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            try {
                // The scan reports the same device many times. The contains check means each
                // device is added and announced to Unity once.
                if (!mDevices.contains(device)) {
                    mDevices.add(device);
                    // The device was just appended, so its index is size minus one. For example,
                    // the third distinct device gets id 2.
                    int did = mDevices.indexOf(device);
                    if (did >= 0) {
                        JSONObject dev = new JSONObject();
                        dev.put("id", did);
                        dev.put("name", device.getName());
                        dev.put("uuid", device.getAddress());
                        JSONObject json = new JSONObject();
                        json.put("gun", dev);
                        argun2unity("OnNewDevice", json);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "onLeScan: onLeScan: " + e);
            }
		}
	};

    private boolean EnsureBleExist() {
        boolean existed = mActivity.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE);
        if (D) {
            Log.i(TAG, "EnsureBleExist: " + existed);
        }
        if (!existed) {
            Log.e(TAG, "EnsureBleExist: 本机不支持BLE");
        }
        return existed;
    }

    /**
     * Static entry point called from Unity. Every exception, including malformed JSON, is logged
     * and goes no further.
     */
    public static void unity2argun(String msg) {
        Log.i(TAG, "unity2argun: " + msg);
        try {
            JSONObject json = new JSONObject(msg);
            String cmd = json.getString("command");
            Log.i(TAG, "unity2argun: command = " + cmd);
            if (cmd.equals("init")) {
                Log.e(TAG, "unity2argun: init");
                JSONArray args = json.getJSONArray("ConnectArgs");
                // Each "init" replaces s_ArGunManager, so later commands reach only the newest
                // instance and its device list.
                s_ArGunManager = new ArGunManager(UnityPlayer.currentActivity, args);
            } else if (s_ArGunManager != null) {
                s_ArGunManager.handleUnityMsg(json);
            }
        } catch (Exception e) {
            Log.e(TAG, "unity2argun: " + e);
        }
    }

    protected void handleUnityMsg(JSONObject json) throws JSONException {
        String cmd = json.getString("command");
        UnityMsgHandle handle = unityMsgHandlers.get(cmd);
        if (handle != null) {
            handle.handle(json);
        } else {
            Log.e(TAG, "handleUnityMsg: unkown json command: " + cmd);
        }
    }

    public static void argun2unity(JSONObject json) throws JSONException {
        String msg = json.toString();
        if (D) {
            Log.e(TAG, "argun2unity: msg: " + msg);
        }
        // Delivers the message to method "handleArGunMsg" on the Unity GameObject "ArGun".
        UnityPlayer.UnitySendMessage("ArGun", "handleArGunMsg", msg);
    }

    public static void argun2unity(String cmd, JSONObject json) throws JSONException {
        // Overwrites any "command" key already in the object, so the caller's JSON is changed in
        // place.
        json.put("command", cmd);
        argun2unity(json);
    }

    /**
     * One handler per command, called with the whole parsed message, including its "command" key.
     */
    private interface UnityMsgHandle {
        void handle(JSONObject json);
    }
}
