/*
 * UNKNOWN, plus in-progress, done, failed and cancelled states for loading and expanding, and all
 * but cancelled for saving.
 */
package com.ixlerel.dev14664.app721056;

/**
 * The state of a playlist manager's last request. Stored in shared preferences by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
