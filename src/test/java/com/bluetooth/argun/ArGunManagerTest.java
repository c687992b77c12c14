/*
 * Robolectric tests drive ArGunManager the way Unity does, with JSON command strings passed to
 * unity2argun, and read its answers back from the log entries tagged "Unity". Before each test a
 * fresh MainActivity is built with the Bluetooth adapter on and LE declared, and an init carrying
 * ARGS is sent. Simulated guns (GunStandIn) offer the same UUIDs plus LICENSE. Connect results,
 * reconnects and queued writes complete only when the main looper is idled, so tests idle it
 * before checking anything that depends on those callbacks.
 */
package com.bluetooth.argun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.bluetooth.gun.GunStandIn;
import com.calnotor.arflyfight.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ArGunManagerTest {
    private static final String ARGS = "{service: '0000fff0-0000-1000-8000-00805f9b34fb',"
            + " random: '0000fff1-0000-1000-8000-00805f9b34fb', keyboard: '0000fff2-0000-1000-8000-00805f9b34fb',"
            + " rocker: '0000fff3-0000-1000-8000-00805f9b34fb', vibration: '0000ffd4-bb29-456d-989d-c44d07f6f6a6'}";
    private static final String LICENSE = "000099d4-be61-4658-8275-27620e352019";

    private MainActivity activity;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the adapter on and LE declared, init finds Bluetooth ready;
        // initWaitsForADeclinedBluetoothPromptOnlySoLong turns it off to cover the other path.
        shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // This init makes the first OnCreate, which is why later tests that init again expect two.
        ArGunManager.unity2argun("{command: 'init', ConnectArgs: [" + ARGS + "]}");
    }

    /** The messages sent to Unity's ArGun object so far, each with its "command". */
    private static List<JSONObject> sent(String command) throws Exception {
        List<JSONObject> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Each Unity entry is the prefix followed by the JSON message, so the prefix is cut
            // off before parsing.
            JSONObject json = new JSONObject(item.msg.substring("ArGun.handleArGunMsg: ".length()));
            if (json.getString("command").equals(command))
                messages.add(json);
        }
        return messages;
    }

    /**
     * Returns a fresh copy of ARGS plus LICENSE with the named key removed; a name that is not in
     * the set leaves the copy whole.
     */
    private static JSONObject gunArgs(String without) throws Exception {
        JSONObject args = new JSONObject(ARGS).put("license", LICENSE);
        args.remove(without);
        return args;
    }

    /** A gun that the app has found as DeviceID 0 and connected with the random number 1234. */
    private static GunStandIn connectedGun(JSONObject uuids) throws Exception {
        GunStandIn gun = new GunStandIn("00:11:22:33:44:55", "ArGun-1", uuids);
        // The gun is the first one advertised after startSearch, so it gets DeviceID 0.
        ArGunManager.unity2argun("{command: 'startSearch'}");
        gun.advertise();
        ArGunManager.unity2argun("{command: 'connectDevice', DeviceID: 0, random: 1234}");
        // The connect answer is only delivered once the main looper runs, as
        // connectWritesTheRandomAndReportsTheLicense checks.
        shadowOf(Looper.getMainLooper()).idle();
        return gun;
    }

    @Test
    public void initAnswersOnCreateWithTheVersion() throws Exception {
        assertEquals("1.3.0", sent("OnCreate").get(0).getString("version"));
    }

    @Test
    public void initSkipsAnEntryWithAMalformedUuid() throws Exception {
        // The malformed first entry is skipped, but the init still answers, so the OnCreate from
        // setup and this one make two.
        ArGunManager.unity2argun("{command: 'init', ConnectArgs: [{service: 'not-a-uuid'}, " + ARGS + "]}");
        assertEquals(2, sent("OnCreate").size());
        // The valid entry after the bad one still matches the gun, so the connect succeeds.
        connectedGun(gunArgs(""));
        assertTrue(sent("OnConnectState").get(0).getBoolean("IsSucc"));
    }

    @Test
    public void initWaitsForADeclinedBluetoothPromptOnlySoLong() throws Exception {
        // With the adapter off, init waits on a prompt that nobody answers. It therefore runs on
        // its own daemon thread, so a hang cannot keep the JVM alive.
        shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter()).setState(BluetoothAdapter.STATE_OFF);
        Thread unity = new Thread(() -> ArGunManager.unity2argun("{command: 'init', ConnectArgs: [" + ARGS + "]}"));
        unity.setDaemon(true);
        unity.start();
        // The loop advances the simulated clock 1 s per pass for at most 100 passes, joining 50 ms
        // of real time each pass. Init must therefore give up on the prompt within about 100
        // simulated seconds.
        for (int i = 0; i < 100 && unity.isAlive(); i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            unity.join(50);
        }
        assertFalse(unity.isAlive());
        assertEquals(2, sent("OnCreate").size());
    }

    @Test
    public void searchReportsEachNewGunOnceUntilStopped() throws Exception {
        // Both guns expose the full UUID set and differ only in address and name.
        GunStandIn first = new GunStandIn("00:11:22:33:44:55", "ArGun-1", gunArgs(""));
        GunStandIn second = new GunStandIn("00:11:22:33:44:66", "ArGun-2", gunArgs(""));
        ArGunManager.unity2argun("{command: 'startSearch'}");
        first.advertise();
        // A second advertisement from the same gun must not be reported again.
        first.advertise();
        second.advertise();
        List<JSONObject> found = sent("OnNewDevice");
        assertEquals(2, found.size());
        JSONObject gun = found.get(1).getJSONObject("gun");
        // Ids follow the order of discovery, so the second gun gets 1; its "uuid" field carries
        // the address.
        assertEquals(1, gun.getInt("id"));
        assertEquals("ArGun-2", gun.getString("name"));
        assertEquals("00:11:22:33:44:66", gun.getString("uuid"));

        ArGunManager.unity2argun("{command: 'stopSearch'}");
        // After stopSearch, a new gun's advertisement produces no OnNewDevice.
        new GunStandIn("00:11:22:33:44:77", "ArGun-3", gunArgs("")).advertise();
        assertEquals(2, sent("OnNewDevice").size());
    }

    @Test
    public void connectWritesTheRandomAndReportsTheLicense() throws Exception {
        GunStandIn gun = new GunStandIn("00:11:22:33:44:55", "ArGun-1", gunArgs(""));
        ArGunManager.unity2argun("{command: 'startSearch'}");
        gun.advertise();
        ArGunManager.unity2argun("{command: 'connectDevice', DeviceID: 0, random: 1234}");
        // Before the looper runs, the connect has not been answered yet.
        assertTrue(sent("OnConnectState").isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject state = sent("OnConnectState").get(0);
        assertTrue(state.getBoolean("IsSucc"));
        assertEquals("0000fff0-0000-1000-8000-00805f9b34fb", state.getString("service"));
        assertEquals(GunStandIn.LICENSE, state.getString("license"));
        assertTrue(state.getBoolean("HasVibration"));
        // The random number from the command is written to the gun's random characteristic.
        assertEquals(1234, (int) gun.written("random"));
    }

    @Test
    public void connectingAgainClosesTheEarlierLink() throws Exception {
        GunStandIn gun = connectedGun(gunArgs(""));
        // Connecting to the same DeviceID again closes the first link, so only one stays open and
        // the gun is still connected.
        ArGunManager.unity2argun("{command: 'connectDevice', DeviceID: 0, random: 1234}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, gun.openLinks());
        assertTrue(gun.isConnected());
    }

    @Test
    public void gunWithoutLicenseOrVibrationIsReportedAtOnce() throws Exception {
        // The gun lacks both the license and vibration characteristics, yet it still connects; the
        // answer simply has no license key and HasVibration is false.
        JSONObject uuids = gunArgs("license");
        uuids.remove("vibration");
        connectedGun(uuids);
        JSONObject state = sent("OnConnectState").get(0);
        assertTrue(state.getBoolean("IsSucc"));
        assertFalse(state.has("license"));
        assertFalse(state.getBoolean("HasVibration"));
    }

    @Test
    public void unsupportedGunFailsWithoutReconnecting() throws Exception {
        // A service UUID that no ConnectArgs entry names makes the connect fail once, with no
        // retry, and leaves the gun unconnected.
        JSONObject uuids = gunArgs("").put("service", "0000aaaa-0000-1000-8000-00805f9b34fb");
        GunStandIn gun = connectedGun(uuids);
        List<JSONObject> states = sent("OnConnectState");
        assertEquals(1, states.size());
        assertFalse(states.get(0).getBoolean("IsSucc"));
        assertFalse(gun.isConnected());
    }

    @Test
    public void notificationsReachUnityWithChangedRockerValuesOnly() throws Exception {
        GunStandIn gun = connectedGun(gunArgs(""));
        gun.notify("keyboard", new byte[]{1, 2, (byte) 0xFF});
        // Keyboard bytes reach Unity unsigned, so 0xFF is reported as 255.
        assertEquals("[1,2,255]", sent("OnKeyboard").get(0).getJSONArray("data").toString());

        gun.notify("rocker", new byte[]{90, 10, 20});
        // Only the last rocker value differs from the first notification, so this notification
        // adds one OnRockerChange (rocker 2, value 21) and no battery message.
        gun.notify("rocker", new byte[]{90, 10, 21});
        // Four rocker messages arrive in total across the three notifications. The last one
        // carries -22, so rocker values stay signed, unlike keyboard bytes. The battery value 90
        // is reported once and 80 once, which makes two battery messages.
        gun.notify("rocker", new byte[]{80, 0, 10, -22});
        List<JSONObject> rockers = sent("OnRockerChange");
        assertEquals(4, rockers.size());
        assertEquals(2, rockers.get(2).getInt("rocker"));
        assertEquals(21, rockers.get(2).getInt("value"));
        assertEquals(-22, rockers.get(3).getInt("value"));
        List<JSONObject> battery = sent("OnBatteryChange");
        assertEquals(2, battery.size());
        assertEquals(80, battery.get(1).getInt("value"));
    }

    @Test
    public void vibrationWritesThePowerOnceTheGunIsFree() throws Exception {
        GunStandIn gun = connectedGun(gunArgs(""));
        ArGunManager.unity2argun("{command: 'vibration', DeviceID: 0, power: 7}");
        // The second write is sent while the first is still pending, so the gun holds 7 until the
        // looper runs and lets the queued 9 through.
        ArGunManager.unity2argun("{command: 'vibration', DeviceID: 0, power: 9}");
        assertEquals(7, (int) gun.written("vibration"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(9, (int) gun.written("vibration"));
    }

    @Test
    public void unrequestedDropReconnects() throws Exception {
        GunStandIn gun = connectedGun(gunArgs(""));
        // A drop that Unity did not ask for is reported at once. The reconnect finishes after the
        // looper idles and gives a second OnConnectState.
        gun.drop();
        assertEquals(1, sent("OnDisconnectState").size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, sent("OnConnectState").size());
        assertTrue(gun.isConnected());
    }

    @Test
    public void disconnectDeviceClosesTheLinkWithoutReconnecting() throws Exception {
        GunStandIn gun = connectedGun(gunArgs(""));
        // An asked-for disconnect reports OnDisconnectState once and, unlike a drop, brings no
        // second OnConnectState.
        ArGunManager.unity2argun("{command: 'disconnectDevice', DeviceID: 0}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sent("OnDisconnectState").size());
        assertEquals(1, sent("OnConnectState").size());
        assertFalse(gun.isConnected());
    }

    @Test
    public void cleanArGunsDisconnectsAllAndRestartsTheIds() throws Exception {
        GunStandIn gun = connectedGun(gunArgs(""));
        // cleanArGuns answers OnCleanArGuns and disconnects the gun. The search started in
        // connectedGun is still running, so the same gun is found again, counted as new, and given
        // id 0.
        ArGunManager.unity2argun("{command: 'cleanArGuns'}");
        assertEquals(1, sent("OnCleanArGuns").size());
        assertFalse(gun.isConnected());

        gun.advertise();
        List<JSONObject> found = sent("OnNewDevice");
        assertEquals(2, found.size());
        assertEquals(0, found.get(1).getJSONObject("gun").getInt("id"));
    }
}
