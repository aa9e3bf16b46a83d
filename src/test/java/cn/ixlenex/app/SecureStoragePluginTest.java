/*
 * Round-trips values through the SecureStorage plugin, then reads the zeth_secure_storage
 * SharedPreferences file directly. Neither key names nor values may appear there in plain text.
 * Missing arguments must reject with fixed messages.
 */
package cn.ixlenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Map;

public class SecureStoragePluginTest extends BridgeTestBase {
    private Object get(String key) throws Exception {
        // A missing key resolves with a JSON null value, which reads back as JSONObject.NULL
        // rather than Java null.
        return call("SecureStorage", "get", "{key:'" + key + "'}").getJSONObject("data").get("value");
    }

    @Test
    public void setGetRemoveKeepValuesEncrypted() throws Exception {
        assertTrue(call("SecureStorage", "set", "{key:'token',value:'secret-token'}").getBoolean("success"));
        assertTrue(call("SecureStorage", "set", "{key:'user',value:'alice'}").getBoolean("success"));
        assertEquals("secret-token", get("token"));
        assertEquals("alice", get("user"));

        assertTrue(call("SecureStorage", "remove", "{key:'token'}").getBoolean("success"));
        // After remove, 'token' reads as missing while 'user' is unaffected.
        assertEquals(JSONObject.NULL, get("token"));
        assertEquals("alice", get("user"));

        Map<String, ?> stored = activity.getSharedPreferences("zeth_secure_storage", Context.MODE_PRIVATE).getAll();
        assertFalse(stored.isEmpty());
        for (Map.Entry<String, ?> entry : stored.entrySet()) {
            // Checks every stored entry for 'user' or 'alice'; finding either in a key or value
            // would mean the pair was written in plain text.
            assertFalse(entry.getKey(), entry.getKey().contains("user") || entry.getValue().toString().contains("alice"));
        }
    }

    @Test
    public void missingKeyOrValueRejects() throws Exception {
        assertEquals("key is required", error(call("SecureStorage", "get", "{}")));
        assertEquals("key is required", error(call("SecureStorage", "remove", "{}")));
        // A set with a key but no value rejects with the combined message.
        assertEquals("key and value are required", error(call("SecureStorage", "set", "{key:'token'}")));
    }
}
