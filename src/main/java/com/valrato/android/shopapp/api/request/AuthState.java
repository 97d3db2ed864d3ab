package com.valrato.android.shopapp.api.request;

/**
 * Outcome of an auth call; it selects which checkout tracker hook updateSession calls.
 */
public enum  AuthState
{
    SIGNED_IN,
    CREATED,
}
