/*
 * Shares text, images, web pages and mini-programs to WeChat through its open SDK. registerApp
 * must run first to create the static IWXAPI handle. Each share method then checks readiness,
 * builds a WXMediaMessage and passes it to sendReq. sendReq keeps the PluginCall alive and parks
 * it in static fields until resolvePending settles it with a response code, or it rejects the call
 * at once if the SDK refuses the request. Because the fields are static, at most one share is
 * pending across all instances.
 */
package cn.ixlenex.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

/**
 * 微信开放平台分享：静态 IWXAPI + 挂起 PluginCall。
 */
@CapacitorPlugin(name = "WechatShare")
public class WechatSharePlugin extends Plugin {

    /**
     * Upper bound for thumbnail JPEG data: 32 * 1024 = 32768 bytes. A thumbnail that cannot be
     * compressed below it is left off the message.
     */
    private static final int THUMB_MAX_BYTES = 32 * 1024;

    /**
     * These fields are static so that the static getApi and resolvePending can reach the handle
     * and the pending call without a plugin instance.
     */
    private static IWXAPI api;
    private static PluginCall pendingShareCall;
    /**
     * The bridge that kept the pending call alive; release needs this same bridge.
     */
    private static Bridge pendingShareBridge;

    @PluginMethod
    public void registerApp(PluginCall call) {
        String appId = call.getString("appId");
        if (appId == null || appId.isEmpty()) {
            call.reject("invalid_params");
            return;
        }
        // Calling registerApp again replaces the static handle with one for the new appId.
        api = WXAPIFactory.createWXAPI(getContext().getApplicationContext(), appId, true);
        api.registerApp(appId);
        call.resolve();
    }

    @PluginMethod
    public void isWXAppInstalled(PluginCall call) {
        JSObject ret = new JSObject();
        // Reports false as well when registerApp has not run yet.
        ret.put("installed", api != null && api.isWXAppInstalled());
        call.resolve(ret);
    }

    public static IWXAPI getApi() {
        return api;
    }

    @PluginMethod
    public void shareText(PluginCall call) {
        if (notReady(call)) return;

        String text = call.getString("text", "");
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = text;

        sendReq(call, msg, "text");
    }

    @PluginMethod
    public void shareImage(PluginCall call) {
        if (notReady(call)) return;

        // When thumbBase64 is missing, attachThumb scales this bitmap down to 150x150 as the
        // thumbnail, which is why recycling waits until after that call.
        Bitmap original = decodeBase64(call.getString("imageBase64"));
        if (original == null) {
            call.reject("invalid_params");
            return;
        }

        WXImageObject imgObj = new WXImageObject(original);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        attachThumb(msg, call.getString("thumbBase64"), original);
        original.recycle();

        sendReq(call, msg, "img");
    }

    @PluginMethod
    public void shareWebpage(PluginCall call) {
        if (notReady(call)) return;

        String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("invalid_params");
            return;
        }

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = call.getString("title", "");
        msg.description = call.getString("description", "");
        // Only shareImage passes a fallback bitmap, so a web page or mini-program shared without
        // thumbBase64 goes out with no thumbnail.
        attachThumb(msg, call.getString("thumbBase64"), null);

