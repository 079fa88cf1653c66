// Stand-in for AdMob's AdRequest: an empty ad request (no targeting is used), plus the no-fill error
// code that the stand-in ad views report.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    AdRequest() {
    }

    public static final class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
