/*
 * Walks the app's start the way the system would. It resolves to an activity either the launch
 * intent or a VIEW intent for the link given in the uri property, and builds that activity with
 * Robolectric. It then follows each intent the last activity starts until none is left. Finally it
 * prints the invite token stored in the NativeStorage preferences and the URL the last activity's
 * page loaded.
 */
package com.garlatia.TMC;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.apache.cordova.ConfigXmlParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start, playing Android's part: mvn -q test -Dtest=Launch [-Duri=LINK] (see README). */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String uri = System.getProperty("uri");
        // An unset or empty uri property means a plain launch; a link is tied to this package with
        // setPackage, so only this app's activities resolve it.
        Intent intent = uri == null || uri.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(app.getPackageName());
        Activity activity = null;
        // Each pass takes the intent the previous activity started, and the loop ends when
        // getNextStartedActivity gives null, leaving activity as the last one built.
        for (; intent != null; intent = shadowOf(activity).getNextStartedActivity()) {
            String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
            // MainActivity is singleTop: a start of the activity already on top creates no other.
            if (activity == null || !activity.getClass().getName().equals(name)) {
                activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
                System.out.println("activity: " + name);
            }
        }
        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(app);
        // The file name comes from the NativeStorageSharedPreferencesName preference in
        // config.xml, defaulting to NativeStorage, the name AppTest reads.
        String prefsName = config.getPreferences().getString("NativeStorageSharedPreferencesName", "NativeStorage");
        String token = app.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString("invite_token", null);
        System.out.println("invite_token: " + (token == null ? "(none stored)" : token));
        // The page is looked up in the last activity; one without that view prints (none).
        WebView page = activity.findViewById(100);
        System.out.println("page: " + (page == null ? "(none)" : shadowOf(page).getLastLoadedUrl()));
    }
}