        sendReq(call, msg, "webpage");
    }

    @PluginMethod
    public void shareMiniProgram(PluginCall call) {
        if (notReady(call)) return;

        String userName = call.getString("userName");
        String path = call.getString("path");
        String webpageUrl = call.getString("url");
        if (userName == null || path == null || webpageUrl == null) {
            call.reject("invalid_params");
            return;
        }

        WXMiniProgramObject mp = new WXMiniProgramObject();
        mp.webpageUrl = webpageUrl;
        mp.userName = userName;
        mp.path = path;
        // When miniProgramType is absent, the SDK's release-type constant is used.
        mp.miniprogramType = call.getInt("miniProgramType", WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE);

        WXMediaMessage msg = new WXMediaMessage(mp);
        msg.title = call.getString("title", "");
        msg.description = call.getString("description", "");
        attachThumb(msg, call.getString("thumbBase64"), null);

        sendReq(call, msg, "miniProgram");
    }

    /**
     * Registration is checked first because the installation check needs the handle.
     */
    private boolean notReady(PluginCall call) {
        if (api == null) {
            call.reject("app_not_registered");
            return true;
        }
        if (!api.isWXAppInstalled()) {
            call.reject("wx_not_installed");
            return true;
        }
        return false;
    }

    /**
     * Any scene other than "timeline" or "favorite", including null or an unknown value such as
     * "moments", maps to the chat session scene.
     */
    private int mapScene(String scene) {
        if ("timeline".equals(scene)) return SendMessageToWX.Req.WXSceneTimeline;
        if ("favorite".equals(scene)) return SendMessageToWX.Req.WXSceneFavorite;
        return SendMessageToWX.Req.WXSceneSession;
    }

    private void sendReq(PluginCall call, WXMediaMessage msg, String type) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id is the type plus the current milliseconds, e.g. type "img" at 1234 ms
        // gives "img1234".
        req.transaction = type + System.currentTimeMillis();
        req.message = msg;
        req.scene = mapScene(call.getString("scene", "session"));

        // Keep-alive stops the bridge from dropping the call when this method returns, since the
        // result arrives later through resolvePending.
        call.setKeepAlive(true);
        // A share still waiting for WeChat's reply was left unfinished: settle it as cancelled
        resolvePending(BaseResp.ErrCode.ERR_USER_CANCEL);
        // The call is parked before sendReq so that resolvePending can find it.
        pendingShareCall = call;
        pendingShareBridge = getBridge();

        // If the SDK refuses, the parking and the keep-alive are undone and the call is rejected
        // with wx_denied.
        if (!api.sendReq(req)) {
            pendingShareCall = null;
            pendingShareBridge = null;
            call.setKeepAlive(false);
            call.reject("wx_denied");
        }
    }

    /**
     * Returns null for null or empty input, for invalid Base64 (its exception is caught) or for
     * bytes that BitmapFactory cannot decode.
     */
    private Bitmap decodeBase64(String base64) {
        if (base64 == null || base64.isEmpty()) return null;
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A decodable thumbBase64 takes priority, and the fallback is scaled to 150x150 only when it
     * fails. With neither, or when compression cannot fit the limit, msg.thumbData stays unset.
     */
    private void attachThumb(WXMediaMessage msg, String thumbBase64, Bitmap fallback) {
        Bitmap thumb = decodeBase64(thumbBase64);
        if (thumb == null && fallback != null) {
            thumb = Bitmap.createScaledBitmap(fallback, 150, 150, true);
        }
        if (thumb == null) return;

        byte[] data = bmpToBytes(thumb, THUMB_MAX_BYTES);
        if (data != null) {
            msg.thumbData = data;
        }
    }

    /**
     * JPEG quality starts at 90 and drops by 15 while the output is over the limit and quality is
     * above 30: 90, 75, 60, 45, 30. If the quality-30 result still exceeds maxBytes, null is
     * returned.
     */
    private byte[] bmpToBytes(Bitmap bmp, int maxBytes) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 90;
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);

        while (baos.toByteArray().length > maxBytes && quality > 30) {
            baos.reset();
            quality -= 15;
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }

        byte[] data = baos.toByteArray();
        return data.length <= maxBytes ? data : null;
    }

    /**
     * The pending call is taken and cleared first, so a second invocation finds nothing and
     * returns. ERR_OK gives success true, ERR_USER_CANCEL gives code user_cancelled and any other
     * code gives wx_denied. Every outcome resolves the call and none rejects it.
     */
    public static void resolvePending(int errCode) {
        PluginCall call = pendingShareCall;
        pendingShareCall = null;
        if (call == null) return;
        // Release uses the bridge saved with the call to remove it from that bridge's kept-alive
        // calls before it is resolved.
        call.release(pendingShareBridge);
        pendingShareBridge = null;

        JSObject ret = new JSObject();
        if (errCode == BaseResp.ErrCode.ERR_OK) {
            ret.put("success", true);
        } else if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            ret.put("success", false);
            ret.put("code", "user_cancelled");
        } else {
            ret.put("success", false);
            ret.put("code", "wx_denied");
        }
        call.resolve(ret);
    }
}
