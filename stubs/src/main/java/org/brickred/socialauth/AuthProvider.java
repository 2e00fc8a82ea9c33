// Stand-in for socialauth's signed-in provider, which Maven Central doesn't serve without a
// clashing org.json.
package org.brickred.socialauth;

import org.brickred.socialauth.util.AccessGrant;

public class AuthProvider {
    private final String providerId;
    private final AccessGrant accessGrant;

    public AuthProvider(String providerId, AccessGrant accessGrant) {
        this.providerId = providerId;
        this.accessGrant = accessGrant;
    }

    public String getProviderId() {
        return providerId;
    }

    public AccessGrant getAccessGrant() {
        return accessGrant;
    }
}
