// Stand-in for the OpenYouTubePlayer library's activity, which Maven Central doesn't serve: a
// plain screen; the video player is not rebuilt.
package com.keyes.youtube;

import android.app.Activity;

public class OpenYouTubePlayerActivity extends Activity {
}
