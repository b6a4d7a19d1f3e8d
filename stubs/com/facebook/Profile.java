// Stand-in for the Facebook Android SDK's Profile: the current user's name and picture from the last login result.
package com.facebook;

import android.net.Uri;

public final class Profile {
    private static Profile currentProfile;

    private final String name;
    private final String pictureUrl;

    public Profile(String name, String pictureUrl) {
        this.name = name;
        this.pictureUrl = pictureUrl;
    }

    public static synchronized Profile getCurrentProfile() {
        return currentProfile;
    }

    public static synchronized void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }

    public String getName() {
        return name;
    }

    /**
     * Appends the sizes to the stored URL; the Facebook SDK builds the address from the user id.
     */
    public Uri getProfilePictureUri(int width, int height) {
        if (pictureUrl == null) {
            return null;
        }
        return Uri.parse(pictureUrl).buildUpon()
                .appendQueryParameter("width", String.valueOf(width))
                .appendQueryParameter("height", String.valueOf(height))
                .build();
    }
}
