/*
 * Immutable pair of a value and a tag saying whether it was created, updated or deleted. The
 * constructor is protected, so outside code builds instances through the three static factories,
 * or through a subclass. Callers then test the tag with the is methods.
 */
package com.elranix.sog.logic.api;

public class CreationResult<T> {

    public enum eCreationType {
        CREATED,
        UPDATED,
        DELETED
    }

    private final T value;
    private final eCreationType created;

    protected CreationResult(T value, eCreationType created) {
        this.value = value;
        this.created = created;
    }

    /**
     * Each factory returns the raw type CreationResult, so the T is lost, and callers need a cast
     * or an unchecked assignment to get a typed result back.
     */
    public static <T> CreationResult created(T value) {
        return new CreationResult<>(value, eCreationType.CREATED);
    }

    public static <T> CreationResult updated(T value) {
        return new CreationResult<>(value, eCreationType.UPDATED);
    }

    public static <T> CreationResult deleted(T value) {
        return new CreationResult<>(value, eCreationType.DELETED);
    }

    public T getValue() {
        return this.value;
    }

    public boolean isCreated() {
        return this.created == eCreationType.CREATED;
    }

    public boolean isUpdated() {
        return this.created == eCreationType.UPDATED;
    }

    public boolean isDeleted() {
        return this.created == eCreationType.DELETED;
    }
}
