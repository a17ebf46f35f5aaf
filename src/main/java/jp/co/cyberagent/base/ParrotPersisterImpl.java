/*
 * Stores a device record and a user token as encrypted JSON files, and moves records left by older
 * storage layouts into the current files. Every path and name helper reads the Context and
 * environment that onCreate stores, so onCreate has to run before any other method. A device
 * record always goes to app-internal storage. When external storage is writable and the write
 * permission is granted, it also goes to an external .parrot directory; the token is kept only
 * internally. Migration methods read a legacy file, write its content through saveDevice or
 * saveUserToken, and return the migrated record or null. Older-layout files are deleted
 * afterwards, while old Parrot keychain files are left in place.
 */
package jp.co.cyberagent.base;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import jp.co.cyberagent.base.dto.ParrotDevice;
import jp.co.cyberagent.base.dto.ParrotUserToken;
import jp.co.cyberagent.base.util.BLog;
import jp.co.cyberagent.base.util.JsonUtil;

class ParrotPersisterImpl implements ParrotPersister {
    private static final String TAG = "ParrotPersisterImpl";
    Context mContext;
    /**
     * Compared only against STAGING; any other value, including null before onCreate, gives the
     * unprefixed production file names.
     */
    private Base.Environment mEnvironment;
    /**
     * Scopes the token file names, and is appended to "user_token" when searching for the old
     * Parrot token file.
     */
    private final String mAppId;

    ParrotPersisterImpl(String appId) {
        this.mAppId = appId;
    }

    @Override
    public void onCreate(Context context, Base base) {
        this.mContext = context;
        this.mEnvironment = base.getEnvironment();
    }

    /**
     * A failed external write is only logged, so the internal copy is still written. A false
     * result from saveToExternal is ignored too, while an IOException from the internal write
     * reaches the caller.
     */
    @Override
    public void saveDevice(ParrotDevice parrotDevice) throws IOException {
        String deviceFileName = deviceFileName();
        String encrypted = Util.encrypt(JsonUtil.toJson(parrotDevice));
        if (Util.isExternalStorageWritable() && Util.isWriteExternalStoragePermission(this.mContext)) {
            try {
                saveToExternal(deviceFileName, encrypted);
            } catch (IOException e) {
                BLog.d(TAG, "write external error.");
            }
        }
        Util.writeToInternal(this.mContext, deviceFileName, encrypted);
    }

    /**
     * Writes only the internal copy, leaving any external device file as it is.
     */
    @Override
    public void saveDeviceToInternal(ParrotDevice parrotDevice) throws IOException {
        String deviceFileName = deviceFileName();
        Util.writeToInternal(this.mContext, deviceFileName, Util.encrypt(JsonUtil.toJson(parrotDevice)));
    }

    @Override
    public void saveUserToken(ParrotUserToken parrotUserToken) throws IOException {
        Util.writeToInternal(this.mContext, userTokenFileName(), Util.encrypt(JsonUtil.toJson(parrotUserToken)));
    }

    /**
     * Checks only that external storage is writable, not the permission. Returns null when it is
     * not writable, or when the file decrypts to empty text or invalid JSON; a read IOException is
     * passed through.
     */
    @Override
    public ParrotDevice loadExternalDevice() throws IOException {
        String deviceFileName = deviceFileName();
        if (Util.isExternalStorageWritable()) {
            return decryptDevice(loadFromExternal(deviceFileName));
        }
        return null;
    }

    @Override
    public ParrotDevice loadInternalDevice() throws IOException {
        String deviceFileName = deviceFileName();
        return decryptDevice(Util.readFromInternal(this.mContext, deviceFileName));
    }

    /**
     * Empty decrypted text or unparsable JSON yields null rather than an exception; a read
     * IOException still propagates.
     */
    @Override
    public ParrotUserToken loadUserToken() throws IOException {
        String userTokenFileName = userTokenFileName();
        String decrypted = Util.decrypt(Util.readFromInternal(this.mContext, userTokenFileName));
        if (TextUtils.isEmpty(decrypted)) {
            return null;
        }
        try {
            return JsonUtil.toObject(decrypted, ParrotUserToken.class);
        } catch (IOException e) {
            BLog.w(TAG, e);
            return null;
        }
    }

