/*
 * Robolectric tests of the app's entry points. Starting MainActivity loads the bundled index page
 * and registers the ThMapLocation plug-in. SchemaActivity, opened with an intent, finishes at once
 * and stores what the link carries under invite_token in the NativeStorage preferences. For a link
 * with a token, it stores the token as a JSON object and starts MainActivity. The open helper
 * builds SchemaActivity and returns the intent it started, and nativeStorage reads the preferences
 * file that the tests check.
 */
package com.garlatia.TMC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cordova.plugin.ThMapLocation;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private Intent open(Intent intent) {
        Activity schema = Robolectric.buildActivity(SchemaActivity.class, intent).setup().get();
        assertTrue(schema.isFinishing());
        // Gives null when the activity started nothing; the test that opens a bare intent ignores
        // the result.
        return shadowOf(schema).getNextStartedActivity();
    }

    private SharedPreferences nativeStorage() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
    }

    @Test
    public void appStartLoadsThePageAndReachesThePlugins() {
        Activity main = PageCall.startApp();
        assertEquals("file:///android_asset/www/index.html",
                shadowOf((android.webkit.WebView) main.findViewById(100)).getLastLoadedUrl());
        assertTrue(PageCall.plugins(main).getPlugin("ThMapLocation") instanceof ThMapLocation);
    }

    @Test
    public void inviteLinkStoresTheTokenAndOpensMain() {
        Intent next = open(new Intent(Intent.ACTION_VIEW, Uri.parse("tmc://invite?token=abc")));
        assertEquals("{\"token\":\"abc\"}", nativeStorage().getString("invite_token", null));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void linkWithoutTokenStoresEmptyAndNoLinkStoresNothing() {
        // An intent with no data leaves the key absent, while a link without a token query stores
        // an empty JSON object, so the two cases can be told apart.
        open(new Intent());
        assertFalse(nativeStorage().contains("invite_token"));

        open(new Intent(Intent.ACTION_VIEW, Uri.parse("tmc://invite")));
        assertEquals("{}", nativeStorage().getString("invite_token", null));
    }
}
