/*
 * Stores string values encrypted with AES in app-private SharedPreferences and reports every
 * outcome back to native code through JNI callbacks. The public write, read and remove methods
 * each delegate to a static *Impl helper, catch any exception, and then call the matching native
 * callback exactly once with a success flag, the caller's callbackId and the instance's
 * miamiPointer. Each encrypt or decrypt rebuilds the key from scratch: the storage key, the
 * package name and a per-installation UUID are hashed with SHA-256 and cut to 16 bytes. Values are
 * checked for printable ASCII before and after each cipher step, leaving breadcrumbs when they
 * fail, and all storage access needs Cocos2dxActivity to have a context.
 */
package jp.co.cyberagent.miami.secure;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import jp.co.cyberagent.miami.logger.LoggerFactory;
import jp.co.cyberagent.miami.util.FirebaseCrashlyticsUtil;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Secure storage implementation using AES encryption
 * 
 * This class provides encryption using AES-128
 * Key derivation uses key string + package name + installation UUID
 */
public class SecureStorage {
    
    /**
     * Holds one Base64 ciphertext per storage key; it is a separate file from UUID_PREF_NAME, so
     * removeImpl clearing a key here cannot touch the installation UUID.
     */
    private static final String FILE_NAME = "miami_prefs";
    private static final String UUID_PREF_NAME = "miami_secure_prefs";
    /**
     * If this entry disappears, getInstallationUUID makes a new UUID, the derived key changes, and
     * values written earlier can no longer be decrypted to their former text.
     */
    private static final String UUID_PREF_KEY = "miami_installation_uuid";
    private static final String ALGORITHM = "AES";
    /**
     * No IV is passed to init, so decrypt can rebuild the cipher from the key alone; ciphertext
     * length is the UTF-8 length rounded up to the next multiple of 16, e.g. 5 bytes give 16 and
     * 16 bytes give 32, before Base64.
     */
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final String MIAMI_LOGGER_TAG = "SecureStorage";

    /**
     * Opaque native handle that is handed back unchanged in every callback; it stays 0 when the
     * no-argument constructor is used.
     */
    private long miamiPointer;
    
    public SecureStorage() {
        // No initialization needed
    }

    public SecureStorage(long miamiPointer) {
        this.miamiPointer = miamiPointer;
    }
    
    /**
     * Each public operation calls exactly one of these on the calling thread after its work ends,
     * on success or failure.
     */
    private native void onWrite(long miamiPointer, boolean success, long callbackId);
    private native void onRead(long miamiPointer, String value, boolean success, long callbackId);
    private native void onRemove(long miamiPointer, boolean success, long callbackId);

    /**
     * Write encrypted data to secure storage
     * The result is notified via JNI callback
     * 
     * @param key Storage key
     * @param value Value to store (will be encrypted before storage)
     * @param callbackId Callback ID for JNI
     */
    public void write(String key, String value, long callbackId) {
        // Any Exception from writeImpl, checked or runtime, becomes success=false, so the native
        // side always receives a callback instead of an exception.
        boolean success = false;
        try {
            writeImpl(key, value);
            success = true;
        } catch (Exception e) {
            LoggerFactory.getGeneral(MIAMI_LOGGER_TAG).error("[SecureStorage] write() failed for key: " + key + ", exception: " + e.getClass().getSimpleName() + " - " + e.getMessage());
            success = false;
        }
        onWrite(this.miamiPointer, success, callbackId);
    }

    /**
     * Read and decrypt data from secure storage
     * The result is notified via JNI callback
     * 
     * @param key Storage key
     * @param callbackId Callback ID for JNI
     */
    public void read(String key, long callbackId) {
        // A failed read reports "" with success false while a missing key reports "" with success
        // true, so native code must use the flag to tell them apart.
        String result = "";
        boolean success = false;
        try {
            result = readImpl(key);
            success = true;
        } catch (Exception e) {
            LoggerFactory.getGeneral(MIAMI_LOGGER_TAG).error("[SecureStorage] read() failed for key: " + key + ", exception: " + e.getClass().getSimpleName() + " - " + e.getMessage());
            result = "";
            success = false;
        }
        onRead(this.miamiPointer, result, success, callbackId);
    }

    /**
     * Remove a key from secure storage
     * The result is notified via JNI callback
     * 
     * @param key Storage key
     * @param callbackId Callback ID for JNI
     */
    public void remove(String key, long callbackId) {
        // Removing a key that was never stored still reports success, because SharedPreferences
        // treats it as a no-op.
        boolean success = false;
        try {
            removeImpl(key);
            success = true;
        } catch (Exception e) {
            LoggerFactory.getGeneral(MIAMI_LOGGER_TAG).error("[SecureStorage] remove() failed for key: " + key + ", exception: " + e.getClass().getSimpleName() + " - " + e.getMessage());
            success = false;
        }
        onRemove(this.miamiPointer, success, callbackId);
    }
    
