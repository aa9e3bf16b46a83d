package cn.ixlenex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.MessageHandler;

import host.StartApp;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app and calls its plugins as the web app does: JSON to the bridge's androidBridge interface. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestBase {
    protected MainActivity activity;
    private int callbackId;

    @Before
    public void launch() {
        activity = StartApp.launch().get();
    }

    /** Posts a call; options is JSON (single quotes allowed). */
    protected void post(String pluginId, String methodName, String options) {
        MessageHandler bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        bridge.postMessage("{callbackId:'" + ++callbackId + "',pluginId:'" + pluginId + "',methodName:'" + methodName + "',options:" + options + "}");
        idle();
    }

    /** Posts a call and answers what it sent back to JS. */
    protected JSONObject call(String pluginId, String methodName, String options) throws JSONException {
        post(pluginId, methodName, options);
        JSONObject reply = lastReply();
        assertEquals(String.valueOf(callbackId), reply.getString("callbackId"));
        return reply;
    }

    /** The last message sent to JS: window.Capacitor.fromNative({...}). */
    protected JSONObject lastReply() throws JSONException {
        String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
    }

    protected static String error(JSONObject reply) throws JSONException {
        return reply.getJSONObject("error").getString("message");
    }

    /** Runs what the plugin thread and the main thread have queued. */
    protected static void idle() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        }
    }
}
