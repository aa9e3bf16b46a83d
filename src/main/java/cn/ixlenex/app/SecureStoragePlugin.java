/*
 * Keeps string key/value pairs for the JS layer in an encrypted SharedPreferences file, which
 * load() opens once with a newly built master key. If that setup throws, the store stays null and
 * each method degrades in its own way. get resolves a null value, remove resolves as a no-op, and
 * set rejects, so callers see a failure only when they write.
 */
package cn.ixlenex.app;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 基于 EncryptedSharedPreferences 的安全存储插件
 * 对外暴露的 JS API：
 *   set(key, value) -> void
 *   get(key) -> { value: string | null }
 *   remove(key) -> void
 */
@CapacitorPlugin(name = "SecureStorage")
public class SecureStoragePlugin extends Plugin {

    /**
     * Null whenever initialisation in load failed, and each plugin method checks it before use.
     */
    private SharedPreferences encryptedPrefs;

    private static final String PREFS_FILE_NAME = "zeth_secure_storage";
    private MasterKey masterKey;

    @Override
    public void load() {
        super.load();
        // Any exception from building the master key or opening the file lands in the catch below,
        // and the store then stays null for the life of this plugin instance.
        try {
            Context ctx = getContext();
            masterKey = new MasterKey.Builder(ctx)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();
            encryptedPrefs = EncryptedSharedPreferences.create(
                ctx,
                PREFS_FILE_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (Exception e) {
            // 初始化失败，后续调用会 fallback
            encryptedPrefs = null;
        }
    }

    @PluginMethod
    public void get(PluginCall call) {
        String key = call.getString("key");
        if (key == null) {
            call.reject("key is required");
            return;
        }
        if (encryptedPrefs == null) {
            JSObject res = new JSObject();
            res.put("value", JSObject.NULL);
            call.resolve(res);
            return;
        }
        // A missing key and an uninitialised store both resolve as { value: null }, so JS cannot
        // tell the two cases apart.
        String value = encryptedPrefs.getString(key, null);
        if (value != null) {
            JSObject res = new JSObject();
            res.put("value", value);
            call.resolve(res);
        } else {
            JSObject res = new JSObject();
            res.put("value", JSObject.NULL);
            call.resolve(res);
        }
    }

    @PluginMethod
    public void set(PluginCall call) {
        String key = call.getString("key");
        String value = call.getString("value");
        if (key == null || value == null) {
            call.reject("key and value are required");
            return;
        }
        if (encryptedPrefs == null) {
            call.reject("EncryptedSharedPreferences not initialized");
            return;
        }
        try {
            // apply() queues the disk write asynchronously, so resolving means the edit reached
            // memory. The catch covers only exceptions thrown while the edit is encrypted and
            // queued.
            encryptedPrefs.edit().putString(key, value).apply();
            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to write to EncryptedSharedPreferences: " + e.getMessage());
        }
    }

    @PluginMethod
    public void remove(PluginCall call) {
        String key = call.getString("key");
        if (key == null) {
            call.reject("key is required");
            return;
        }
        if (encryptedPrefs == null) {
            // With no store there is nothing to delete, so removal resolves as a success.
            call.resolve();
            return;
        }
        try {
            encryptedPrefs.edit().remove(key).apply();
            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to remove from EncryptedSharedPreferences: " + e.getMessage());
        }
    }
}
