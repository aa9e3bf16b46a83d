/*
 * Answers login requests with a mock credential when the application metadata marks the build as
 * local or test, and rejects them in any other environment. The environment and the mock phone
 * number are both read through one metadata helper, which falls back to a default on any failure.
 */
package cn.ixlenex.app;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "MobileOneTap")
public class MobileOneTapPlugin extends Plugin {

    private static final String DEFAULT_MOCK_PHONE = "13900000001";

    @PluginMethod
    public void login(PluginCall call) {
        // A missing env entry becomes "local", so a build without that metadata takes the mock
        // path.
        String env = getManifestMetadata("cn.ixlenex.app.env", "local").toLowerCase();
        boolean mockEnv = "local".equals(env) || "test".equals(env);

        if (!mockEnv) {
            call.reject("当前 Android 包尚未接入运营商一键登录 SDK");
            return;
        }

        String mockPhone = getManifestMetadata("cn.ixlenex.app.mobile_one_tap_mock_phone", DEFAULT_MOCK_PHONE).trim();
        // A blank value also falls back to the default, and the credential is "mock:" followed by
        // the number.
        if (mockPhone.isEmpty()) mockPhone = DEFAULT_MOCK_PHONE;

        JSObject result = new JSObject();
        result.put("credential", "mock:" + mockPhone);
        call.resolve(result);
    }

    /**
     * Returns the fallback when there is no metadata bundle, when the key is absent or not a
     * string, or when the package lookup throws.
     */
    private String getManifestMetadata(String key, String fallback) {
        try {
            PackageManager pm = getContext().getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
            Bundle metadata = appInfo.metaData;
            if (metadata == null) return fallback;
            String value = metadata.getString(key);
            return value == null ? fallback : value;
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
