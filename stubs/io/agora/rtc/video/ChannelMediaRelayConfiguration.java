/*
 * Stand-in for the Agora RTC SDK 3.x (io.agora.rtc.video.ChannelMediaRelayConfiguration): where a
 * host relays its media stream. Only passed through by the app; the stand-in engine checks that one
 * is given.
 */
package io.agora.rtc.video;

/**
 * Empty in this stub, unlike the Agora SDK's class, which holds the source and destination
 * channels given through its setters.
 */
public class ChannelMediaRelayConfiguration {
}
