// Starts the app the way Android does, on Robolectric, the Android host here: the WebView package
// and Keystore that a device has are set up, then MainActivity is launched. `mvn test -Dtest=StartApp` runs it.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import cn.ixlenex.app.MainActivity;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    public static ActivityController<MainActivity> launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0.7339.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        AndroidKeyStoreStandIn.install();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void start() {
        Bridge bridge = launch().get().getBridge();
        System.out.println("MainActivity started; WebView at " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
        for (String name : new String[] { "ZethBackButton", "MobileOneTap", "SecureStorage", "ApkInstaller", "WechatShare" }) {
            System.out.println("plugin " + name + ": " + bridge.getPlugin(name).getInstance().getClass().getName());
        }
    }
}
