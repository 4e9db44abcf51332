package com.elsatec.pd;

/**
 * The last step a playlist manager service took, kept in its shared preferences.
 */
public enum PlaylistStatus {
    /**
     * Loading, expanding and saving each have their own error and cancelled status.
     */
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
