/*
 * Checks that MobileOneTap's login resolves a 'mock:<phone>' credential in the default and Test
 * environments, reading the app's manifest meta-data on each call, and that it rejects in prod.
 */
package cn.ixlenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;

public class MobileOneTapPluginTest extends BridgeTestBase {
    private String login() throws Exception {
        return call("MobileOneTap", "login", "{}").getJSONObject("data").getString("credential");
    }

    @Test
    public void loginMocksInLocalAndTestEnvsOnly() throws Exception {
        // The launched app's own meta-data gives the default phone 13900000001.
        assertEquals("mock:13900000001", login());

        Bundle metaData = new Bundle();
        // Replacing the package's meta-data Bundle lets the putString calls below change what
        // later login calls read.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("cn.ixlenex.app").applicationInfo.metaData = metaData;
        metaData.putString("cn.ixlenex.app.env", "Test");
        // Surrounding spaces are trimmed, and the blank value below falls back to the default
        // phone.
        metaData.putString("cn.ixlenex.app.mobile_one_tap_mock_phone", " 13800000002 ");
        assertEquals("mock:13800000002", login());
        metaData.putString("cn.ixlenex.app.mobile_one_tap_mock_phone", " ");
        assertEquals("mock:13900000001", login());

        metaData.putString("cn.ixlenex.app.env", "prod");
        JSONObject reply = call("MobileOneTap", "login", "{}");
        assertFalse(reply.getBoolean("success"));
        assertEquals("当前 Android 包尚未接入运营商一键登录 SDK", error(reply));
    }
}
