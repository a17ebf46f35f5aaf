/*
 * Stand-in for the Agora RTC SDK 3.x (io.agora.rtc.internal.EncryptionConfig): the built-in
 * encryption mode and its key.
 */
package io.agora.rtc.internal;

public class EncryptionConfig {
    public int encryptionMode = 1;
    public String encryptionKey;
}
