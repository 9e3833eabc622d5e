/*
 * Mutable message with optional display settings: a colour string, buzz and flash-screen flags,
 * and a flash delay. The one-argument constructor sets only the message and leaves every setting
 * null. Boxed types let null mean a setting was not given.
 */
package com.elranix.sog.logic.api;

public class KeyNotification {

    private String message;
    private String colour;
    private Boolean buzz;
    private Boolean flashScreen;
    private Integer flashDelayMs;

    public KeyNotification() {
    }

    public KeyNotification(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Boolean getBuzz() {
        return buzz;
    }

    public void setBuzz(Boolean buzz) {
        this.buzz = buzz;
    }

    public Boolean getFlashScreen() {
        return flashScreen;
    }

    public void setFlashScreen(Boolean flashScreen) {
        this.flashScreen = flashScreen;
    }

    public Integer getFlashDelayMs() {
        return flashDelayMs;
    }

    public void setFlashDelayMs(Integer flashDelayMs) {
        this.flashDelayMs = flashDelayMs;
    }

    public String getColour() {
        return colour;
    }

    public void setColour(String colour) {
        this.colour = colour;
    }
}
