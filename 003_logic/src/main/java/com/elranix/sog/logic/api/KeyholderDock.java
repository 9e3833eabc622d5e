/*
 * Plain holder pairing a keyholder's UserMinimal with a KeyMinimal. Both start null, and nothing
 * here checks that the key belongs to that keyholder.
 */
package com.elranix.sog.logic.api;

import com.elranix.glam.api.minimal.KeyMinimal;
import com.elranix.glam.api.minimal.UserMinimal;

public class KeyholderDock {

    private UserMinimal keyholder;
    private KeyMinimal key;

    public UserMinimal getKeyholder() {
        return keyholder;
    }

    public void setKeyholder(UserMinimal keyholder) {
        this.keyholder = keyholder;
    }

    public KeyMinimal getKey() {
        return key;
    }

    public void setKey(KeyMinimal key) {
        this.key = key;
    }
}
