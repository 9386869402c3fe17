/*
 * Lists the phases of loading, expanding and saving, each with its in-progress, done and error
 * constants, plus cancelled constants for loading and expanding.
 */
package com.mivorio.dev842139.app982428;

/**
 * State of a playlist manager's load, expand and save work. The playlist managers keep it by
 * name in their preferences, so the constant names are a storage format.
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
