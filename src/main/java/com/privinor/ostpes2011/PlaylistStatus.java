/*
 * Names the states of loading, expanding and saving a playlist, with error and cancel outcomes and
 * freshness and not-found results.
 */
package com.privinor.ostpes2011;

/**
 * The state of the shared Playlist that Audio227071_PlaylistManager stores and other components
 * read back by name.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING
}
