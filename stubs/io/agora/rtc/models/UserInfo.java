/*
 * Stand-in for the Agora RTC SDK 3.x (io.agora.rtc.models.UserInfo): a user's uid and account name,
 * filled in by the engine.
 */
package io.agora.rtc.models;

public class UserInfo {
    public int uid;
    public String userAccount;

    public UserInfo() {
    }
}
