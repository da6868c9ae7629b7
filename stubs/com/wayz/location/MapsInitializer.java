// Stand-in for the Wayz location SDK, which no registry serves: records the user's privacy
// consent, without which WzLocationClient does not locate. It shows no privacy dialog.
package com.wayz.location;

import android.content.Context;

public class MapsInitializer {
    static boolean privacyAgreed;

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgreed = isAgree;
    }
}
