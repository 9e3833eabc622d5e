/*
 * Holds one autoSuspend flag as a boxed Boolean, which may be null.
 */
package com.elranix.sog.logic.feature;

public class ActivationState {

    private Boolean autoSuspend;

    public Boolean getAutoSuspend() {
        return autoSuspend;
    }

    public void setAutoSuspend(Boolean value) {
        this.autoSuspend = value;
    }

}
