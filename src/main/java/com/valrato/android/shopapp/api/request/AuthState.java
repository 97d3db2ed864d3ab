package com.valrato.android.shopapp.api.request;

/**
 * Outcome of an auth call; it selects which connection manager hook updateSession calls.
 */
public enum  AuthState
{
    SIGNED_IN,
    CREATED,
}
