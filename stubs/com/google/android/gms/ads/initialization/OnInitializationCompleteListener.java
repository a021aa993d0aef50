// Stand-in for the ad service's OnInitializationCompleteListener (play-services-ads is not served
// here); the stand-in MobileAds never calls it, as no ad service starts.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
