/*
 * Stand-in for the Agora RTC SDK 3.x (io.agora.rtc.models.ClientRoleOptions): the latency level of
 * an audience member (1 low latency, 2 ultra-low latency).
 */
package io.agora.rtc.models;

public class ClientRoleOptions {
    public int audienceLatencyLevel = 2;
}