    /**
     * Looks for the plain-JSON token file of the older layout, e.g. "myapp_user_token.json", or
     * "stg_myapp_user_token.json" in STAGING. It re-saves the token encrypted under the current
     * name and then deletes the old file, even when the file could not be parsed. If saveUserToken
     * throws, the delete is skipped and the old file remains.
     */
    @Override
    public ParrotUserToken migrateTokenFromOldVersion() throws IOException {
        ParrotUserToken parrotUserToken;
        String fileName = appendEnvironmentPrefix(appendAppIdPrefix("user_token.json"));
        File fileStreamPath = this.mContext.getFileStreamPath(fileName);
        if (!fileStreamPath.exists()) {
            return null;
        }
        ParrotUserToken loadedToken = Util.readFromInternal(this.mContext, fileName, ParrotUserToken.class);
        if (loadedToken != null) {
            saveUserToken(loadedToken);
            parrotUserToken = loadedToken;
        } else {
            parrotUserToken = null;
        }
        fileStreamPath.delete();
        return parrotUserToken;
    }

    @Override
    public ParrotDevice migrateDeviceFromOldVersion() throws IOException {
        ParrotDevice parrotDevice;
        // The directory is chosen by whether external storage is writable right now, so a file
        // sitting in the other location is not found.
        String absolutePath = Util.isExternalStorageWritable() ? getExternalStoragePath() : this.mContext.getFilesDir().getAbsolutePath();
        File file = new File(absolutePath, appendEnvironmentPrefix("device.json"));
        if (!file.exists()) {
            return null;
        }
        ParrotDevice loadedDevice = Util.readFromFile(file, ParrotDevice.class);
        if (loadedDevice != null) {
            // saveDevice writes the encrypted copy, internally and possibly externally, before the
            // old file is removed.
            saveDevice(loadedDevice);
            parrotDevice = loadedDevice;
        } else {
            parrotDevice = null;
        }
        file.delete();
        return parrotDevice;
    }

    /**
     * The stored token is AES-decrypted with the given device's id as the key, so the token only
     * decrypts with the device it was written with. A cipher failure is logged and yields null;
     * the old file is not deleted either way.
     */
    @Override
    public ParrotUserToken migrateTokenFromOldParrot(ParrotDevice parrotDevice) throws IOException {
        if (parrotDevice == null) {
            return null;
        }
        File oldParrotFile = getOldParrotFile("user_token" + this.mAppId);
        if (oldParrotFile == null) {
            return null;
        }
        byte[] encryptedToken = Util.readRawFromFile(oldParrotFile);
        ParrotUserToken parrotUserToken = null;
        if (encryptedToken != null) {
            try {
                String token = CipherUtil.decryptByte(CipherUtil.getAlgorithmAes(), parrotDevice.id, encryptedToken);
                ParrotUserToken newToken = new ParrotUserToken();
                newToken.token = token;
                saveUserToken(newToken);
                parrotUserToken = newToken;
            } catch (CipherUtil.CipherException e) {
                BLog.w(TAG, e);
            }
        }
        return parrotUserToken;
    }

    /**
     * Needs both the device id file and the encrypted device token file; the token is
     * AES-decrypted with the id as the key.
     */
    @Override
    public ParrotDevice migrateDeviceFromOldParrot() throws IOException {
        File deviceIdFile = getOldParrotFile("device_id");
        ParrotDevice parrotDevice = null;
        if (deviceIdFile == null) {
            return null;
        }
        File deviceTokenFile = getOldParrotFile("device_token");
        if (deviceTokenFile == null) {
            return null;
        }
        String deviceId = Util.readFromFile(deviceIdFile);
        byte[] encryptedToken = Util.readRawFromFile(deviceTokenFile);
        if (deviceId != null && encryptedToken != null) {
            String deviceToken;
            try {
                deviceToken = CipherUtil.decryptByte(CipherUtil.getAlgorithmAes(), deviceId, encryptedToken);
            } catch (CipherUtil.CipherException e) {
                BLog.w(TAG, e);
                deviceToken = null;
            }
            if (deviceToken != null) {
                ParrotDevice migratedDevice = new ParrotDevice();
                migratedDevice.id = deviceId;
                migratedDevice.token = deviceToken;
                // An existing external device file is kept: in that case only the internal copy is
                // overwritten, otherwise saveDevice writes both.
                try {
                    parrotDevice = loadExternalDevice();
                } catch (IOException e) {
                    // treated as no device on external storage
                }
                if (parrotDevice == null) {
                    saveDevice(migratedDevice);
                } else {
                    saveDeviceToInternal(migratedDevice);
                }
                // The migrated record is returned whichever branch saved it.
                parrotDevice = migratedDevice;
            }
        }
        return parrotDevice;
    }

