package com.garlatia.TMC;

import android.app.Activity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.robolectric.Robolectric;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The page's side of Cordova's bridge in tests: a pending call that keeps the answers it gets. */
public class PageCall extends CallbackContext {
    private final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

    public PageCall(Activity main) {
        super("call", webView(main));
    }

    @Override
    public void sendPluginResult(PluginResult result) {
        results.add(result);
    }

    /** Waits for the answer, which some plug-ins send from Cordova's thread pool. */
    public PluginResult answer() throws InterruptedException {
        return results.poll(10, TimeUnit.SECONDS);
    }

    public static Activity startApp() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static CordovaWebView webView(Activity main) {
        return ((SystemWebView) main.findViewById(100)).getCordovaWebView();
    }

    public static PluginManager plugins(Activity main) {
        return webView(main).getPluginManager();
    }
}
