// Stand-in for socialauth-android's error, which Maven Central doesn't serve.
package org.brickred.socialauth.android;

public class SocialAuthError extends Exception {
    public SocialAuthError(String message) {
        super(message);
    }
}
