// Stand-in for the Google Analytics SDK's hit builders: the screen view hit this app sends.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {

    private HitBuilders() {
    }

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            // Always empty, whereas the SDK's builder fills in the screen-view hit type.
            return new HashMap<String, String>();
        }
    }
}
