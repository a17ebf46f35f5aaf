/*
 * Static helpers for reading and writing text, JSON and raw bytes in app-private storage or
 * arbitrary files, for HMAC-SHA256 hex signing, for encryption through CipherUtil with a fixed
 * key, for storage and permission checks, and for reading the app version name. The JSON readers
 * hand the stream to JsonUtil.toObject. The write helpers refuse null or empty text and return
 * false. Every stream is closed in a finally block through closeQuietly, so a failing close never
 * hides the result or the exception from the read or write itself.
 */
package jp.co.cyberagent.base;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.co.cyberagent.base.util.BLog;
import jp.co.cyberagent.base.util.JsonUtil;

/**
 * The Class Util.
 */
class Util {
    /**
     * Tag for BLog debug output when signing fails.
     */
    private static final String TAG = Util.class.getSimpleName();

    /**
     * JCA algorithm name used both for the signing key spec and for Mac.getInstance in hashBytes.
     */
    private static final String ALGORITHM = "hmacSHA256";
    /**
     * Charset for both the HMAC key and the signed message, so the same text always produces the
     * same bytes and therefore the same hash.
     */
    private static final String CHARSET = "UTF-8";
    /**
     * Fixed key string handed to CipherUtil by both encrypt and decrypt, so data encrypted here
     * can only be decrypted with this same constant.
     */
    private static final String KEY_LOCAL_DATA = "local-data.example";

    private Util() {
    }

    /**
     * Encrypts with the AES algorithm from CipherUtil and the fixed local-data key. Any
     * CipherException becomes a null return instead of an exception, so callers must check for
     * null.
     */
    public static String encrypt(String input) {
        try {
            return CipherUtil.encrypt(CipherUtil.getAlgorithmAes(), KEY_LOCAL_DATA, input);
        } catch (CipherUtil.CipherException e) {
            return null;
        }
    }

    /**
     * Inverse of encrypt, using the same algorithm and key; returns null when CipherUtil rejects
     * the input.
     */
    public static String decrypt(String input) {
        try {
            return CipherUtil.decrypt(CipherUtil.getAlgorithmAes(), KEY_LOCAL_DATA, input);
        } catch (CipherUtil.CipherException e) {
            return null;
        }
    }

