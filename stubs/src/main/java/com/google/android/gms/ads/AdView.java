// Stand-in for the Google Mobile Ads banner, which Maven Central doesn't serve: a plain view for
// layouts. Ads are not rebuilt, so no ad ever fills it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
