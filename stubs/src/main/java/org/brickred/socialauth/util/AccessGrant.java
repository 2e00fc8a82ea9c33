// Stand-in for socialauth's access token, which Maven Central doesn't serve without a clashing
// org.json.
package org.brickred.socialauth.util;

public class AccessGrant {
    private final String key;
    private final String secret;

    public AccessGrant(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }

    public String getKey() {
        return key;
    }

    public String getSecret() {
        return secret;
    }
}
