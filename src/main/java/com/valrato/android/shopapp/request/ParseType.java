/*
 * Tells which type AjaxResponse.parsedResponse holds; NONE leaves only the raw body.
 */
package com.valrato.android.shopapp.request;

public enum ParseType{
    ORG_JSON,
    JACKSON_NODE,
    NONE
}
