/*
 * Reads values kept in encrypted files: a token stored per user id, and a single device file
 * holding an id and a token. Each read picks a file name from the id and the production flag and
 * loads the text from the app's private files; device reads also fall back to a .parrot folder on
 * external storage. The text is then Base64-decoded, AES-decrypted with a key derived from a fixed
 * string, and one field is taken from the resulting JSON. Public read methods return "" instead of
 * null whenever the context, file, decryption or field is missing. The delete methods remove the
 * same file names from both locations.
 */
package jp.co.cyberagent.miami.legacy_base;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and keep no state, so every call reads and decrypts the file again.
 */
public class LegacyBaseHelper {
    private static final String AES_ALGORITHM = "AES";
    private static final String CHARSET = "UTF-8";
    
    /**
     * Padded by getKeyBytes to an AES key size; changing it makes every existing file fail to
     * decrypt, so the reads return "".
     */
    private static final String ENCRYPTION_KEY = "local-data.example";
    /**
     * The three valid AES key sizes in bytes, used by getKeyLength to round the key length up.
     */
    private static final int AES_KEY_LENGTH_16 = 16;
    private static final int AES_KEY_LENGTH_24 = 24;
    private static final int AES_KEY_LENGTH_32 = 32;

    /**
     * Unlike the device reads, only the internal file is tried here, although deleteUserToken also
     * removes an external copy.
     */
    public static String readUserToken(String id, boolean isProduction) {
        Context context = Cocos2dxActivity.getContext();
        if (context == null) {
            return "";
        }

        if (TextUtils.isEmpty(id)) {
            return "";
        }

        try {
            // The naming helpers take a development flag, so the production flag is inverted
            // before use.
            boolean isDevelopment = !isProduction;
            String fileName = generateFileName(id, isDevelopment);
            
            String encryptedData = readFromInternal(context, fileName);
            if (TextUtils.isEmpty(encryptedData)) {
                return "";
            }

            String decryptedData = decrypt(encryptedData);
            if (TextUtils.isEmpty(decryptedData)) {
                return "";
            }

            String token = extractTokenFromJson(decryptedData);
            // A decrypted file without a "token" field yields null from the extractor, which
            // becomes "".
            return token != null ? token : "";

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The internal file wins; the external copy is read only when the internal one is missing or
     * empty.
     */
    public static String readDeviceId(boolean isProduction) {
        Context context = Cocos2dxActivity.getContext();
        if (context == null) {
            return "";
        }

        try {
            boolean isDevelopment = !isProduction;
            String fileName = generateDeviceFileName(isDevelopment);
            
            String encryptedData = readFromInternal(context, fileName);
            
            if (TextUtils.isEmpty(encryptedData)) {
                encryptedData = readFromExternal(context, fileName);
            }
            
            if (TextUtils.isEmpty(encryptedData)) {
                return "";
            }

            String decryptedData = decrypt(encryptedData);
            if (TextUtils.isEmpty(decryptedData)) {
                return "";
            }

            String deviceId = extractDeviceIdFromJson(decryptedData);
            return deviceId != null ? deviceId : "";

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Reads the same device file as readDeviceId, taking the "token" field instead of "id".
     */
    public static String readDeviceToken(boolean isProduction) {
        Context context = Cocos2dxActivity.getContext();
        if (context == null) {
            return "";
        }

        try {
            boolean isDevelopment = !isProduction;
            String fileName = generateDeviceFileName(isDevelopment);
            
            String encryptedData = readFromInternal(context, fileName);
            
            if (TextUtils.isEmpty(encryptedData)) {
                encryptedData = readFromExternal(context, fileName);
            }
            
            if (TextUtils.isEmpty(encryptedData)) {
                return "";
            }

            String decryptedData = decrypt(encryptedData);
            if (TextUtils.isEmpty(decryptedData)) {
                return "";
            }

            String token = extractDeviceTokenFromJson(decryptedData);
            return token != null ? token : "";

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The external part has its own try, so a failure there is only logged after the internal
     * delete has already run; results of delete() are ignored.
     */
    public static void deleteUserToken(String id, boolean isProduction) {
        Context context = Cocos2dxActivity.getContext();
        if (context == null) {
            return;
        }
        if (TextUtils.isEmpty(id)) {
            return;
        }
        try {
            String fileName = generateFileName(id, !isProduction);

            File internal = context.getFileStreamPath(fileName);
            if (internal.exists()) {
                internal.delete();
            }

            try {
                String state = Environment.getExternalStorageState();
                // Uses the same mount check and paths as readFromExternal, so the file deleted is
                // the one that would have been read.
                if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    File external;
                    // From Android Q on, the app-specific external directory is used; before that,
                    // a fixed path under the external storage root that does not follow the
                    // running app's package name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        File extDir = context.getExternalFilesDir(null);
                        if (extDir != null) {
                            external = new File(extDir, ".parrot/" + fileName);
                            if (external.exists()) {
                                external.delete();
                            }
                        }
                    } else {
                        File storageDir = Environment.getExternalStorageDirectory();
                        external = new File(storageDir, "Android/data/jp.co.cyberagent.base/files/.parrot/" + fileName);
                        if (external.exists()) {
                            external.delete();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the shared device file, so readDeviceId and readDeviceToken both return ""
     * afterwards; with no inner try, an error in the external part goes straight to the outer
     * catch.
     */
    public static void deleteDeviceId(boolean isProduction) {
        Context context = Cocos2dxActivity.getContext();
        if (context == null) {
            return;
        }
        try {
            String fileName = generateDeviceFileName(!isProduction);

            File internal = context.getFileStreamPath(fileName);
            if (internal.exists()) {
                internal.delete();
            }

            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                File external;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    File extDir = context.getExternalFilesDir(null);
                    if (extDir != null) {
                        external = new File(extDir, ".parrot/" + fileName);
                        if (external.exists()) {
                            external.delete();
                        }
                    }
                } else {
                    File storageDir = Environment.getExternalStorageDirectory();
                    external = new File(storageDir, "Android/data/jp.co.cyberagent.base/files/.parrot/" + fileName);
                    if (external.exists()) {
                        external.delete();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: id "42" gives "stg_42_ut" in development and "42_ut" in production; the id is
     * inserted as given.
     */
    private static String generateFileName(String id, boolean isDevelopment) {
        if (isDevelopment) {
            return "stg_" + id + "_ut";
        } else {
            return id + "_ut";
        }
    }

    /**
     * One device file per environment: "stg_di" for development and "di" for production.
     */
    private static String generateDeviceFileName(boolean isDevelopment) {
        if (isDevelopment) {
            return "stg_di";
        } else {
            return "di";
        }
    }

    /**
     * Returns null when the file is absent and "" when it is empty; read errors are thrown to the
     * caller, unlike readFromExternal.
     */
    private static String readFromInternal(Context context, String fileName) throws IOException {
        File file = context.getFileStreamPath(fileName);
        if (!file.exists()) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        
        try {
            reader = new BufferedReader(
                new InputStreamReader(
                    new FileInputStream(file),
                    CHARSET
                )
            );
            
            String line;
            // readLine drops the line breaks, so a Base64 text wrapped over several lines is
            // joined into one string.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            
            return sb.toString();
            
        } finally {
            // Close errors are ignored because the content has already been read.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Catches every error and returns null, so the caller treats an unreadable external file as
     * missing.
     */
    private static String readFromExternal(Context context, String fileName) {
        try {
            String state = Environment.getExternalStorageState();
            // A read-only mount is accepted because the file only needs to be read.
            if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                return null;
            }

            File file;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                File extDir = context.getExternalFilesDir(null);
                if (extDir == null) {
                    return null;
                }
                file = new File(extDir, ".parrot/" + fileName);
            } else {
                File storageDir = Environment.getExternalStorageDirectory();
                file = new File(storageDir, "Android/data/jp.co.cyberagent.base/files/.parrot/" + fileName);
            }

            if (!file.exists()) {
                return null;
            }

            StringBuilder sb = new StringBuilder();
            BufferedReader reader = null;
            
            try {
                reader = new BufferedReader(
                    new InputStreamReader(
                        new FileInputStream(file),
                        CHARSET
                    )
                );
                
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                
                return sb.toString();
                
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null on cipher or charset errors; a Base64.decode failure is not among the caught
     * types and reaches the caller's catch instead.
     */
    private static String decrypt(String encryptedBase64) {
        try {
            byte[] keyBytes = getKeyBytes(ENCRYPTION_KEY);
            SecretKeySpec key = new SecretKeySpec(keyBytes, AES_ALGORITHM);
            Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] decodedData = Base64.decode(encryptedBase64, Base64.DEFAULT);
            byte[] decryptedBytes = cipher.doFinal(decodedData);
            // The decrypted bytes are read as UTF-8 JSON text.
            return new String(decryptedBytes, CHARSET);
        } catch (NoSuchAlgorithmException | 
                 NoSuchPaddingException | 
                 InvalidKeyException | 
                 IllegalBlockSizeException | 
                 BadPaddingException | 
                 UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Example: a 20-character ASCII key gets a 24-byte array, with its 20 bytes copied in and the
     * last 4 left zero; a 40-character key is cut to its first 32 bytes.
     */
    private static byte[] getKeyBytes(String key) throws UnsupportedEncodingException {
        int keyLength = getKeyLength(key);
        byte[] keyBytes = new byte[keyLength];
        Arrays.fill(keyBytes, (byte) 0x00);
        
        System.arraycopy(
            key.getBytes(CHARSET), 
            0, 
            keyBytes, 
            0,
            Math.min(key.length(), keyLength)
        );
        
        return keyBytes;
    }

    /**
     * Rounds the length up to a valid size: up to 16 gives 16, 17 to 24 gives 24, and anything
     * longer gives 32, which getKeyBytes then truncates to.
     */
    private static int getKeyLength(String key) {
        int keyLength = key.length();
        
        if (keyLength <= AES_KEY_LENGTH_16) {
            return AES_KEY_LENGTH_16;
        }
        if (keyLength <= AES_KEY_LENGTH_24) {
            return AES_KEY_LENGTH_24;
        }
        
        return AES_KEY_LENGTH_32;
    }

    /**
     * Returns null when the text is not a JSON object or has no "token" key, and the caller maps
     * that to "".
     */
    private static String extractTokenFromJson(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            
            if (json.has("token")) {
                return json.getString("token");
            }
            
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same as extractTokenFromJson but reads the device file's "id" field.
     */
    private static String extractDeviceIdFromJson(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            
            if (json.has("id")) {
                return json.getString("id");
            }
            
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same lookup as extractTokenFromJson, kept separate for the device file's "token" field.
     */
    private static String extractDeviceTokenFromJson(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            
            if (json.has("token")) {
                return json.getString("token");
            }
            
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
