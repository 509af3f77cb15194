/*
 * Stand-in for the R class of Google's conversion-tracking library (not served here). It holds
 * the one id that MSAds_Rewarded reads; no resource of the app has that id.
 */
package com.google.ads.conversiontracking;

public final class R {
    public static final class color {
        public static final int common_signin_btn_dark_text_default = 0x7e0e0001;
    }
}
