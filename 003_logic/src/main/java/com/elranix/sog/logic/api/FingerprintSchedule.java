/*
 * Plain holder pairing a PaginationList of DSchedule entries with a Fingerprint array. It has no
 * JAXB annotations, and both fields stay null until they are set.
 */
package com.elranix.sog.logic.api;

import com.elranix.glam.api.daemon.DSchedule;
import com.elranix.krest.base.PaginationList;

public class FingerprintSchedule {

    public PaginationList<DSchedule> getSchedules() {
        return schedules;
    }

    public void setSchedules(PaginationList<DSchedule> schedules) {
        this.schedules = schedules;
    }

    private PaginationList<DSchedule> schedules;
    private Fingerprint[] fingerprints;

    public Fingerprint[] getFingerprints() {
        return fingerprints;
    }

    public void setFingerprints(Fingerprint[] fingerprints) {
        this.fingerprints = fingerprints;
    }
}
