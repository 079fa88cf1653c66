package com.lorrinor.service;

/**
 * What a {@link SyncClient} tells its owner, on the UI thread. Only onSyncComplete must be
 * implemented, so a lambda can stand for the listener.
 */
@FunctionalInterface
public interface ReadyListener {
    /** A synchronization finished; dataUpdated is true when data was added or updated. */
    void onSyncComplete(boolean dataUpdated);

    /** The client is connected to the service. */
    default void onConnected() {
    }

    /** A synchronization has started. */
    default void onSyncBegin() {
    }

    /**
     * A synchronization failed: -1 sign-in refused, -2 server or data error, -3 not signed in or
     * access token invalid, -4 no network, -5 timeout, -6 image upload failed.
     */
    default void onSyncError(int errorCode) {
    }

    /** A user signed in (a sync was asked for through startSync). */
    default void onSignedIn() {
    }

    /** The user signed out and the local data was wiped. */
    default void onSignedOut() {
    }
}
