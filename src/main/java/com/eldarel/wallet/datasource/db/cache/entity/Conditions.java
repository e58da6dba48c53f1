/*
 * Six flags held in private fields, with no setters and no constructor arguments, so nothing here
 * writes them: they stay false unless filled reflectively while the card is read.
 */
package com.eldarel.wallet.datasource.db.cache.entity;

/**
 * What the card's holder may do. Plain boolean getters, so Kotlin reads each one both as a
 * property (isAvailable) and as a call (isAvailable()).
 */
public class Conditions {
    private boolean available;
    private boolean verified;
    private boolean statusEnabled;
    private boolean eligible;
    private boolean suspended;
    private boolean joined;

    public boolean isAvailable() { return available; }

    public boolean isVerified() { return verified; }

    public boolean isStatusEnabled() { return statusEnabled; }

    public boolean isEligible() { return eligible; }

    public boolean isSuspended() { return suspended; }

    public boolean isJoined() { return joined; }
}
