// Stand-in for socialauth-android's adapter, which Maven Central doesn't serve. The sign-in
// services are not rebuilt and no network is used: authorize completes with a fresh token and
// the profile is that provider's user of this device. A test may have the user cancel instead.
package org.brickred.socialauth.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.brickred.socialauth.AuthProvider;
import org.brickred.socialauth.Profile;
import org.brickred.socialauth.util.AccessGrant;

import java.util.UUID;

public class SocialAuthAdapter {

    public enum Provider {
        FACEBOOK("facebook"), TWITTER("twitter"), GOOGLEPLUS("googleplus");

        private final String id;

        Provider(String id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    /** Whether the user cancels the sign-in dialog. */
    public static boolean userCancels = false;

    private final DialogListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AuthProvider currentProvider;

    public SocialAuthAdapter(DialogListener listener) {
        this.listener = listener;
    }

    public void addProvider(Provider provider, int logo) {
    }

    public void addCallBack(Provider provider, String callbackUrl) {
    }

    public void authorize(Context context, Provider provider) {
        currentProvider = new AuthProvider(provider.toString(),
                new AccessGrant(UUID.randomUUID().toString(), UUID.randomUUID().toString()));
        handler.post(new Runnable() {
            public void run() {
                if (userCancels) listener.onCancel();
                else listener.onComplete(new Bundle());
            }
        });
    }

    public AuthProvider getCurrentProvider() {
        return currentProvider;
    }

    public void getUserProfileAsync(final SocialAuthListener<Profile> profileListener) {
        handler.post(new Runnable() {
            public void run() {
                if (currentProvider == null) {
                    profileListener.onError(new SocialAuthError("No se ha iniciado sesión"));
                } else {
                    profileListener.onExecute(currentProvider.getProviderId(),
                            new Profile("usuario_" + currentProvider.getProviderId()));
                }
            }
        });
    }
}
