/*
 * Tests WechatShare through the bridge, using WeChatStandIn to install a com.tencent.mm package,
 * read the SendMessageToWX request the SDK starts and send WeChat's reply into WXEntryActivity.
 * The plugin keeps its IWXAPI static, so tests run in name order. errorPaths… runs before any
 * registerApp, so its first share sees app_not_registered; the later tests find an api already
 * set. Shares are posted without reading a reply, because each call stays pending until reply()
 * resolves it with a result object.
 */
package cn.ixlenex.app;

import static org.junit.Assert.assertEquals;

import cn.ixlenex.app.wxapi.WXEntryActivity;

import com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import host.WeChatStandIn;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;

/** The plugin's IWXAPI is static, as in the app's process: the error paths run first, before any registerApp. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WechatSharePluginTest extends BridgeTestBase {
    /**
     * Base64 image data, used both as the shared image and as the mini-program thumbnail.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC";

    private String result(String method, String options) throws Exception {
        JSONObject reply = call("WechatShare", method, options);
        // Answers data on success and error otherwise, as text; a resolve without data gives
        // 'null' through String.valueOf.
        return String.valueOf(reply.opt(reply.getBoolean("success") ? "data" : "error"));
    }

    /** Posts a share and checks the request that reached WeChat. */
    private SendMessageToWX.Req share(String method, String options, int type, int scene) {
        post("WechatShare", method, options);
        // Pops the next activity the app started, so the share must have launched exactly that
        // activity and nothing after it.
        SendMessageToWX.Req req = WeChatStandIn.lastRequest(activity);
        assertEquals(type, req.message.getType());
        assertEquals(scene, req.scene);
        return req;
    }

    /** WeChat replies with errCode through WXEntryActivity; answers what the share call resolved. */
    private String reply(int errCode) throws Exception {
        // Launching WXEntryActivity with the reply intent runs onResp, which resolves the pending
        // share; idle then flushes that resolve to JS.
        Robolectric.buildActivity(WXEntryActivity.class, WeChatStandIn.reply(activity, errCode)).setup();
        idle();
        return lastReply().getJSONObject("data").toString();
    }

    @Test
    public void errorPathsRejectWithTheirCodes() throws Exception {
        assertEquals("{\"message\":\"app_not_registered\"}", result("shareText", "{text:'hi'}"));
        assertEquals("{\"message\":\"invalid_params\"}", result("registerApp", "{}"));
        // registerApp with an appId resolves without data even though WeChat is absent, so the
        // next share fails with wx_not_installed instead of app_not_registered.
        assertEquals("null", result("registerApp", "{appId:'wx123'}"));
        assertEquals("{\"message\":\"wx_not_installed\"}", result("shareText", "{text:'hi'}"));
        WeChatStandIn.install(activity);
        // With WeChat installed, bad input rejects as invalid_params: a webpage without url here,
        // an image given only 'abcde', and a mini program without userName.
        assertEquals("{\"message\":\"invalid_params\"}", result("shareWebpage", "{title:'t'}"));
        assertEquals("{\"message\":\"invalid_params\"}", result("shareImage", "{imageBase64:'abcde'}"));
        assertEquals("{\"message\":\"invalid_params\"}", result("shareMiniProgram", "{path:'pages/index',url:'https://ixlenex.cn'}"));
    }

    @Test
    public void registerAppAndIsWXAppInstalled() throws Exception {
        assertEquals("null", result("registerApp", "{appId:'wx123'}"));
        // Registration alone does not make WeChat count as installed; only WeChatStandIn.install
        // changes the answer.
        assertEquals("{\"installed\":false}", result("isWXAppInstalled", "{}"));
        WeChatStandIn.install(activity);
        assertEquals("{\"installed\":true}", result("isWXAppInstalled", "{}"));
    }

    @Test
    public void sharesReachWeChatAndResolveThroughWXEntryActivity() throws Exception {
        WeChatStandIn.install(activity);
        // Registering here again means the shares below do not rely on what the earlier test left
        // in the static api.
        result("registerApp", "{appId:'wx123'}");

        // Without a scene option the share goes to the chat session scene.
        SendMessageToWX.Req req = share("shareText", "{text:'hello'}", IMediaObject.TYPE_TEXT, SendMessageToWX.Req.WXSceneSession);
        assertEquals("hello", ((WXTextObject) req.message.mediaObject).text);
        assertEquals("{\"success\":true}", reply(ErrCode.ERR_OK));

        share("shareImage", "{imageBase64:'" + PNG + "',scene:'timeline'}", IMediaObject.TYPE_IMAGE, SendMessageToWX.Req.WXSceneTimeline);
        // A user cancel resolves with success false and code user_cancelled rather than rejecting;
        // auth denied below maps to wx_denied.
        assertEquals("{\"success\":false,\"code\":\"user_cancelled\"}", reply(ErrCode.ERR_USER_CANCEL));

        // scene 'favorite' selects WXSceneFavorite, as 'timeline' above selects WXSceneTimeline.
        req = share("shareWebpage", "{url:'https://ixlenex.cn/a',title:'t',scene:'favorite'}", IMediaObject.TYPE_URL, SendMessageToWX.Req.WXSceneFavorite);
        assertEquals("https://ixlenex.cn/a", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("{\"success\":false,\"code\":\"wx_denied\"}", reply(ErrCode.ERR_AUTH_DENIED));

        req = share("shareMiniProgram", "{userName:'gh_1',path:'pages/index',url:'https://ixlenex.cn',thumbBase64:'" + PNG + "'}",
            IMediaObject.TYPE_OPENSDK_APPBRAND, SendMessageToWX.Req.WXSceneSession);
        // The given userName 'gh_1' reaches WeChat as 'gh_1@app'.
        assertEquals("gh_1@app", ((WXMiniProgramObject) req.message.mediaObject).userName);
        assertEquals("{\"success\":true}", reply(ErrCode.ERR_OK));
    }
}
