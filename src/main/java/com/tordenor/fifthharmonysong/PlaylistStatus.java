package com.tordenor.fifthharmonysong;

/**
 * What a playlist manager is doing or last did; its name is kept in the manager's preferences and
 * sent as the STATUS extra.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant stops stored values from reading back.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
