/*
 * Robolectric tests of the ThMapLocation plug-in's getCurrentPosition action, which answers the
 * page's call with a fix and its address. Each test starts the app and sets the device's GPS fix
 * on the shadowed LocationManager. The address comes from the shadow geocoder's static answer, and
 * the plug-in's reply is read from a PageCall. Permission is either granted up front or given at
 * the runtime prompt, which the prompt helper polls for and answers. The cases cover two fixes in
 * turn, a grant and a denial at the prompt, a missing fix, both providers off and an unsupported
 * action.
 */
package cordova.plugin;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.garlatia.TMC.PageCall;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThMapLocationTest.AnsweringGeocoder.class)
public class ThMapLocationTest {
    /** Robolectric's own geocoder answers per instance, and the stand-in makes its own. */
    @Implements(Geocoder.class)
    public static class AnsweringGeocoder {
        /**
         * Static, so whatever fix last set reaches every Geocoder instance; the empty default
         * means no address is found.
         */
        static List<Address> answer = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return answer;
        }
    }

    private Activity main;
    private LocationManager locations;

    @Before
    public void startApp() {
        main = PageCall.startApp();
        locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
    }

    private void grant() {
        // Granting both before the call means no prompt is expected.
        shadowOf(main.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
    }

    /** Gives the device a GPS fix, and the geocoder an address for it in city. */
    private void fix(double latitude, double longitude, String city) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // simulateLocation also sets the provider's last known location, which a one-shot locate
        // reads.
        shadowOf(locations).simulateLocation(fix);
        Address address = new Address(Locale.CHINA);
        address.setLocality(city);
        address.setAddressLine(0, city + "人民路1号");
        address.setFeatureName(city + "广场");
        // Replaces the geocoder's answer for every later lookup, whatever coordinates are asked.
        AnsweringGeocoder.answer = Collections.singletonList(address);
    }

    private boolean execute(String action, PageCall call) throws Exception {
        // Each call gets empty arguments; Cordova's execute returns whether the plug-in accepted
        // the action.
        return PageCall.plugins(main).getPlugin("ThMapLocation").execute(action, new JSONArray(), call);
    }

    private PageCall locate() throws Exception {
        PageCall call = new PageCall(main);
        assertTrue(execute("getCurrentPosition", call));
        return call;
    }

    private JSONObject answer(PageCall call, PluginResult.Status status) throws Exception {
        PluginResult result = call.answer();
        // The message is passed as the assertion text, so a wrong status shows the plug-in's
        // answer.
        assertEquals(result.getMessage(), status.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    private void assertLocated(PageCall call, double latitude, double longitude, String city) throws Exception {
        JSONObject result = answer(call, PluginResult.Status.OK);
        // A delta of 0 requires exactly the double that fix set.
        assertEquals(latitude, result.getDouble("latitude"), 0);
        assertEquals(longitude, result.getDouble("longitude"), 0);
        assertEquals(city, result.getString("city"));
        assertEquals(city + "人民路1号", result.getString("address"));
        assertEquals(city + "广场", result.getString("addressDetail"));
    }

    /** Answers the prompt that the plug-in raises from Cordova's thread pool; a grant is coarse only. */
    private PageCall prompt(int grantResult) throws Exception {
        PageCall call = locate();
        PermissionsRequest request = null;
        // The request arrives from another thread, so this polls every 10 ms for up to 1000 tries,
        // about ten seconds; if none comes, request stays null and the test fails on the next
        // line.
        for (int i = 0; i < 1000 && request == null; i++, Thread.sleep(10)) {
            request = shadowOf(main).getLastRequestedPermission();
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grantResult);
        // For a grant, only coarse is granted in the app and the second result is set to denied to
        // match, so the plug-in has to locate with coarse permission alone.
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            shadowOf(main.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
            results[1] = PackageManager.PERMISSION_DENIED;
        }
        // CordovaActivity forwards the result to Cordova's permission handling, which hands it to
        // the requesting plug-in.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return call;
    }

    @Test
    public void locatesEachFixWithItsAddress() throws Exception {
        grant();
        // A second fix checks that the next call reports the new position and address, not the
        // first ones.
        fix(31.2304, 121.4737, "上海市");
        assertLocated(locate(), 31.2304, 121.4737, "上海市");
        fix(39.9042, 116.4074, "北京市");
        assertLocated(locate(), 39.9042, 116.4074, "北京市");
    }

    @Test
    public void grantAtThePromptBuildsTheClientAndLocates() throws Exception {
        // No grant is made first, so the plug-in has to prompt, and prompt waits for that request.
        fix(31.2304, 121.4737, "上海市");
        assertLocated(prompt(PackageManager.PERMISSION_GRANTED), 31.2304, 121.4737, "上海市");
    }

    @Test
    public void denialAtThePromptAnswersMinus1() throws Exception {
        JSONObject denied = answer(prompt(PackageManager.PERMISSION_DENIED), PluginResult.Status.ERROR);
        assertEquals(-1, denied.getInt("code"));
        assertEquals("权限请求被拒绝", denied.getString("message"));
        grant(); // later, in the system settings
        fix(31.2304, 121.4737, "上海市");
        assertLocated(locate(), 31.2304, 121.4737, "上海市");
    }

    @Test
    public void failuresAnswerTheirCodes() throws Exception {
        grant();
        // No fix was simulated in this test, so no last known location exists.
        JSONObject noFix = answer(locate(), PluginResult.Status.ERROR);
        assertEquals(-1, noFix.getInt("code"));
        assertTrue(noFix.getString("message").startsWith("定位失败:"));

        // With both providers off, code -2 is expected, distinct from -1 for a locate that found
        // nothing.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals(-2, answer(locate(), PluginResult.Status.ERROR).getInt("code"));

        // watchPosition is not an action the plug-in accepts, so execute returns false.
        assertFalse(execute("watchPosition", new PageCall(main)));
    }
}
