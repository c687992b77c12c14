/*
 * Stand-in for the AR gun, a BLE device that can't be had here, built on Robolectric's Bluetooth
 * shadows. It shows itself to a running LE scan, answers a GATT connection after connectGatt has
 * returned (posted to the main looper, as a real gun's answer comes later), offers one service with
 * the characteristics it is given, answers the license read with a placeholder text, keeps what
 * the app writes, sends keyboard and rocker/battery notifications, and drops the link on request.
 * Like a real gun it takes one request at a time: each is answered later on the main looper, and
 * one sent before that answer is refused.
 */
package com.bluetooth.gun;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

public class GunStandIn {
    public static final String LICENSE = "placeholder-license";
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private final HashMap<String, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private final HashMap<BluetoothGattCharacteristic, Integer> received = new HashMap<>();
    private final ArrayList<BluetoothGatt> links = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean busy;

    /**
     * @param uuids "service" and the characteristics "random", "keyboard", "rocker", "vibration",
     *              "license", as in the init message's ConnectArgs; a characteristic left out
     *              is not offered
     */
    public GunStandIn(String address, String name, JSONObject uuids) throws JSONException {
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        service = new BluetoothGattService(UUID.fromString(uuids.getString("service")),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(uuids, "random", BluetoothGattCharacteristic.PROPERTY_WRITE);
        add(uuids, "keyboard", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        add(uuids, "rocker", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        add(uuids, "vibration", BluetoothGattCharacteristic.PROPERTY_WRITE);
        BluetoothGattCharacteristic license = add(uuids, "license",
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        if (license != null)
            license.setValue(LICENSE);
        shadowOf(device).setGattConnectionInterceptor(gatt ->
                new Handler(Looper.getMainLooper()).post(() -> accept(gatt)));
    }

    private BluetoothGattCharacteristic add(JSONObject uuids, String name, int properties) {
        if (!uuids.has(name))
            return null;
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuids.optString(name)),
                properties, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
            c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        characteristics.put(name, c);
        return c;
    }

    private void accept(BluetoothGatt gatt) {
        this.gatt = gatt;
        links.add(gatt);
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new OneRequestAtATime());
        shadowOf(gatt).addDiscoverableService(service);
        for (BluetoothGattCharacteristic c : service.getCharacteristics())
            shadowOf(gatt).allowCharacteristicNotification(c);
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    /** Shows the gun to every running LE scan. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
            callback.onLeScan(device, -60, new byte[0]);
    }

    /** Sends a "keyboard" or "rocker" notification over the open link. */
    public void notify(String characteristic, byte[] value) {
        BluetoothGattCharacteristic c = characteristics.get(characteristic);
        c.setValue(value);
        app.onCharacteristicChanged(gatt, c);
    }

    /** Drops the link, as when the gun is switched off or goes out of range. */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** The last value the gun took from the app on "random" or "vibration", as a uint32. */
    public Integer written(String characteristic) {
        return received.get(characteristics.get(characteristic));
    }

    /** How many of the app's links to the gun are not closed. */
    public int openLinks() {
        return (int) links.stream().filter(link -> !shadowOf(link).isClosed()).count();
    }

    /** True while the app holds an open link to the gun. */
    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** Passes the shadow's answers on to the app's callback, one request at a time. */
    private class OneRequestAtATime extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            received.put(c, c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0));
            answerLater(gatt, () -> app.onCharacteristicWrite(gatt, c, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            if (!busy)
                answerLater(gatt, () -> app.onCharacteristicRead(gatt, c, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            if (!busy)
                answerLater(gatt, () -> app.onDescriptorWrite(gatt, d, status));
        }

        /** Until the answer is out, writeCharacteristic returns false and reads and descriptor writes go unanswered. */
        private void answerLater(BluetoothGatt gatt, Runnable answer) {
            busy = true;
            shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
            new Handler(Looper.getMainLooper()).post(() -> {
                busy = false;
                shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
                answer.run();
            });
        }
    }
}
