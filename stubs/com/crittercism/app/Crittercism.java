// Stand-in for the Crittercism crash report service (the served agent throws on the app id that
// MainActivity passes): it takes the calls the app makes and reports nothing.
package com.crittercism.app;

import android.content.Context;

public final class Crittercism {

    private Crittercism() {
    }

    public static void initialize(Context context, String appId) {
    }

    public static void setUsername(String username) {
    }
}
