/*
 * Lifecycle of an AjaxRequest: INIT, then ACTIVE once sent, then SUCCESS or FAILURE.
 */
package com.valrato.android.shopapp.api.request;

public enum RequestState
{
    INIT,
    ACTIVE,
    SUCCESS,
    FAILURE,
}
