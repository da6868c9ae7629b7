/*
 * Answers one Cordova action, getCurrentPosition, with a single position fix from the Wayz
 * location SDK. execute stores the caller's callback in a field and then, on a pool thread, either
 * asks for location permissions or calls startLocation; the permission result handler picks up the
 * same path after a grant. startLocation checks the device location mode, builds the SDK client on
 * demand through initWzLib and starts a locate. Its listener sends city, address and coordinates
 * to the stored callback, or an error object with a numeric code. Because callbackContext is a
 * single field, the most recent execute call is the one whose callback receives any later result.
 */
package cordova.plugin;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.wayz.location.MapsInitializer;
import com.wayz.location.WzException;
import com.wayz.location.WzLocation;
import com.wayz.location.WzLocationClient;
import com.wayz.location.WzLocationClientOption;
import com.wayz.location.WzLocationListener;
import com.wayz.location.WzLocationMode;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThMapLocation extends CordovaPlugin {

    public static final String TAG = "Wz Location";
    private CallbackContext callbackContext;
    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionResult to
     * choose between locating and only building the client.
     */
    private static final int REQUEST_CODE_LOCATE = 10010;
    private static final int REQUEST_CODE_INIT = 10086;
    /**
     * Static, so it is shared by every plugin instance; set in initialize, and it must be set
     * before isLocationProviderEnabled reads it.
     */
    public static LocationManager locationManager;
    private String currentLocationMode = null;
    private WzLocationClientOption option;
    /**
     * Stays null until initWzLib runs; startLocation tests it to build the client lazily.
     */
    private WzLocationClient client = null;


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.v(TAG, "Init WzLocation");
        locationManager = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Without permission, the client is built once a grant is found.
        if (!needsToAlertForRuntimePermission()) {
            initWzLib();
        }
    }

    private void initWzLib() {
        Context context = cordova.getActivity().getApplicationContext();
        // The privacy show and agree flags are set on the application context before the client is
        // constructed below.
        MapsInitializer.updatePrivacyShow(context, true, false);
        MapsInitializer.updatePrivacyAgree(context, true);

        option = new WzLocationClientOption();
        option.setInterval(3000); // 3秒获取一次
        option.setNeedPosition(true); // 是否需要获取经纬度
        option.setLocationMode(WzLocationMode.HIGHT_ACCURACY); // 高精度
        option.setNeedAddress(true); // 带地址详情
        option.setOnceLocate(true); // 定位一次
        client = new WzLocationClient(context, option);

    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Replaces any earlier callback, so a still-pending earlier request will report to this
        // caller instead.
        this.callbackContext = callbackContext;
        if ("getCurrentPosition".equals(action)) {
            // Runs on Cordova's thread pool, so execute returns true at once and the reply arrives
            // later through the listener or an error path. Exceptions from startLocation are
            // rethrown unchecked on the pool thread and are not sent to JavaScript.
            cordova.getThreadPool().execute(() -> {
                if (needsToAlertForRuntimePermission()) {
                    requestPermission(REQUEST_CODE_LOCATE);
                } else {
                    try {
                        startLocation();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
            return true;
        }
        // Any other action name returns false, which Cordova reports as an invalid action.
        return false;
    }

    /**
     * 以下是判断权限我们需要的方法
     */
    private boolean hasLocationPermission() {
        // Either coarse or fine permission is enough for locating.
        return (cordova.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ||
                cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    private boolean needsToAlertForRuntimePermission() {
        // Below Android 6.0 permissions are granted at install, so no runtime prompt is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return !hasLocationPermission();
        }
        return false;
    }

    private void requestPermission(int requestCode) {
        ArrayList<String> needRequestPermissions = new ArrayList<String>();
        // Only permissions not yet held are added. Callers reach this only when neither is held,
        // so in practice both are requested.
        if (!cordova.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            needRequestPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (!cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            needRequestPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        String[] permissions = needRequestPermissions.toArray(new String[needRequestPermissions.size()]);
        cordova.requestPermissions(this, requestCode, permissions);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Ignores results for request codes this plugin did not issue.
        if (requestCode != REQUEST_CODE_LOCATE && requestCode != REQUEST_CODE_INIT) {
            return;
        }
        // An empty array means the request was cancelled; the JavaScript callback then gets no
        // reply.
        if (permissions.length == 0) return;
        // A denial fails the call with code -1 only when neither permission is held.
        for (int grantResult : grantResults) {
            // Example: the user grants coarse but denies fine. Fine is DENIED, but coarse makes
            // hasLocationPermission true, so the loop goes on and locating starts.
            if (grantResult == PackageManager.PERMISSION_DENIED && !hasLocationPermission()) {
                LOG.e(TAG, "权限请求被拒绝");
                JSONObject result = new JSONObject();
                try {
                    result.put("code", -1);
                    result.put("message", "权限请求被拒绝");
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                callbackContext.error(result);
                return;
            }
        }
        LOG.e(TAG, "有权限 requestCode:" + requestCode + ",permissions:" + permissions.toString() + ",grantResults:" + grantResults.toString());
        // Resumes the pending position request here rather than on the thread pool.
        if (requestCode == REQUEST_CODE_LOCATE) {
            try {
                startLocation();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }else if(requestCode == REQUEST_CODE_INIT){
            initWzLib();
        }

    }

    private void startLocation() throws Exception {
        // Code -2 marks location services switched off, as opposed to -1 for denial or SDK
        // failure.
        if (!isLocationServiceAvailable()) {
            LOG.e(TAG, "没有开启位置信息服务");
            JSONObject result = new JSONObject();
            result.put("code", -2);
            result.put("message", "没有开启位置信息服务");
            callbackContext.error(result);
            return;
        }
        // initialize skips initWzLib while permission is missing, so the client is built here at
        // the first locate after a grant, at the prompt or outside the app.
        if (client == null) initWzLib();
        client.startLocation(locationListener); // 注意:需要提前做好权限检查
    }

    public boolean isLocationServiceAvailable() throws Exception {
        // True when at least one provider is enabled in the current mode and a location permission
        // is held.
        return isGpsLocationAvailable() || isNetworkLocationAvailable();
    }

    public boolean isGpsLocationAvailable() throws Exception {
        // isLocationAuthorized repeats the permission check, so "available" means both the setting
        // and the permission are present.
        boolean ret = isGpsLocationEnabled() && isLocationAuthorized();
        Log.v("ThMap", "GPS location available: " + ret);
        return ret;
    }

    public boolean isGpsLocationEnabled() throws Exception {
        int mode = getLocationMode();
        boolean ret = false;
        // HIGH_ACCURACY covers GPS plus network, and SENSORS_ONLY covers GPS alone; both count as
        // GPS enabled.
        if ((mode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) ||
                (mode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY)) {
            ret = true;
        }
        Log.v("ThMap", "GPS location setting enabled: " + ret);
        return ret;
    }

    public boolean isNetworkLocationAvailable() throws Exception {
        boolean ret = isNetworkLocationEnabled() && isLocationAuthorized();
        Log.v("ThMap", "Network location available: " + ret);
        return ret;
    }

    public boolean isNetworkLocationEnabled() throws Exception {
        int mode = getLocationMode();
        boolean ret = false;
        // HIGH_ACCURACY and BATTERY_SAVING both include network location; SENSORS_ONLY and OFF do
        // not.
        if ((mode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) ||
                (mode == Settings.Secure.LOCATION_MODE_BATTERY_SAVING)) {
            ret = true;
        }
        Log.v("ThMap", "Network location setting enabled: " + ret);
        return ret;
    }

    private int getLocationMode() throws Exception {
        int locationMode;
        // Settings.Secure.getInt can throw SettingNotFoundException, which is why this and its
        // callers declare throws Exception.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // From KitKat up to before Pie, read the secure location mode setting
            locationMode = Settings.Secure.getInt(cordova.getActivity()
                    .getContentResolver(), Settings.Secure.LOCATION_MODE);
        } else {
            // Before KitKat and from Pie on, the mode is derived from provider states. Both on
            // gives HIGH_ACCURACY, GPS only gives SENSORS_ONLY, network only gives BATTERY_SAVING
            // and none gives OFF, so the checks above treat both paths alike.
            if (isLocationProviderEnabled(LocationManager.GPS_PROVIDER) &&
                    isLocationProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationMode = Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
            } else if (isLocationProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationMode = Settings.Secure.LOCATION_MODE_SENSORS_ONLY;
            } else if (isLocationProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationMode = Settings.Secure.LOCATION_MODE_BATTERY_SAVING;
            } else {
                locationMode = Settings.Secure.LOCATION_MODE_OFF;
            }
        }
        return locationMode;
    }

    private boolean isLocationAuthorized() throws Exception {
        boolean authorized = hasLocationPermission();
        Log.v(TAG, "Location permission is " + (authorized ? "authorized" : "unauthorized"));
        return authorized;
    }

    private boolean isLocationProviderEnabled(String provider) {
        return locationManager.isProviderEnabled(provider);
    }

    /**
     * One listener object is shared by every startLocation call. Both of its callbacks reply to
     * whichever callbackContext is stored at the moment of delivery.
     */
    public WzLocationListener locationListener = new WzLocationListener() {

        /**
         * 获取到位置后的回调函授
         *
         * @param wzLocation 支持获取城市、地址、坐标（若设置）
         */
        @Override
        public void onLocationReceived(WzLocation wzLocation) {

            JSONObject locationResult = new JSONObject();
            try {
                locationResult.put("city",wzLocation.getCity());
                locationResult.put("address",wzLocation.getAddress());
                locationResult.put("longitude",wzLocation.getLongitude());
                locationResult.put("latitude",wzLocation.getLatitude());
                locationResult.put("addressDetail",wzLocation.getAddressDescription());
                // success is sent inside the try block, so if any put fails, no reply goes out and
                // the exception is rethrown instead.
                callbackContext.success(locationResult);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            Log.i("wz定位 结果 :", locationResult.toString());
        }

        @Override
        public void onLocationError(WzException e) {
            Log.e("wz定位 失败 :", e.getErrorMessage());
            JSONObject result = new JSONObject();
            try {
                // SDK errors reuse code -1, the same code as a permission denial; only the
                // message, prefixed to the SDK's error text, tells them apart.
                result.put("code", -1);
                result.put("message", "定位失败:"+e.getErrorMessage());
                callbackContext.error(result);
            } catch (JSONException ee) {
                throw new RuntimeException(ee);
            }

        }
    };
}