    // ===== Validation helpers (breadcrumb logging) =====

    private static boolean isPrintableAscii(int codePoint) {
        // Accepts space (32) through tilde (126) plus tab; newline, carriage return and any
        // non-ASCII char such as 'é' (233) count as invalid.
        return (codePoint >= 32 && codePoint <= 126) || codePoint == 9; // allow tab (\t)
    }

    /**
     * Returns true for null or for the first char outside the printable set, e.g. "ab\ncd" logs
     * index=2 length=5; it only records, and callers continue with the value anyway.
     */
    private static boolean leaveValidationBreadcrumb(String label, String val) {
        if (val == null) {
            FirebaseCrashlyticsUtil.leaveBreadcrumb("[SecureStorage] validation failed: " + label + " value_hex=null", null, null);
            return true;
        }
        for (int i = 0; i < val.length(); i++) {
            if (!isPrintableAscii(val.charAt(i))) {
                // Only where the value breaks and its length leave the device, never the value.
                FirebaseCrashlyticsUtil.leaveBreadcrumb("[SecureStorage] validation failed: " + label + " index=" + i + " length=" + val.length(), null, null);
                return true;
            }
        }
        return false;
    }

    // ===== Private helper methods =====
    
    private static Context getApplicationContext() {
        // Returns null until the Cocos2dx activity has provided a context; every caller turns that
        // null into a GeneralSecurityException.
        Context context = Cocos2dxActivity.getContext();
        if (context != null) {
            return context.getApplicationContext();
        }
        return null;
    }

    /**
     * Get SharedPreferences instance
     * 
     * @return SharedPreferences instance or null if context not ready
     */
    private static SharedPreferences getSharedPreferences() {
        Context context = getApplicationContext();
        if (context == null) {
            return null;
        }
        // Shared by writeImpl, readImpl and removeImpl, so all three work on the same file.
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }
    
    /**
     * Get or generate installation UUID
     * The UUID is stored in its own preferences file
     * 
     * @param context Application context
     * @return Installation UUID
     * @throws GeneralSecurityException if UUID cannot be obtained or generated
     */
    private static String getInstallationUUID(Context context) throws GeneralSecurityException {
        // Any runtime failure here is wrapped as GeneralSecurityException so generateKey sees a
        // single failure type.
        try {
            SharedPreferences prefs = context.getSharedPreferences(UUID_PREF_NAME, Context.MODE_PRIVATE);
            String uuid = prefs.getString(UUID_PREF_KEY, null);
            
            // An empty stored UUID is treated like a missing one and replaced.
            if (uuid == null || uuid.isEmpty()) {
                // Generate new UUID on first run
                uuid = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(UUID_PREF_KEY, uuid);
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so a later call in the same process sees the new UUID immediately.
                editor.apply();
                LoggerFactory.getGeneral(MIAMI_LOGGER_TAG).info("[SecureStorage] Generated new installation UUID");
            }
            
            return uuid;
        } catch (Exception e) {
            LoggerFactory.getGeneral(MIAMI_LOGGER_TAG).error("[SecureStorage] Failed to get installation UUID: " + e.getClass().getSimpleName() + " - " + e.getMessage());
            throw new GeneralSecurityException("Failed to get installation UUID", e);
        }
    }
    
    /**
     * Generate encryption key from key string + package name + installation UUID
     * Format: "key|pkg:package_name|uuid:installation_uuid"
     * 
     * All three factors are required.
     * 
     * @param context Application context (required)
     * @param keyString User-provided key string (required)
     * @return Generated key bytes (16 bytes for AES-128)
     * @throws GeneralSecurityException if context is null, packageName is unavailable, or UUID cannot be obtained
     */
    private static byte[] generateKey(Context context, String keyString) throws GeneralSecurityException {
        // Checked again here even though encrypt and decrypt already checked, since this method
        // needs the context itself.
        if (context == null) {
            throw new GeneralSecurityException("Context is required for key generation");
        }
        
        // For keyString "token", package "com.example.app" and UUID u the material is
        // "token|pkg:com.example.app|uuid:u"; a null keyString is appended as the text "null".
        StringBuilder keyMaterial = new StringBuilder();
        keyMaterial.append(keyString);
        
        // Append package name - required
        try {
            String packageName = context.getPackageName();
            if (packageName == null || packageName.isEmpty()) {
                throw new GeneralSecurityException("Package name is required for key generation");
            }
            keyMaterial.append("|pkg:").append(packageName);
        } catch (Exception e) {
            LoggerFactory.getGeneral(MIAMI_LOGGER_TAG).error("[SecureStorage] Failed to get package name: " + e.getClass().getSimpleName() + " - " + e.getMessage());
            throw new GeneralSecurityException("Failed to get package name", e);
        }
        
        // Append installation UUID - required
        String uuid = getInstallationUUID(context);
        if (uuid == null || uuid.isEmpty()) {
            throw new GeneralSecurityException("Installation UUID is required for key generation");
        }
        keyMaterial.append("|uuid:").append(uuid);
        
        // Identical material always yields identical bytes, which is how decrypt reproduces
        // encrypt's key without storing it.
        return generateKeyFromString(keyMaterial.toString());
    }
    
