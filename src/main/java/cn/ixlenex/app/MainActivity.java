/*
 * Registers the app's Capacitor plugins and sends each system back press to the web layer first. A
 * back press goes to ZethBackButtonPlugin through the bridge, and the default back behaviour runs
 * only when that plugin reports that no JS listener took it.
 */
package cn.ixlenex.app;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.PluginHandle;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate so that the bridge built there includes
        // them.
        registerPlugin(ZethBackButtonPlugin.class);
        registerPlugin(MobileOneTapPlugin.class);
        registerPlugin(SecureStoragePlugin.class);
        registerPlugin(ApkInstallerPlugin.class);
        registerPlugin(WechatSharePlugin.class);
        super.onCreate(savedInstanceState);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (dispatchZethBackButton()) {
                    return;
                }

                // Disabling this callback before dispatching again lets the dispatcher reach the
                // next handler or the default behaviour instead of this callback again. The
                // finally block turns it back on even if that dispatch throws.
                setEnabled(false);
                try {
                    getOnBackPressedDispatcher().onBackPressed();
                } finally {
                    setEnabled(true);
                }
            }
        });
    }

    private boolean dispatchZethBackButton() {
        // Before the bridge exists, the back press is never diverted to JS.
        if (getBridge() == null) return false;

        PluginHandle handle = getBridge().getPlugin("ZethBackButton");
        if (handle == null || !(handle.getInstance() instanceof ZethBackButtonPlugin)) {
            return false;
        }

        ZethBackButtonPlugin plugin = (ZethBackButtonPlugin) handle.getInstance();
        return plugin.dispatchBackButton();
    }
}
