// Stand-in for the Google Mobile Ads request, which Maven Central doesn't serve. Ads are not
// rebuilt.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
