/*
 * Wraps one Bluetooth LE gun device and reports its events to Unity as JSON objects through
 * ArGunManager.argun2unity, each tagged with the caller's device ID. connect opens a GATT link,
 * and the callback then discovers services and picks the first service UUID that the
 * ConnectArgsManager accepts. GATT operations are queued as Runnables rather than issued at once,
 * and each write, descriptor-write or read callback calls tryBluetoothOpera to start the next
 * entry. Vibration writes share the isOperaRunning flag with that queue, so they go out only when
 * it is idle or once it empties. On disconnect the queue and cached rocker values are cleared, and
 * the device reconnects unless auto-reconnect was turned off.
 */
package com.bluetooth.argun;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 枪对象
class ArGun {
	/**
	 * Gates the debug logging; some error logs are written regardless of this flag.
	 */
	private static boolean D = true;
	private static String TAG = "ArGun";
	/**
	 * Written as a 4-byte UINT32 to the "random" characteristic after discovery; Android packs it
	 * little-endian, so 20 goes out as 0x14 0x00 0x00 0x00.
	 */
	public int mRandom = 20;
	private BluetoothDevice mDevice;	
	private Activity mActivity;
	private BluetoothGatt mBluetoothGatt;
	private int mDeviceID = -1;
	/**
	 * Last value sent per rocker, keyed 0 and 1, so that only changes are reported; it is cleared
	 * on connect and disconnect, so the first reading after a reconnect is always sent.
	 */
	private HashMap<Integer, Byte> mRockersValue = new HashMap<Integer, Byte>();
	/**
	 * Filled in onServicesDiscovered and drained one entry per GATT completion callback.
	 */
	private Queue<Runnable> mBluetoothOperaQueue = new LinkedList<Runnable>();
	private BluetoothGattCharacteristic mVibrationCharacter;
	private ConnectArgsManager mArgsMgr;
	/**
	 * Set by connect and cleared by disconnect() or a failed discovery; the disconnect handler
	 * reconnects only while it is true.
	 */
	private boolean _auto_reconnect_for_unity = false;
	/**
	 * Passed to connectGatt as autoConnect, then flipped after each call.
	 */
	private boolean _auto_reconnect_for_android = false;
	/**
	 * True when no vibration request is pending; vibration() clears it and tryVibration sets it
	 * again.
	 */
	private boolean hasVibrationPlayed = true;
	// True from the start of a GATT operation or vibration write until its callback.
	private boolean isOperaRunning = false;
	/**
	 * Only the most recent power is kept, so a request overwritten before it is sent is lost.
	 */
	private int vibrationPower = 0;
	ArGun(Activity activity, BluetoothDevice device, ConnectArgsManager argsMgr) {
		mDevice = device;
		mActivity = activity;
		mArgsMgr = argsMgr;
	}
	/**
	 * Starts the next queued operation; when the queue is empty it falls through to a pending
	 * vibration instead, so a deferred vibration goes out once the queue drains.
	 */
	private boolean tryBluetoothOpera() {
		if (D) Log.i(TAG, "tryBluetoothOpera: 队列长度: " + mBluetoothOperaQueue.size());
		Runnable opera = mBluetoothOperaQueue.poll();
		// Cleared on an empty queue before tryVibration runs, which sets the flag again if it
		// issues a write.
		isOperaRunning = opera != null;
		if (opera != null) {
			opera.run();
			return true;
		}
		else tryVibration();
		return false;
	}
	private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		// Random until a supported service is found, so that OnConnectState always has a non-null
		// "service" value.
		private UUID mServiceUUID = UUID.randomUUID();
		private BluetoothGattCharacteristic mLicenseCharacteristic;
		private ConnectArgs mConnectArgs;
		// Reset to -1 on each discovery so that the first battery byte is compared against a fresh
		// value.
		private int _battery = -1;
		// Drives the connection lifecycle: on connect it starts service discovery; on disconnect
		// it releases the handle, resets state, notifies Unity and may reconnect.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (D) Log.d(TAG, "连接状态: " + status + " -> " + newState);
			switch (newState) {
				case BluetoothProfile.STATE_CONNECTED:
					boolean ret = gatt.discoverServices();
					if (D) Log.i(TAG, "连接已建立, 开始搜索服务: " + ret);
					break;
				case BluetoothProfile.STATE_DISCONNECTING:
					if (D) Log.w(TAG, "断开连接...");
					break;
				case BluetoothProfile.STATE_DISCONNECTED:
					if (D) Log.e(TAG, "连接已断开");
					// Only the current handle is closed, so a callback from an older GATT handle
					// does not close a newer one.
					if (mBluetoothGatt == gatt) {
						mBluetoothGatt.close();
						mBluetoothGatt = null;
					}
					// Drops pending operations from the lost link; without this they would run
					// against a closed GATT on the next callback.
					mBluetoothOperaQueue.clear();
					isOperaRunning = false;
					mRockersValue.clear();
					try {
						JSONObject json = new JSONObject();
						json.put("DeviceID", mDeviceID);
						json.put("IsSucc", true);
						ArGunManager.argun2unity("OnDisconnectState", json);
					} catch (Exception e) {
						Log.e(TAG, "onCharacteristicWrite: json exception: " + e);
					}
					if (_auto_reconnect_for_unity) {
						try {
							// Pauses 10 ms plus 10 ns before reconnecting with the same device ID.
							Thread.sleep(10, 10);
						} catch (Exception e) {}
						if (D) Log.w(TAG, "自动重连");
						connect(mDeviceID);
					}
					break;
				case BluetoothProfile.STATE_CONNECTING:
					if (D) Log.i(TAG, "正在连接...");
					break;
			}
		}
		// Requires "random", "keyboard" and "rocker" characteristics, while "vibration" and
		// "license" are optional. Any failure turns off auto-reconnect, disconnects and reports
		// IsSucc false.
		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
			_battery = -1;
			if (D) Log.i(TAG, "搜索完成: " + status);
			try {
				if (status != BluetoothGatt.GATT_SUCCESS)
					throw new Exception("Gatt 不成功" + status);
				List<BluetoothGattService> services = gatt.getServices();
				boolean find = false;
				for (BluetoothGattService s : services) {
					UUID id = s.getUuid();
					Log.e(TAG, "发现服务: " + id);
					if (!find) {
						// Only the first accepted service selects the arguments, and the loop
						// keeps going just to log the rest.
						mConnectArgs = mArgsMgr.select(id);
						if (mConnectArgs != null) {
							mServiceUUID = id;
							find = true;
						}
					}
				}
				if (!find)
					throw new Exception("未发现支持的服务");
				
				BluetoothGattService service = gatt.getService(mServiceUUID);
				if (service == null)
					throw new Exception("设备不合法0");
				if (D) Log.i(TAG, "GATT服务: " + service.getUuid());
				
				if (D) for (BluetoothGattCharacteristic c:service.getCharacteristics())
					Log.i(TAG, "发现特性: " + c.getUuid());
				
				final BluetoothGattCharacteristic rnd = service.getCharacteristic(mConnectArgs.getUUID("random"));
				if (rnd == null)
					throw new Exception("设备不合法1");			
				// Queue order is the random write, keyboard notify, rocker notify and then the
				// license read, with each step started by the previous one's callback.
				mBluetoothOperaQueue.add(new Runnable() {
					@Override
					public void run() {
						Log.i(TAG, "写入随机数");
						rnd.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
						rnd.setValue(mRandom, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
						boolean write_ret = gatt.writeCharacteristic(rnd);
						Log.e(TAG, "随机数: " + mRandom + (write_ret?" 成功":" 失败"));
					}
				});
				
				final BluetoothGattCharacteristic keyboard = service.getCharacteristic(mConnectArgs.getUUID("keyboard"));
				if (keyboard == null)
					throw new Exception("设备不合法2");
				mBluetoothOperaQueue.add(new Runnable() {
					@Override
					public void run() {
						Log.i(TAG, "启用键盘通知");
						enableNotification(gatt, keyboard);
					}
				});
				
				final BluetoothGattCharacteristic rocker = service.getCharacteristic(mConnectArgs.getUUID("rocker"));
				if (rocker == null)
					throw new Exception("设备不合法3");
				mBluetoothOperaQueue.add(new Runnable() {
					@Override
					public void run() {
						Log.i(TAG, "启用电量通知");
						enableNotification(gatt, rocker);
					}
				});
				
				mVibrationCharacter = service.getCharacteristic(mConnectArgs.getUUID("vibration"));
				Log.e(TAG, "设备合法");
				// Without a license characteristic, success is reported at once; otherwise it is
				// reported once the license value arrives.
				if (!tryFindLicense(gatt, service))
					notifyConnectState(true, null);
				// Kicks off the queue; later steps advance from the write, descriptor and read
				// callbacks.
				tryBluetoothOpera();
				
			} catch (Exception e) {
				if (D) Log.e(TAG, "onServicesDiscovered: " + e);
				_auto_reconnect_for_unity = false;
				gatt.disconnect();
				notifyConnectState(false, null);
			}
		}
		private boolean tryFindLicense(final BluetoothGatt gatt, BluetoothGattService service) {
			if (mConnectArgs == null) {
				Log.w(TAG, "连接参数未正确设置");
				return false;
			}
			mLicenseCharacteristic = service.getCharacteristic(mConnectArgs.getUUID("license"));
			if (mLicenseCharacteristic == null) {
				Log.w(TAG, "找不到激活码特征字");
				return false;
			}
			// Reads the license and also enables notification on it, so the value can arrive
			// through onCharacteristicRead or onCharacteristicChanged.
			mBluetoothOperaQueue.add(new Runnable() {
				@Override
				public void run() {
					Log.i(TAG, "读取激活码");
					gatt.readCharacteristic(mLicenseCharacteristic);
					enableNotification(gatt, mLicenseCharacteristic);
				}
			});
			return true;
		}
		// Builds the OnConnectState event; HasVibration is true only when the vibration
		// characteristic was found.
		private void notifyConnectState(boolean isSucc, String license) {
			try {
				JSONObject json = new JSONObject();
				json.put("DeviceID", mDeviceID);
				json.put("IsSucc", isSucc);
				json.put("service", mServiceUUID.toString());
				if (license != null)
					json.put("license", license);
				json.put("HasVibration", (mVibrationCharacter != null) );
				ArGunManager.argun2unity("OnConnectState", json);
			} catch (Exception e) {
				Log.e(TAG, "notifyConnectState: " + e);
			}
		}
		// Routes notifications by characteristic: keyboard bytes go out as a list, rocker data as
		// per-rocker and battery changes, and the license value as a connect success.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic character) {
			UUID charUUID = character.getUuid();
			try {
				byte[] value = character.getValue();
				if (charUUID.equals(mConnectArgs.getUUID("keyboard"))) {
					JSONArray arr = new JSONArray();
					for (byte n:value)
						arr.put(n & 0xFF);
					JSONObject json = new JSONObject();
					json.put("DeviceID", mDeviceID);
					json.put("data", arr);
					ArGunManager.argun2unity("OnKeyboard", json);
				}
				else if (charUUID.equals(mConnectArgs.getUUID("rocker"))) {
					byte[] rocker_data = value;
					// A 4-byte packet drops its second byte; for example, [b0,b1,b2,b3] becomes
					// [b0,b2,b3], the same layout as the 3-byte form.
					if (rocker_data.length == 4)
						rocker_data = new byte[]{value[0], value[2], value[3]};
					if (rocker_data.length == 3) {
						// Bytes 1 and 2 are rockers 1 and 2 and byte 0 is the battery, and each
						// value is sent as a signed byte only when it differs from the last one
						// seen.
						for (int i=0; i<2; ++i) {
							Byte o = mRockersValue.get(i);
							byte n = rocker_data[i + 1];
							if (o == null || o.byteValue() != n) {
								mRockersValue.put(i, n);
								JSONObject json = new JSONObject();
								json.put("DeviceID", mDeviceID);
								json.put("rocker", i + 1);
								json.put("value", n);
								ArGunManager.argun2unity("OnRockerChange", json);
							}
						}
						if (_battery != rocker_data[0]) {
							_battery = rocker_data[0];
							JSONObject json = new JSONObject();
							json.put("DeviceID", mDeviceID);
							json.put("value", _battery);
							ArGunManager.argun2unity("OnBatteryChange", json);
						}
					}
				}
				else if (mLicenseCharacteristic != null && mLicenseCharacteristic.equals(character)) {
					notifyConnectState(true, new String(value));
					tryBluetoothOpera();
				}
			}
			catch (JSONException e) {
				Log.e(TAG, "onCharacteristicChanged: json exception: " + e);
			}
		}
		// Vibration writes also land here, so finishing one can trigger the next pending vibration
		// through tryBluetoothOpera.
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			UUID chart = characteristic.getUuid();
			if (D) Log.i(TAG, "onCharacteristicWrite: " + chart.toString());
			if (status != BluetoothGatt.GATT_SUCCESS)
				Log.e(TAG, "Characteristic " + chart + " write error: " + status);
			tryBluetoothOpera();
		}
		// Completes a notification-enable step from enableNotification and advances the queue.
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (D) Log.i(TAG, "onDescriptorWrite: " + descriptor.getCharacteristic().getUuid());
			tryBluetoothOpera();
		}
		// Advances the queue before reporting; a license read reports success with the value
		// decoded as a String in the platform charset.
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// 发现激活码
			tryBluetoothOpera();
			if (mLicenseCharacteristic == characteristic)
				notifyConnectState(true, new String(characteristic.getValue()));
		}
	};
	
	/**
	 * Sets the device ID used in every later event and re-enables auto-reconnect.
	 */
	void connect(int did) {
		_auto_reconnect_for_unity = true;
		mRockersValue.clear();
		mDeviceID = did;
		// autoConnect alternates between calls: the first connect is direct, the second uses
		// autoConnect, the third is direct again. A handle left from an earlier connect is closed
		// first, so it is not leaked.
		if (mBluetoothGatt != null)
			mBluetoothGatt.close();
		mBluetoothGatt = mDevice.connectGatt(mActivity, _auto_reconnect_for_android, mGattCallback);
		_auto_reconnect_for_android = ! _auto_reconnect_for_android;
	}
	/**
	 * Turns off auto-reconnect before disconnecting, so the disconnect callback does not
	 * reconnect; returns false when there is no open handle.
	 */
	boolean disconnect() {
		_auto_reconnect_for_unity = false;
		if (D) Log.i(TAG, "断开GATT服务.");
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
			return true;
		}
		return false;
	}
	/**
	 * Only the latest power is kept. The request stays pending until tryVibration sends it, either
	 * now or, while a GATT operation is running, once the operation queue drains.
	 */
	void vibration(int power) {
		vibrationPower = power;
		hasVibrationPlayed = false;
		if (!isOperaRunning)
			tryVibration();
	}
	/**
	 * Returns true whenever a pending request was consumed, even if nothing could be written
	 * because the device or characteristic was missing.
	 */
	private boolean tryVibration() {
		if (hasVibrationPlayed)
			return false;
		hasVibrationPlayed = true;
		int power = vibrationPower;
		if (mVibrationCharacter != null && mBluetoothGatt != null) {
			if (D) Log.e(TAG, "振动强度: " + power);
			mVibrationCharacter.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			mVibrationCharacter.setValue(power, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
			// The busy flag follows the write's return value, so a rejected write does not block
			// later operations.
			isOperaRunning = mBluetoothGatt.writeCharacteristic(mVibrationCharacter);
		} else {
			if (D) Log.e(TAG, mVibrationCharacter != null ?"蓝牙未连接":"无法振动");
		}
		return true;
	}
	/**
	 * Enables local notification and writes ENABLE_NOTIFICATION_VALUE to every descriptor of the
	 * characteristic; the descriptor-write callback then advances the queue.
	 */
	private void enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		if (D) Log.i(TAG, "监听:" + characteristic.getUuid());
		gatt.setCharacteristicNotification(characteristic, true);
		for (BluetoothGattDescriptor descriptor:characteristic.getDescriptors()) {
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(descriptor);
		}
	}
}
