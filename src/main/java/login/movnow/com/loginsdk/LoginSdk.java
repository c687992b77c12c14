/*
 * Connects an app to an external login app through a single shared instance from getInstance.
 * ThirdLogin or leMuThirdLogin opens an activity in another package by explicit class name,
 * passing the caller's package name and a title. The login result comes back as an
 * ACTION_LOGIN_AVAILABLE broadcast with token, nick and icon extras, which the receiver forwards
 * to every registered Login observer. init must run first, since both launch methods and the
 * receiver registration use the context it stores. onDestory ends the cycle.
 */
package login.movnow.com.loginsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LoginSdk {
    private Context mContext;
    private static LoginSdk loginSdk = new LoginSdk();
    private List<Login> loginObserver = new ArrayList<Login>();
    private Login loginListener;
    public static String ACTION_LOGIN_AVAILABLE = "ACTION_LOGIN_AVAILABLE";
    /**
     * Besides storing the context, this empties the observer list, so observers registered before
     * init are dropped.
     */
    public void init(Context context){
        mContext = context;
        loginObserver.clear();
        IntentFilter intentFilter =  new IntentFilter();
        intentFilter.addAction(ACTION_LOGIN_AVAILABLE);
        mContext.registerReceiver(loginReceiver,intentFilter);
    }
    public static LoginSdk getInstance(){
        return loginSdk;
    }

    /**
     * Starts the activity with packageName and title as extras.
     */
    public void ThirdLogin(String packageName,String title){

        Intent intents =new Intent();
        intents.setClassName("com.veclink.social", "com.veclink.social.main.ThirdGameLoginActivity");
        Bundle bundle = new Bundle();
        bundle.putCharSequence("packageName", packageName);
        bundle.putCharSequence("title", title);
        intents.putExtras(bundle);
        mContext.startActivity(intents);

    }

    /**
     * Same as ThirdLogin but targets a different package.
     */
    public void leMuThirdLogin(String packageName,String title){

        Intent intents =new Intent();
        intents.setClassName("com.veclink.sociallemu", "com.veclink.sociallemu.main.ThirdGameLoginActivity");
        Bundle bundle = new Bundle();
        bundle.putCharSequence("packageName", packageName);
        bundle.putCharSequence("title", title);
        intents.putExtras(bundle);
        mContext.startActivity(intents);

    }

    public void registerLoginObserver(Login observer){
        loginObserver.add(observer);
    }
    /**
     * Removes one matching observer; an observer that was never added leaves the list unchanged.
     */
    public void unregisterTemperatureObserver(Login observer) {
        loginObserver.remove(observer);
    }
    /**
     * Clears observers, then unregisters the receiver. Any exception is swallowed, so a call
     * before init, with mContext still null, fails silently.
     */
    public void onDestory(){
        try {
            loginObserver.clear();
            mContext.unregisterReceiver(loginReceiver);
        }catch (Exception e){

        }
    }
    BroadcastReceiver loginReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ACTION_LOGIN_AVAILABLE)) {
                String token = intent.getStringExtra("token");
                String nick= intent.getStringExtra("nick");
                String icon = intent.getStringExtra("icon");

                // The token itself is kept out of the log
                Log.i("LoginSdk", "token="+(token != null ? "***" : null)
                        +"nick="+nick
                        +"icon="+icon
                );

                // Every observer gets the same values, in registration order; any missing extra
                // arrives as null.
                for(Login login:loginObserver){
                    login.login(token,nick,icon);
                }
            }
        }
    };
}
