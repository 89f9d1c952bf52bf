package com.briviren.strava.model;

/**
 * The saved Strava sign-in: the access token that uploads are sent with.
 */
public class Strava {

    private final String accessToken;

    public Strava(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
