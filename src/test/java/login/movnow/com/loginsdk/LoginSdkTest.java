/*
 * Tests of the LoginSdk singleton after init with a fresh activity. Its two login calls start the
 * social apps' login activities with the package and title as extras. A social login broadcast
 * then reaches every registered observer until that observer is removed with
 * unregisterTemperatureObserver or onDestory unregisters the receiver.
 */
package login.movnow.com.loginsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.calnotor.arflyfight.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginSdkTest {
    private MainActivity activity;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Init is what lets the broadcast reach LoginSdk, as the receiver check at the end of the
        // observer test shows once onDestory has run.
        LoginSdk.getInstance().init(activity);
    }

    private void socialAppLogsIn() {
        activity.sendBroadcast(new Intent(LoginSdk.ACTION_LOGIN_AVAILABLE)
                .putExtra("token", "tok").putExtra("nick", "Ann").putExtra("icon", "http://icon"));
        // Idling the looper delivers the broadcast to the receiver before the test checks the
        // observers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thirdLoginStartsTheSocialAppsLoginActivity() {
        LoginSdk.getInstance().ThirdLogin("com.Calnotor.MultiPlayer", "AR Gun");
        Intent social = shadowOf(activity).getNextStartedActivity();
        // ThirdLogin targets an explicit activity class and passes the package name and title as
        // extras.
        assertEquals("com.veclink.social.main.ThirdGameLoginActivity", social.getComponent().getClassName());
        assertEquals("com.Calnotor.MultiPlayer", social.getStringExtra("packageName"));
        assertEquals("AR Gun", social.getStringExtra("title"));

        LoginSdk.getInstance().leMuThirdLogin("com.Calnotor.MultiPlayer", "AR Gun");
        Intent leMu = shadowOf(activity).getNextStartedActivity();
        // leMuThirdLogin targets a different package but still passes the title.
        assertEquals("com.veclink.sociallemu", leMu.getComponent().getPackageName());
        assertEquals("AR Gun", leMu.getStringExtra("title"));
    }

    @Test
    public void loginBroadcastReachesTheRegisteredObserversUntilUnregisteredOrDestroyed() {
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        Login firstObserver = (token, nick, iconUrl) -> first.add(token + " " + nick + " " + iconUrl);
        LoginSdk.getInstance().registerLoginObserver(firstObserver);
        LoginSdk.getInstance().registerLoginObserver((token, nick, iconUrl) -> second.add(nick));
        socialAppLogsIn();
        assertEquals(List.of("tok Ann http://icon"), first);
        assertEquals(List.of("Ann"), second);

        // unregisterTemperatureObserver removes only firstObserver, so the next broadcast reaches
        // the second observer alone.
        LoginSdk.getInstance().unregisterTemperatureObserver(firstObserver);
        socialAppLogsIn();
        assertEquals(1, first.size());
        assertEquals(2, second.size());

        // After onDestory, a broadcast reaches no observer and no receiver is left for the action.
        LoginSdk.getInstance().onDestory();
        socialAppLogsIn();
        assertEquals(2, second.size());
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(
                new Intent(LoginSdk.ACTION_LOGIN_AVAILABLE)).isEmpty());
    }
}