    /**
     * Generate encryption key from string using SHA-256
     * 
     * @param keyMaterial Key material string
     * @return Key bytes (16 bytes for AES-128)
     */
    private static byte[] generateKeyFromString(String keyMaterial) throws GeneralSecurityException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // SHA-256 yields 32 bytes; only the first 16 are copied below and the last 16 are
            // dropped.
            byte[] hashBytes = digest.digest(keyMaterial.getBytes(StandardCharsets.UTF_8));
            
            // Take first 128 bits (16 bytes) for AES-128
            byte[] key = new byte[16];
            System.arraycopy(hashBytes, 0, key, 0, 16);
            
            return key;
        } catch (Exception e) {
            LoggerFactory.getGeneral(MIAMI_LOGGER_TAG).error("[SecureStorage] Failed to generate key with SHA-256");
            throw new GeneralSecurityException("Failed to generate encryption key", e);
        }
    }
    
    /**
     * Encrypt plain text using AES with explicit key string
     * 
     * @param keyString Key string used for key derivation
     * @param plainText Plain text to encrypt
     * @return Base64 encoded encrypted text
     */
    private static String encrypt(String keyString, String plainText) throws GeneralSecurityException {
        // Resolved per call instead of cached, so encryption fails until the activity context
        // exists.
        Context context = getApplicationContext();
        if (context == null) {
            throw new GeneralSecurityException("Application context is not ready");
        }
        
        try {
            // Generate encryption key from keyString + package name + installation UUID
            byte[] keyBytes = generateKey(context, keyString);
            SecretKeySpec secretKey = new SecretKeySpec(keyBytes, ALGORITHM);
            
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);

            // A null plainText throws NullPointerException here, which the final catch wraps as
            // "Encryption failed".
            byte[] encryptedBytes = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            
            // NO_WRAP keeps the output on one line with no trailing newline, and the Base64
            // alphabet is all printable ASCII, so the output check in writeImpl passes for it.
            return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            LoggerFactory.getGeneral(MIAMI_LOGGER_TAG).error("[SecureStorage] encrypt() NoSuchAlgorithmException for key: " + keyString + ", algorithm: " + ALGORITHM);
            throw new GeneralSecurityException("AES algorithm is not available on this device", e);
        } catch (NoSuchPaddingException e) {
            LoggerFactory.getGeneral(MIAMI_LOGGER_TAG).error("[SecureStorage] encrypt() NoSuchPaddingException for key: " + keyString);
            throw new GeneralSecurityException("PKCS5Padding is not available on this device", e);
        } catch (GeneralSecurityException e) {
            LoggerFactory.getGeneral(MIAMI_LOGGER_TAG).error("[SecureStorage] encrypt() GeneralSecurityException for key: " + keyString + ": " + e.getClass().getSimpleName() + " - " + e.getMessage());
            throw e;
        } catch (Exception e) {
            LoggerFactory.getGeneral(MIAMI_LOGGER_TAG).error("[SecureStorage] encrypt() unexpected exception for key: " + keyString + ": " + e.getClass().getSimpleName() + " - " + e.getMessage());
            throw new GeneralSecurityException("Encryption failed", e);
        }
    }
    
    /**
     * Decrypt encrypted text using AES with explicit key string
     * 
     * @param keyString Key string used for key derivation
     * @param encryptedData Base64 encoded encrypted data
     * @return Decrypted plain text
     */
    private static String decrypt(String keyString, String encryptedData) throws GeneralSecurityException {
        Context context = getApplicationContext();
        if (context == null) {
            throw new GeneralSecurityException("Application context is not ready");
        }
        
        try {
            // Generate decryption key from keyString + package name + installation UUID
            byte[] keyBytes = generateKey(context, keyString);
            SecretKeySpec secretKey = new SecretKeySpec(keyBytes, ALGORITHM);
            
            // Uses the same transformation as encrypt; a mismatch here would make every stored
            // value unreadable.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey);

            // Malformed Base64 throws IllegalArgumentException, which the final catch wraps as
            // "Decryption failed"; a changed key or corrupted ciphertext usually fails at doFinal
            // with BadPaddingException and goes through the GeneralSecurityException branch.
            byte[] encryptedBytes = Base64.decode(encryptedData, Base64.NO_WRAP);
            byte[] plainTextBytes = cipher.doFinal(encryptedBytes);
            
            // Reverses the UTF-8 encoding used by encrypt, so non-ASCII text round-trips intact.
            return new String(plainTextBytes, StandardCharsets.UTF_8);
        } catch (NoSuchAlgorithmException e) {
            LoggerFactory.getGeneral(MIAMI_LOGGER_TAG).error("[SecureStorage] decrypt() NoSuchAlgorithmException for key: " + keyString + ", algorithm: " + ALGORITHM);
            throw new GeneralSecurityException("AES algorithm is not available on this device", e);
        } catch (NoSuchPaddingException e) {
            LoggerFactory.getGeneral(MIAMI_LOGGER_TAG).error("[SecureStorage] decrypt() NoSuchPaddingException for key: " + keyString);
            throw new GeneralSecurityException("PKCS5Padding is not available on this device", e);
        } catch (GeneralSecurityException e) {
            LoggerFactory.getGeneral(MIAMI_LOGGER_TAG).error("[SecureStorage] decrypt() GeneralSecurityException for key: " + keyString + ": " + e.getClass().getSimpleName() + " - " + e.getMessage());
            throw e;
        } catch (Exception e) {
            LoggerFactory.getGeneral(MIAMI_LOGGER_TAG).error("[SecureStorage] decrypt() unexpected exception for key: " + keyString + ": " + e.getClass().getSimpleName() + " - " + e.getMessage());
            throw new GeneralSecurityException("Decryption failed", e);
        }
    }
    
    /**
     * Implementation of write operation
     * This method contains the actual logic for writing encrypted data to storage
     * 
     * @param key Storage key
     * @param value Value to store (will be encrypted before storage)
     * @throws GeneralSecurityException if encryption, key generation, or storage access fails
     */
    private static void writeImpl(String key, String value) throws GeneralSecurityException {
        // A null result means the context is not ready yet; reported as a GeneralSecurityException
        // so write() sends success=false.
        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) {
            throw new GeneralSecurityException("Application context is not ready");
        }
        
        String encryptedValue;
        try {
            // Input and output checks both run before the flags are combined, so one logException
            // call covers either failure while the value is still stored.
            boolean invalidInput = leaveValidationBreadcrumb("writeImpl input key=" + key, value);
            encryptedValue = encrypt(key, value);
            boolean invalidOutput = leaveValidationBreadcrumb("writeImpl output key=" + key, encryptedValue);
            if (invalidInput | invalidOutput) {
                FirebaseCrashlyticsUtil.logException("secure_storage validation failed", "writeImpl key=" + key + " invalid value detected");
            }
            
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, encryptedValue);
            // apply() returns before the disk write finishes, so success means the in-memory
            // preferences hold the new ciphertext; a later disk error is not reported back.
            editor.apply();
        } catch (Exception e) {
            LoggerFactory.getGeneral(MIAMI_LOGGER_TAG).error("[SecureStorage] writeImpl() encrypt failed for key: " + key);
            // Rethrowing the caught variable unchanged lets the method keep its narrow throws
            // clause, because the try block only throws GeneralSecurityException or unchecked
            // exceptions.
            throw e;
        }
    }
    
    /**
     * Implementation of read operation
     * This method contains the actual logic for reading encrypted data from storage
     * 
     * @param key Storage key
     * @return Decrypted value or empty string if key doesn't exist
     * @throws GeneralSecurityException if decryption or storage access fails
     */
    private static String readImpl(String key) throws GeneralSecurityException {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) {
            throw new GeneralSecurityException("Application context is not ready");
        }
        
        // The "" default makes a missing key return "" below without calling decrypt or key
        // generation.
        String encryptedValue = prefs.getString(key, "");
        
        if (encryptedValue == null || encryptedValue.isEmpty()) {
            return "";
        }
        
        // Runs on the stored ciphertext before decryption and on the plaintext after it, matching
        // the checks in writeImpl; any decrypt failure propagates before the output check.
        boolean invalidInput = leaveValidationBreadcrumb("readImpl input key=" + key, encryptedValue);
        String out = decrypt(key, encryptedValue);
        boolean invalidOutput = leaveValidationBreadcrumb("readImpl output key=" + key, out);
        if (invalidInput | invalidOutput) {
            FirebaseCrashlyticsUtil.logException("secure_storage validation failed", "readImpl key=" + key + " invalid value detected");
        }
        return out;
    }
    
    /**
     * Implementation of remove operation
     * This method contains the actual logic for removing data from storage
     * 
     * @param key Storage key
     * @throws GeneralSecurityException if storage access fails
     */
    private static void removeImpl(String key) throws GeneralSecurityException {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) {
            throw new GeneralSecurityException("Application context is not ready");
        }
        
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        // Like writeImpl, the removal is visible in memory at once and reaches disk
        // asynchronously.
        editor.apply();
    }
}
