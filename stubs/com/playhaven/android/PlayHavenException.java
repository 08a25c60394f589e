// Stands in for the PlayHaven SDK: the error its calls report.
package com.playhaven.android;

public class PlayHavenException extends Exception {

    public PlayHavenException(String message) {
        super(message);
    }
}
