/*
 * Callback that receives a login token, nickname and icon URL.
 */
package login.movnow.com.loginsdk;

public interface Login {
     void login(String token,String nick,String iconUrl);
}
