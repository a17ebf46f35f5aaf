/*
 * Encrypts and decrypts strings with a caller-named javax.crypto algorithm and a string key. Each
 * public method checks its arguments, builds a fresh Cipher through initCipher, and wraps checked
 * crypto or encoding errors in CipherException. Ciphertext travels as Base64 text in encrypt and
 * decrypt, and as raw bytes in decryptByte. For exactly "AES", the key bytes are fitted to one of
 * the three AES key sizes; any other algorithm uses the key's UTF-8 bytes as they are.
 */
package jp.co.cyberagent.base;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cipher EncryptとDecrypt処理のUtilクラスです
 */
final class CipherUtil {

    public static class CipherException extends Exception {
        public CipherException(Throwable cause) {
            super(cause);
        }

        public CipherException(String detailMessage) {
            super(detailMessage);
        }
    }

    private CipherUtil() {
    }

    private static final String TAG = CipherUtil.class.getSimpleName();
    private static final String AES = "AES";
    private static final String ENCODING = "UTF-8";
    private static final int AES_KEY_LENGTH_16 = 16;
    private static final int AES_KEY_LENGTH_24 = 24;
    private static final int AES_KEY_LENGTH_32 = 32;

    /**
     * Returns the ciphertext as Base64 text. With Base64.DEFAULT this text includes line breaks,
     * which decrypt accepts.
     */
    public static String encrypt(String algorithm, String key, String source) throws CipherException {
        // Check algorithm
        checkAlgorithm(algorithm);

        // Check key
        checkKey(key);

        // A null or empty source returns null. This check runs after the algorithm and key checks,
        // so an empty key still throws.
        if (TextUtils.isEmpty(source)) {
            return null;
        }

        Cipher cipher = initCipher(algorithm, key, Cipher.ENCRYPT_MODE);
        try {
            byte[] encoded = cipher.doFinal(getBytes(source));
            return Base64.encodeToString(encoded, Base64.DEFAULT);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            throw new CipherException(e);
        }
    }

    /**
     * The reverse of encrypt: Base64 text in, UTF-8 plaintext out. Malformed Base64 makes
     * Base64.decode throw IllegalArgumentException, which is not wrapped.
     */
    public static String decrypt(String algorithm, String key, String source) throws CipherException {
        // Check algorithm
        checkAlgorithm(algorithm);

        // Check key
        checkKey(key);

        if (TextUtils.isEmpty(source)) {
            return null;
        }
        Cipher cipher = initCipher(algorithm, key, Cipher.DECRYPT_MODE);
        try {
            // Decoding works on the UTF-8 bytes of the Base64 text, so line breaks produced by
            // encrypt are fine.
            byte[] encoded = cipher.doFinal(Base64.decode(getBytes(source), Base64.DEFAULT));
            return new String(encoded, ENCODING);
        } catch (UnsupportedEncodingException | IllegalBlockSizeException | BadPaddingException e) {
            throw new CipherException(e);
        }
    }

    /**
     * Same as decrypt, but takes raw ciphertext bytes with no Base64 step.
     */
    public static String decryptByte(String algorithm, String key, byte[] source) throws CipherException {
        checkAlgorithm(algorithm);
        checkKey(key);

        // Only null returns early here; an empty array still goes to the cipher.
        if (source == null) {
            return null;
        }

        Cipher cipher = initCipher(algorithm, key, Cipher.DECRYPT_MODE);
        try {
            byte[] encoded = cipher.doFinal(source);
            return new String(encoded, ENCODING);
        } catch (UnsupportedEncodingException | IllegalBlockSizeException | BadPaddingException e) {
            throw new CipherException(e);
        }
    }

    private static void checkAlgorithm(String algorithm) throws CipherException {
        if (TextUtils.isEmpty(algorithm)) {
            throw new CipherException("algorithm is empty.");
        }
    }

    private static void checkKey(String key) throws CipherException {
        if (TextUtils.isEmpty(key)) {
            throw new CipherException("key is empty.");
        }
    }

    private static Cipher initCipher(String algorithm, String key, int opmode) throws CipherException {
        // The spec is named with the same algorithm string that is passed to Cipher.getInstance.
        byte[] keyBytes = getKeyBytes(algorithm, key);
        SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, algorithm);
        try {
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(opmode, secretKeySpec);
            return cipher;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
            throw new CipherException(e);
        }
    }

    private static byte[] getKeyBytes(String algorithm, String key) throws CipherException {
        // The comparison is exact and case-sensitive. Any other string, including an "AES/..."
        // transformation, uses the key's raw UTF-8 bytes.
        if (!algorithm.equals(AES)) {
            return getBytes(key);
        }

        // Align length to { 16 bytes | 24 bytes | 32 bytes }
        int keyLength = getKeyLength(key);
        // Worked example: a 20-character key gives a 24-byte array whose first 20 bytes come from
        // the key and whose last 4 stay zero; a 40-character key keeps its first 32 bytes.
        byte[] keyBytes = new byte[keyLength];
        Arrays.fill(keyBytes, (byte) 0x00);
        // Drop bytes beyond the aligned key length
        System.arraycopy(getBytes(key), 0, keyBytes, 0, Math.min(key.length(), keyLength));
        return keyBytes;
    }

    private static byte[] getBytes(String string) throws CipherException {
        try {
            return string.getBytes(ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new CipherException(e);
        }
    }

    /**
     * Chooses the size from the key's character count: up to 16 gives 16, 17 to 24 gives 24, and
     * anything longer gives 32.
     */
    private static int getKeyLength(String key) {
        int length = key.length();
        if (length <= AES_KEY_LENGTH_16) {
            return AES_KEY_LENGTH_16;
        } else if (length <= AES_KEY_LENGTH_24) {
            return AES_KEY_LENGTH_24;
        } else {
            return AES_KEY_LENGTH_32;
        }
    }

    /**
     * Passing this value as the algorithm selects the fitted-key path in getKeyBytes.
     */
    public static String getAlgorithmAes() {
        return AES;
    }
}
