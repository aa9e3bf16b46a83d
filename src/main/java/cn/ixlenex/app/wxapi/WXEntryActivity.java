/*
 * Receives the intent WeChat sends back after a share and passes it to the plugin's static IWXAPI,
 * which calls onResp with the result. onResp hands the result code to
 * WechatSharePlugin.resolvePending, and the activity then closes at once.
 */
package cn.ixlenex.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.ixlenex.app.WechatSharePlugin;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信回调入口：WeChat 以此 Activity 送回分享结果，交给 WechatSharePlugin。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current when a running instance receives a later reply.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        IWXAPI api = WechatSharePlugin.getApi();
        // When getApi gives null the intent is not parsed, so onResp never runs and no pending
        // share is resolved; the activity still finishes.
        if (api != null) api.handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        WechatSharePlugin.resolvePending(resp.errCode);
    }
}
