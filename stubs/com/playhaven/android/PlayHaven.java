// Stands in for the PlayHaven SDK: keeps the configuration that its requests and placements need.
package com.playhaven.android;

import android.content.Context;

public class PlayHaven {

    private static String sToken;
    private static String sSecret;

    public static void configure(Context context, String token, String secret, String projectNumber) throws PlayHavenException {
        if (token == null || token.length() == 0 || secret == null || secret.length() == 0) {
            throw new PlayHavenException("a token and a secret are required");
        }
        sToken = token;
        sSecret = secret;
    }

    public static boolean isConfigured() {
        return sToken != null && sSecret != null;
    }
}
