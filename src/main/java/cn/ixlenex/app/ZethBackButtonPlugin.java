/*
 * Forwards a back press to JS as a "backButton" event carrying canGoBack when the WebView is
 * available. It returns true only when a JS listener exists to take the press.
 */
package cn.ixlenex.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ZethBackButton")
public class ZethBackButtonPlugin extends Plugin {

    public boolean dispatchBackButton() {
        if (!hasListeners("backButton")) {
            return false;
        }

        JSObject data = new JSObject();
        if (getBridge() != null && getBridge().getWebView() != null) {
            data.put("canGoBack", getBridge().getWebView().canGoBack());
        }

        notifyListeners("backButton", data);
        return true;
    }
}
