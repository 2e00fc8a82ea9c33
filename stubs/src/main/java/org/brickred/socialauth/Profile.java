// Stand-in for socialauth's user profile, which Maven Central doesn't serve without a clashing
// org.json.
package org.brickred.socialauth;

public class Profile {
    private final String displayName;

    public Profile(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
