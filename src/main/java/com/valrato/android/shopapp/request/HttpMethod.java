/*
 * Four verb constants, each name prefixed with METHOD_.
 */
package com.valrato.android.shopapp.request;

/**
 * Verb passed to CookieRequest.send; AjaxRequest uses POST unless overridden.
 */
public enum HttpMethod {
    METHOD_PUT,
    METHOD_GET,
    METHOD_POST,
    METHOD_DELETE,
}