    /**
     * Below Android Q, the shared external keychain directory is searched first. The internal
     * app_root/keychain directory is the fallback, and null means neither directory holds a match.
     */
    private File getOldParrotFile(String fileName) {
        File externalFile;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && (externalFile = getOldParrotFileFromDirectory(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/AmebaNativeCore/keychain/", fileName)) != null) {
            return externalFile;
        }
        File internalFile = getOldParrotFileFromDirectory(this.mContext.getFilesDir().getAbsolutePath() + "/app_root/keychain/", fileName);
        if (internalFile != null) {
            return internalFile;
        }
        return null;
    }

    /**
     * In STAGING a name matches with one of four suffixes, e.g. "device_id" accepts
     * "device_idstg.dat" or "device_iddevelop.dat"; otherwise only "device_id.dat" matches.
     * listFiles gives null for a missing directory. With several matches, the first one listed is
     * used, in no guaranteed order.
     */
    private File getOldParrotFileFromDirectory(String directory, final String fileName) {
        File[] files = new File(directory).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (Base.Environment.STAGING == ParrotPersisterImpl.this.mEnvironment) {
                    return name.matches(fileName + "(dev|develop|stg|staging)\\.dat");
                }
                return name.equals(fileName + ".dat");
            }
        });
        if (files != null && files.length > 0) {
            return files[0];
        }
        return null;
    }

    /**
     * Copies the encrypted device text verbatim without decrypting it. Returns false when external
     * storage is not writable or the external file is empty.
     */
    @Override
    public boolean copyFromExternalToInternal() throws IOException {
        String externalContent;
        boolean copied = false;
        String deviceFileName = deviceFileName();
        if (Util.isExternalStorageWritable() && !TextUtils.isEmpty(externalContent = loadFromExternal(deviceFileName))) {
            Util.writeToInternal(this.mContext, deviceFileName, externalContent);
            copied = true;
        }
        return copied;
    }

    /**
     * From Android Q the app-specific external files directory is used; earlier versions use a
     * fixed path under the shared storage root.
     */
    private String getExternalStoragePath() {
        StringBuilder sb = new StringBuilder();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            sb.append(this.mContext.getExternalFilesDir(null).getAbsolutePath());
            sb.append("/.parrot/");
        } else {
            sb.append(Environment.getExternalStorageDirectory().getAbsolutePath());
            sb.append("/Android/data/jp.co.cyberagent.base/files/.parrot/");
        }
        return sb.toString();
    }

    /**
     * The directory is created before writing; if that fails, false is returned and nothing is
     * written.
     */
    private boolean saveToExternal(String fileName, String content) throws IOException {
        File file = new File(getExternalStoragePath(), fileName);
        if (!Util.makeDirectory(getExternalStoragePath())) {
            return false;
        }
        return Util.writeToFile(file, content);
    }

    private String loadFromExternal(String fileName) throws IOException {
        return Util.readFromFile(new File(getExternalStoragePath(), fileName));
    }

    /**
     * Gives "di" or "stg_di"; unlike the token name, it carries no app id.
     */
    private String deviceFileName() {
        return appendEnvironmentPrefix("di");
    }

    /**
     * E.g. app id "myapp" gives "myapp_ut", or "stg_myapp_ut" in STAGING.
     */
    private String userTokenFileName() {
        return appendEnvironmentPrefix(appendAppIdPrefix("ut"));
    }

    private String appendEnvironmentPrefix(String name) {
        StringBuilder sb = new StringBuilder();
        if (Base.Environment.STAGING == this.mEnvironment) {
            sb.append("stg_");
        }
        sb.append(name);
        return sb.toString();
    }

    private String appendAppIdPrefix(String name) {
        return new StringBuilder(this.mAppId).append("_").append(name).toString();
    }

    /**
     * Shared by both device loaders: empty decrypted text or a JSON parse error gives null, and
     * the parse error is logged.
     */
    private ParrotDevice decryptDevice(String encrypted) {
        String decrypted = Util.decrypt(encrypted);
        if (TextUtils.isEmpty(decrypted)) {
            return null;
        }
        try {
            return JsonUtil.toObject(decrypted, ParrotDevice.class);
        } catch (IOException e) {
            BLog.w(TAG, e);
            return null;
        }
    }
}