    /**
     * True when external storage is mounted, or when it is built-in (not removable) whatever its
     * current state.
     */
    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable();
    }

    public static boolean isWriteExternalStoragePermission(final Context context) {
        // From Android Q on, this reports true without consulting the permission at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }

        return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Internal write json.
     *
     * @param context  the context
     * @param fileName the file name
     * @param json     the json
     * @throws IOException
     */
    public static boolean writeToInternal(final Context context, final String fileName, final String json) throws IOException {
        // TextUtils.isEmpty covers both null and "", so nothing is written and false tells the
        // caller the file was not touched.
        if (TextUtils.isEmpty(json)) {
            return false;
        }

        Util.writeInternal(context, fileName, json);

        return true;
    }

    /**
     * Json from internal.
     *
     * @param context  the context
     * @param fileName the file name
     * @return the parsed object
     * @throws IOException
     */
    public static <T> T readFromInternal(Context context, String fileName, final Class<T> clazz) throws IOException {
        InputStreamReader is = null;
        try {
            is = new InputStreamReader(new BufferedInputStream(context.openFileInput(fileName)));
            return JsonUtil.toObject(is, clazz);
        } catch (final IOException e) {
            throw e;
        } finally {
            closeQuietly(is);
        }
    }

    /**
     * Reads the whole app-private file one char at a time, decoding with the platform default
     * charset; an empty file yields an empty string.
     */
    public static String readFromInternal(final Context context, final String fileName) throws IOException {
        InputStreamReader is = null;
        try {
            final StringBuilder stringBuilder = new StringBuilder();
            is = new InputStreamReader(context.openFileInput(fileName));
            while (true) {
                final int ch = is.read();
                if (ch == -1) {
                    break;
                }
                stringBuilder.append((char) ch);
            }
            return stringBuilder.toString();
        } catch (final IOException e) {
            throw e;
        } finally {
            closeQuietly(is);
        }
    }

    public static boolean writeToFile(File file, final String json) throws IOException {
        if (TextUtils.isEmpty(json)) {
            return false;
        }
        Util.writeFile(file, json);

        return true;
    }

    /**
     * Same as the Context variant but reads any file path; JsonUtil builds the result type from
     * clazz.
     */
    public static <T> T readFromFile(final File file, final Class<T> clazz) throws IOException {
        InputStreamReader is = null;
        try {
            is = new InputStreamReader(new BufferedInputStream(new FileInputStream(file)));
            return JsonUtil.toObject(is, clazz);
        } catch (final IOException e) {
            throw e;
        } finally {
            closeQuietly(is);
        }
    }

    /**
     * Concatenates lines without their terminators, so a file holding "a\nb" comes back as "ab".
     */
    public static String readFromFile(final File file) throws IOException {
        BufferedReader is = null;
        try {
            final StringBuilder stringBuilder = new StringBuilder();

            is = new BufferedReader(new FileReader(file));
            String s = is.readLine();
            while (s != null) {
                stringBuilder.append(s);
                s = is.readLine();
            }
            return stringBuilder.toString();
        } catch (final IOException e) {
            throw e;
        } finally {
            closeQuietly(is);
        }
    }

    /**
     * Copies the file byte by byte into memory. Closing a ByteArrayOutputStream has no effect, so
     * only the file stream's close matters.
     */
    public static byte[] readRawFromFile(File file) throws IOException {
        FileInputStream stream = null;
        ByteArrayOutputStream buf = null;

        try {
            stream = new FileInputStream(file);
            buf = new ByteArrayOutputStream();
            while (true) {
                final int ch = stream.read();
                if (ch == -1) {
                    break;
                }
                buf.write(ch);
            }
            return buf.toByteArray();
        } catch (IOException e) {
            throw e;
        } finally {
            closeQuietly(buf);
            closeQuietly(stream);
        }
    }

    /**
     * True if something already exists at the path or if mkdirs created it along with any missing
     * parents; false only when creation fails.
     */
    public static boolean makeDirectory(final String path) {
        final File dir = new File(path);
        return dir.exists() || dir.mkdirs();
    }

    /**
     * Returns the HMAC-SHA256 of signatureBaseString keyed by consumerSecret as lowercase hex, 64
     * characters for the 32-byte MAC. Key or encoding errors are logged and give null.
     */
    public static String hmacSHA256hash(String consumerSecret, final String signatureBaseString) {
        try {
            return Util.hexString(Util.hashBytes(consumerSecret, signatureBaseString, Util.ALGORITHM));
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            BLog.d(TAG, e);
            return null;
        }
    }

    /**
     * Overwrites the file with the text encoded in the platform default charset; flush pushes the
     * buffered bytes out before closeQuietly closes the stream.
     */
    private static void writeFile(File file, String json) throws IOException {
        BufferedOutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(file));
            os.write(json.getBytes());
            os.flush();
        } catch (IOException e) {
            throw e;
        } finally {
            closeQuietly(os);
        }
    }

    private static void writeInternal(Context context, String fileName, String json) throws IOException {
        FileOutputStream os = null;
        try {
            // MODE_PRIVATE replaces any existing file of that name and keeps it readable only by
            // this app.
            os = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            os.write(String.valueOf(json).getBytes());
        } catch (IOException e) {
            throw e;
        } finally {
            closeQuietly(os);
        }
    }

    /**
     * Ignores null so that finally blocks can pass streams that were never opened, and swallows
     * errors from close.
     */
    private static void closeQuietly(final Closeable closeable) {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (IOException ignore) {
        }
    }

    private static byte[] hashBytes(String consumerSecret, String signatureBaseString, String algorithm) throws GeneralSecurityException, UnsupportedEncodingException {
        SecretKeySpec signingKey;
        Mac mac;

        signingKey = new SecretKeySpec(consumerSecret.getBytes(CHARSET), algorithm);
        try {
            mac = Mac.getInstance(algorithm);
            mac.init(signingKey);
        } catch (final NoSuchAlgorithmException | InvalidKeyException e) {
            throw new GeneralSecurityException(e);
        }
        return mac.doFinal(signatureBaseString.getBytes(CHARSET));
    }

    private static String hexString(final byte[] bytes) {
        final StringBuilder hex = new StringBuilder();

        for (final byte b : bytes) {
            // b is sign-extended when promoted to int, so masking with 0xf0 before the shift keeps
            // the high nibble in 0..15. For example, byte 0xA3 gives 10, which maps to 'a', and 3,
            // which maps to '3', so "a3" is appended.
            hex.append(Character.forDigit((b & 0xf0) >> 4, 16));
            hex.append(Character.forDigit(b & 0x0f, 16));
        }

        return hex.toString();
    }


    /**
     * アプリ情報（バージョン名）を取得.
     */
    public static String getVersionName(Context context) {
        final PackageManager pm = context.getPackageManager();
        // Stays "" when the package lookup fails; the stack trace is printed instead of rethrown.
        String ret = "";
        try {
            final PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            ret = pi.versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
