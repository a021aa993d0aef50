// Stand-in for the ad service's AdSize (play-services-ads is not served here): as nothing is
// shown, a banner of any width is 0 dp high.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }

    public int getHeight() {
        return 0;
    }
}
