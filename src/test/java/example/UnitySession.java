/*
 * Each session line is dispatched by its first word. Plug-in commands go to ArGunManager,
 * MainActivity or VersionManager; the login and social lines drive LoginSdk and its broadcast; gun
 * lines steer GunStandIn guns kept by address. After each line the main looper is idled and only
 * the Unity log entries not printed before are shown. Guns created by a gun line take the UUID set
 * from the most recent argun init, so an init must come before them.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Process;

import com.bluetooth.argun.ArGunManager;
import com.bluetooth.gun.GunStandIn;
import com.calnotor.arflyfight.MainActivity;
import com.lansanor.versionmanager.VersionManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import login.movnow.com.loginsdk.LoginSdk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/**
 * Starts the app as Android does and plays Unity's part from a session file (-Dsession=FILE), a
 * command a line; after each line it prints what the plug-ins sent to Unity. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class UnitySession {
    /** The license characteristic's UUID, the gun's own (ConnectArgs' default). */
    private static final String LICENSE = "000099d4-be61-4658-8275-27620e352019";

    private MainActivity activity;
    /**
     * gunUuids is null until an argun init line is played.
     */
    private JSONObject gunUuids;
    private final HashMap<String, GunStandIn> guns = new HashMap<>();
    /**
     * printed is the index of the first Unity log entry not yet shown; it carries across lines so
     * each entry is printed once.
     */
    private int printed;

    @Test
    public void run() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        LoginSdk.getInstance().init(activity);
        // The observer prints only whether a token arrived, never the token itself.
        LoginSdk.getInstance().registerLoginObserver((token, nick, iconUrl) -> System.out.println(
                "  Login observer: token " + (token != null ? "received" : "missing") + ", nick " + nick + ", icon " + iconUrl));

        for (String line : Files.readAllLines(Paths.get(System.getProperty("session")))) {
            // The # test runs on the untrimmed line, so an indented # line is played as a command
            // and fails as unknown.
            if (line.isBlank() || line.startsWith("#"))
                continue;
            System.out.println("> " + line);
            // The line is split into the first word and the rest. A one-word line gives a single
            // element, so every case but a bad first word fails on line[1].
            play(line.trim().split(" ", 2));
            // Idling lets callbacks posted to the main looper run before their messages are
            // printed.
            shadowOf(Looper.getMainLooper()).idle();
            List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
            for (; printed < messages.size(); printed++)
                System.out.println("  to Unity " + messages.get(printed).msg);
        }
    }

    private void play(String[] line) throws Exception {
        switch (line[0]) {
            case "argun":
                JSONObject json = new JSONObject(line[1]);
                if (json.getString("command").equals("init"))
                    gunUuids = new JSONObject(json.getJSONArray("ConnectArgs").getJSONObject(0).toString()).put("license", LICENSE);
                ArGunManager.unity2argun(line[1]);
                break;
            case "commplatform":
                activity.unity2commplatform(line[1]);
                // Only an exit command finishes the activity, and the kill is recorded by
                // ShadowProcess instead of ending the run.
                if (activity.isFinishing())
                    System.out.println("  activity finished, process killed: " + ShadowProcess.wasKilled(Process.myPid()));
                break;
            case "update":
                // The expected form is "update URL AUTHORITY".
                String[] update = line[1].split(" ");
                VersionManager.UpdateApp(update[0], update[1]);
                // This waits on the serial executor in the same way as
                // VersionManagerTest.awaitUpdate.
                CountDownLatch done = new CountDownLatch(1);
                AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
                done.await();
                System.out.println("  UpdateProcessing() = " + VersionManager.UpdateProcessing());
                Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
                System.out.println("  install started: " + (install == null ? "none"
                        : install.getAction() + " " + install.getData() + " " + install.getType()));
                break;
            case "login":
                // The expected form is "login METHOD PACKAGE TITLE"; the title may contain spaces,
                // and any method other than ThirdLogin plays leMuThirdLogin.
                String[] login = line[1].split(" ", 3);
                if (login[0].equals("ThirdLogin"))
                    LoginSdk.getInstance().ThirdLogin(login[1], login[2]);
                else
                    LoginSdk.getInstance().leMuThirdLogin(login[1], login[2]);
                // Both login calls start an activity, so started is assumed non-null here.
                Intent started = shadowOf(activity).getNextStartedActivity();
                System.out.println("  activity started: " + started.getComponent() + " " + started.getExtras());
                break;
            case "social":
                // The expected form is "social TOKEN NICK ICON", sent as the broadcast that
                // LoginSdk listens for.
                String[] social = line[1].split(" ", 3);
                activity.sendBroadcast(new Intent(LoginSdk.ACTION_LOGIN_AVAILABLE)
                        .putExtra("token", social[0]).putExtra("nick", social[1]).putExtra("icon", social[2]));
                break;
            case "gun":
                gun(line[1].split(" "));
                break;
            default:
                throw new IllegalArgumentException("unknown line: " + String.join(" ", line));
        }
    }

    private void gun(String[] args) throws Exception {
        // The forms are "ADDR drop", "ADDR NAME", which creates and advertises a gun and replaces
        // one at the same address, and "ADDR ROLE HEX...". Because drop is checked first, a gun
        // cannot be named drop.
        if (args[1].equals("drop")) {
            guns.get(args[0]).drop();
        } else if (args.length == 2) {
            guns.put(args[0], new GunStandIn(args[0], args[1], gunUuids));
            guns.get(args[0]).advertise();
        } else {
            byte[] value = new byte[args.length - 2];
            for (int i = 0; i < value.length; i++)
                value[i] = (byte) Integer.parseInt(args[i + 2], 16);
            guns.get(args[0]).notify(args[1], value);
        }
    }
}
