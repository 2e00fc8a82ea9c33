// Stand-in for socialauth-android's result listener, which Maven Central doesn't serve.
package org.brickred.socialauth.android;

public interface SocialAuthListener<T> {
    void onExecute(String provider, T t);

    void onError(SocialAuthError error);
}
