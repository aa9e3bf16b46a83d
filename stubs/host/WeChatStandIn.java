// Stand-in for the WeChat app, which this host lacks: installs package com.tencent.mm with the signature
// that the WeChat SDK checks, reads the requests that the SDK sends to it, and replies the way WeChat does.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.lang.reflect.Field;

public final class WeChatStandIn {
    private WeChatStandIn() {
    }

    public static void install(Context context) throws ReflectiveOperationException {
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[] { new Signature((String) signature.get(null)) };
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = wechat.packageName;
        wechat.applicationInfo.metaData = new Bundle();
        wechat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT);
        shadowOf(context.getPackageManager()).installPackage(wechat);
    }

    /** The share request that the SDK last sent to WeChat. */
    public static SendMessageToWX.Req lastRequest(Context context) {
        Intent sent = shadowOf((Application) context.getApplicationContext()).getNextStartedActivity();
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.fromBundle(sent.getExtras());
        return req;
    }

    /** WeChat's reply with errCode: answers the intent that starts the app's wxapi.WXEntryActivity. */
    public static Intent reply(Context context, int errCode) {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = context.getPackageName();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.send(context, args);
        return shadowOf((Application) context.getApplicationContext()).getNextStartedActivity();
    }
}
