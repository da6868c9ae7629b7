/*
 * Reads the launching intent's URI, saves its token query parameter as JSON in a SharedPreferences
 * file, then hands off to MainActivity and closes. The work runs from both onCreate and onResume,
 * and each run ends by finishing this activity.
 */
package com.garlatia.TMC;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class SchemaActivity extends CordovaActivity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSchemaData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Android skips this once onCreate has finished the activity.
        getSchemaData();
    }

    // Stores the invite token from the launching URI, then opens the main activity.
    private void getSchemaData() {
        Intent intent = getIntent();

        String action = intent.getAction();
        // The file name comes from the Cordova preference, with NativeStorage as the default.
        String PREFS_NAME = preferences.getString("NativeStorageSharedPreferencesName", "NativeStorage");
        SharedPreferences.Editor editor = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        Uri uri = intent.getData();
        // Without both an action and a URI nothing is stored, but MainActivity still opens.
        if (action != null && uri != null) {
            // For ?token=abc this stores {"token":"abc"}; with no token parameter, putting null
            // drops the key and {} is stored.
            String token = uri.getQueryParameter("token");
            JSONObject json = new JSONObject();
            try {
                json.put("token", token);
                editor.putString("invite_token", json.toString());
                // commit writes synchronously, so the value is saved before MainActivity starts.
                editor.commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "onCreate() called with token");
        }


        startActivity(new Intent(this, MainActivity.class));
        finish();

    }



}
