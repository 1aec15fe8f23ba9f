package com.google.firebase.iid;

/**
 * A small stand-in for Firebase's InstanceIdResult, written for this project: only the members
 * the app calls.
 */
public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
