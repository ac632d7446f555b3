package com.alvinor.slitherlink.model;

/**
 * status "-1" in an error reply means the user or passcode is unknown to the server.
 */
public class UserResponse {
    private String status;
    private User user;

    public String getStatus() {
        return status;
    }

    public User getUser() {
        return user;
    }
}
