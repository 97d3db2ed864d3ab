/*
 * Immutable holder whose constructor stores six values in public final fields. Handlers read those
 * fields directly, using parseType to know what parsedResponse holds and parseFallback to know
 * whether it came from an error body.
 */
package com.valrato.android.shopapp.request;

/**
 * One response as the gateway hands it to a handler: the raw body, how it was parsed and the
 * result, and the HTTP status.
 */
public class AjaxResponse {
    /**
     * The raw body as the client delivered it; null when it gave none (as for an error status).
     */
    public final String body;
    /**
     * Which parse was asked for; it tells how to cast parsedResponse.
     */
    public final ParseType parseType;
    /**
     * The body parsed as parseType says (JSONObject or JsonNode); null for NONE or when parsing
     * failed.
     */
    public final Object parsedResponse;
    /**
     * True when what was parsed is the error body, not a success body.
     */
    public final boolean parseFallback;
    /**
     * The client's error text for a failed request.
     */
    public final String statusText;
    /**
     * HTTP status code, or the client's negative code for a network failure.
     */
    public final int responseCode;

    /**
     * Stores its arguments as given with no checks, so any reference argument may be null.
     */
    public AjaxResponse(String body, ParseType parseType, Object parsedResponse, boolean parseFallback,
                        String statusText, int responseCode) {
        this.body = body;
        this.parseType = parseType;
        this.parsedResponse = parsedResponse;
        this.parseFallback = parseFallback;
        this.statusText = statusText;
        this.responseCode = responseCode;
    }
}
