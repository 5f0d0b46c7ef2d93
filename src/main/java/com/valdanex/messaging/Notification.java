package com.valdanex.messaging;

/**
 * A message to show in the app, handed to MainActivity.postNotification.
 */
public class Notification {

    private final String message;

    public Notification(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
