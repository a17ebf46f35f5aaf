/*
 * Stand-in for the Agora RTC SDK 3.x (io.agora.rtc.models.ChannelMediaOptions): whether a joining
 * user subscribes to the others' audio and video at once.
 */
package io.agora.rtc.models;

public class ChannelMediaOptions {
    public boolean autoSubscribeAudio = true;
    public boolean autoSubscribeVideo = true;
}
