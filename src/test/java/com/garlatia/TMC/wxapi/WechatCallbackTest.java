/*
 * Tests that answers from WeChat reach the page's pending call. startAppWithPendingCall installs a
 * PageCall as the Wechat plug-in's static current callback. answer serializes a response into a
 * bundle and sends it through the SDK's MMessageActV2 channel from a context posing as the WeChat
 * package. It then builds the target entry screen from the intent that was started and reads the
 * page's result from the PageCall's queue. An auth response should yield its code and state as
 * JSON, a user cancel an error with a message, and a pay response an OK status.
 */
package com.garlatia.TMC.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.garlatia.TMC.PageCall;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import xu.li.cordova.wechat.Wechat;

/** The tests play the WeChat app: its answer goes out through the SDK's own channel. */
@RunWith(RobolectricTestRunner.class)
public class WechatCallbackTest {
    private Activity main;
    private PageCall pending;

    @Before
    public void startAppWithPendingCall() throws Exception {
        main = PageCall.startApp();
        // getPlugin creates and initializes the plug-in on first request, so it exists before its
        // callback field is set and before any answer comes.
        PageCall.plugins(main).getPlugin("Wechat");
        pending = new PageCall(main);
        // Without WeChat installed sendReq fails, so the page's call is made pending directly.
        Field current = Wechat.class.getDeclaredField("currentCallbackContext");
        current.setAccessible(true);
        // The field is static, so set takes null as its target object.
        current.set(null, pending);
    }

    /** Sends resp as WeChat does and opens the screen it targets, which finishes; returns the page's answer. */
    private PluginResult answer(BaseResp resp, Class<? extends Activity> screen) throws Exception {
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = main.getPackageName();
        args.targetClassName = screen.getName();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        // The wrapper reports the WeChat package name, so the message goes out as sent by WeChat.
        MMessageActV2.send(new ContextWrapper(main.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
        // The SDK's send starts the target activity through the wrapped application, so
        // Robolectric records the intent there instead of opening the screen.
        Intent intent = shadowOf(main.getApplication()).getNextStartedActivity();
        intent.putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        // setup runs the screen's create, start and resume, and the screen must have finished by
        // the end of them.
        assertTrue(Robolectric.buildActivity(screen, intent).setup().get().isFinishing());
        // Gives null if no answer came within ten seconds, which makes the callers fail.
        return pending.answer();
    }

    @Test
    public void authAndCancelReachThePendingCall() throws Exception {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "C1";
        resp.state = "s1";
        JSONObject auth = new JSONObject(answer(resp, WXEntryActivity.class).getMessage());
        assertEquals("C1", auth.getString("code"));
        assertEquals("s1", auth.getString("state"));

        // The same response is reused with only errCode changed, so code and state stay set while
        // the outcome becomes a user cancel.
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        PluginResult cancel = answer(resp, WXEntryActivity.class);
        // getStatus returns an int, so the expected status is compared by its ordinal.
        assertEquals(PluginResult.Status.ERROR.ordinal(), cancel.getStatus());
        // The message is a JSON-encoded string, so it keeps its surrounding quotes.
        assertEquals("\"用户点击取消并返回\"", cancel.getMessage());
    }

    @Test
    public void payAnswerReachesThePendingCall() throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), answer(new PayResp(), WXPayEntryActivity.class).getStatus());
    }
}
