package cn.ixlenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends BridgeTestBase {
    @Test
    public void startOpensTheBridgeWithEveryPlugin() {
        assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        // plugins and names are parallel arrays: index i pairs a class with the name it must be
        // registered under.
        Class<?>[] plugins = { ZethBackButtonPlugin.class, MobileOneTapPlugin.class, SecureStoragePlugin.class, ApkInstallerPlugin.class, WechatSharePlugin.class };
        String[] names = { "ZethBackButton", "MobileOneTap", "SecureStorage", "ApkInstaller", "WechatShare" };
        for (int i = 0; i < names.length; i++) {
            assertSame(names[i], plugins[i], activity.getBridge().getPlugin(names[i]).getInstance().getClass());
        }
    }

    @Test
    public void backReachesTheJsListenerElseFinishes() throws Exception {
        post("ZethBackButton", "addListener", "{eventName:'backButton'}");
        activity.onBackPressed();
        idle();
        JSONObject event = lastReply();
        assertEquals("addListener", event.getString("methodName"));
        // With a listener present the event reaches JS with canGoBack false, and the activity
        // stays open.
        assertFalse(event.getJSONObject("data").getBoolean("canGoBack"));
        assertFalse(activity.isFinishing());

        call("ZethBackButton", "removeAllListeners", "{}");
        // After removeAllListeners no listener is left, so back finishes the activity; this
        // happens without an idle, before the check.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
