/*
 * Sends each backend call through an AQuery string callback and handles the answer away from the
 * calling thread. execute builds the callback and attaches the stored cookies, the dispID header,
 * the HTTP method and either a JSON body or an encoded query string, then fires it; the response
 * handler's continuation can abort it. When the answer arrives, the work goes to the
 * BackendManager's execute, which stores any Set-Cookie values, saves them once, parses the body
 * by the handler's parse type with the error text as a fallback, and runs the handler with an
 * AjaxResponse. Gzip, debug handling and the user agent are set on AjaxCallback statically, so
 * they reach beyond one gateway.
 */
package com.valrato.android.shopapp.request;

import com.fasterxml.jackson.databind.JsonNode;
import com.valrato.android.common.util.QueryEncoder;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.context.GlobalContext;
import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.model.PersistentSettings;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.cookie.BestMatchSpec;
import org.json.JSONObject;

/**
 * Builds a string request for each call, stores the cookies of the response
 * and hands the parsed result to the response handler.
 */
public class AjaxGateway extends CookieRequest {

    /**
     * AQuery instance that fires each request built in execute.
     */
    com.androidquery.AQuery httpClient;

    /**
     * Device id sent as the dispID header on every request.
     */
    final String dispId;
    /**
     * Supplies the executor for response work, the Jackson mapper and the tear-down flag checked
     * before a response is handled.
     */
    BackendManager shopState;

    public AjaxGateway(String baseUrl,
                       PersistentSettings sessionStore,
                       com.androidquery.AQuery aQueryClient, BackendManager shopState, String dispId) {
        super(baseUrl, sessionStore);
        this.shopState = shopState;
        httpClient = aQueryClient;

        // This is a static setter, so it changes gzip use for all AjaxCallback requests, not just
        // this gateway's.
        com.androidquery.callback.AjaxCallback.setGZip(GlobalContext.getInstance().isGzipEnabled());
        if (GlobalContext.getInstance().isDebugMode()) {
            com.androidquery.util.AQUtility.setDebug(true);
            // In debug mode, uncaught exceptions inside AQuery are logged and their stack trace
            // printed to standard error.
            com.androidquery.util.AQUtility.setExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    AppLog.error("Ajax AQUtility Exception:");
                    ex.printStackTrace(System.err);
                }
            });
        }
        this.dispId = dispId;
    }

    @Override
    public void execute(String safeUrl, final ResponseHandler responseHandler, JSONObject json, HttpMethod mthd) {

        // Runs as AQuery's callback; it only packages the response work and hands it to the
        // BackendManager's execute.
        final com.androidquery.callback.AjaxCallback<String> query = new com.androidquery.callback.AjaxCallback<String>() {
            @Override
            public void callback(String url, final String object, final com.androidquery.callback.AjaxStatus callbackArgs) {
                Runnable processResponse = new Runnable() {

                    @Override
                    public void run() {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST); // not the user thread priority please

                        // The origin gives the configured host and port with path / and a secure
                        // flag, supplying the default domain and path for cookies that omit them.
                        CookieOrigin originForParse = new CookieOrigin(GlobalContext.getInstance().getHost(), GlobalContext.getInstance().getPort(), "/", true);
                        CookieSpec parser = new BestMatchSpec();

                        List<Header> headersToProcess = callbackArgs.getHeaders();
                        boolean dirty = false;
                        // Each Set-Cookie header is parsed on its own; one that fails is logged
                        // and the remaining headers are still processed.
                        for (Header h : headersToProcess) {
                            if (org.apache.http.cookie.SM.SET_COOKIE.equals(h.getName())) {
                                try {
                                    List<org.apache.http.cookie.Cookie> cookies = parser.parse(h, originForParse);
                                    for (org.apache.http.cookie.Cookie c : cookies) {
                                        AppLog.info("COOKIE: " + c.getName());
                                        addCookie(c);
                                        dirty = true;
                                    }
                                } catch (Exception e) {
                                    AppLog.dumpThrowable(e);
                                }
                            }
                        }
                        // Cookies are saved once after all headers, and only when at least one was
                        // added.
                        if (dirty) {
                            saveCookies();
                        }


                        // With no handler the response only updates the cookie store.
                        if (responseHandler != null) {
                            ParseType parseType = responseHandler.getParseType();

                            Object resp = null;
                            // first try the 200 response, then the error response
                            String[] responseStrings = {object, callbackArgs.getError()};
                            // Marks that parsing reached the error text; it stays true even if
                            // that parse fails too.
                            boolean parseFallback = false;
                            for (int attempt = 0; attempt < responseStrings.length; attempt++) {
                                String responseString = responseStrings[attempt];
                                // A null body or the literal text null is skipped, so a missing
                                // success body goes straight to the error text.
                                if (responseString == null || "null".equals(responseString)) {
                                    continue;
                                }
                                if (attempt > 0) {
                                    parseFallback = true;
                                    // An HTML gateway page is replaced by a JSON object carrying
                                    // status_code 502 and a message, so JSON parse types still
                                    // produce a result.
                                    if (responseString.startsWith("<html>")
                                    && responseString.contains("502 Bad Gateway")) {
                                        responseString = "{\"status_code\": 502, \"message\": \"The Acme Server appears to be down - we apologize.\"}";
                                    }
                                }
                                try {
                                    // NONE stops at the first non-null string with resp null; an
                                    // unknown parse type throws, is logged, and leaves resp null
                                    // after both attempts.
                                    switch (parseType) {
                                        case NONE:
                                            resp = null;
                                            break;
                                        case ORG_JSON:
                                            resp = new JSONObject(responseString);
                                            break;
                                        case JACKSON_NODE:
                                            resp = shopState.getJsonMapper().readValue(responseString, JsonNode.class);
                                            break;
                                        default:
                                            throw new UnsupportedOperationException();
                                    }
                                    // Leaves the loop on the first string that parses; a parse
                                    // exception falls through to the next string, and if both fail
                                    // resp stays null.
                                    break;
                                } catch (Exception e) {
                                    AppLog.dumpThrowable(e);
                                }
                            }
                            // The raw success body is passed on, not the substituted or fallback
                            // text, along with the error text and status code.
                            AjaxResponse response = new AjaxResponse(object, parseType, resp, parseFallback, callbackArgs.getError(), callbackArgs.getCode());

                            responseHandler.setCallbackArgs(response);
                            responseHandler.run();
                        }
                    }
                };

                // Once the BackendManager is torn down the response is dropped: no cookies are
                // stored and the handler never runs.
                if (!shopState.isTornDown()) {
                    shopState.execute(processResponse);
                }
            }
        };
        // responseHandler must not be null: it is dereferenced here and in the timeout below, before
        // the callback's null check is reached.
        responseHandler.setContinuation(new Runnable() {
            @Override
            public void run() {
                // Aborting the AQuery callback is how the handler cancels a request in flight.
                query.abort();
            }
        });


        query.type(String.class);
        query.header("Accept", "application/json");

        query.header("dispID", dispId);

        // Example: a connect timeout of 10000 and a handler timeout of 2000 give 10000 * 2000 /
        // 1000 = 20000; the multiplication happens before the integer division.
        query.timeout(GlobalContext.getInstance().getConnectTimeoutMs() * responseHandler.getTimeoutMs() / 1000);

        // Every stored cookie is sent with each request.
        for (Map.Entry<String, String> cookie : getCookies().entrySet()) {
            query.cookie(cookie.getKey(), cookie.getValue());
        }
        if (mthd == HttpMethod.METHOD_POST || mthd == HttpMethod.METHOD_PUT) {
            if (mthd == HttpMethod.METHOD_POST) {
                query.method(1); // POST
            } else {
                query.method(3); // PUT
            }
            // POST and PUT carry the JSON as a UTF-8 body; GET and DELETE carry it in the query
            // string instead.
            query.header("Content-Type", "application/json");
            attachBody(json, query);
        } else {
            if (mthd == HttpMethod.METHOD_GET) {
                query.method(0); // GET
            } else {
                query.method(2); // DELETE
            }
            query.header("Content-Type", "application/x-www-form-urlencoded");
            if (json != null) {
                // The JSON is encoded by getQueryEncoder and appended after a ?, so a subclass can
                // change the encoding.
                safeUrl += "?" + getQueryEncoder().encode(json);
            }
        }


        // sanity check
        if (safeUrl.indexOf("mobile/android/search") != -1 && mthd == HttpMethod.METHOD_POST) {
            // This only logs a stack trace; the request is still sent.
            AppLog.dumpThrowable(new Exception("POST shouldn't go with /m/a/s"));
        }

        // Resolved after the query string is appended, so resolveUrl receives the full URL.
        safeUrl = resolveUrl(safeUrl);
        query.url(safeUrl);

        AppLog.info("queryMaker Fire!");
        httpClient.ajax(query);

    }

    /**
     * Overridable hook; the gateway built in AnalyticsTracker replaces it with its own encoder.
     */
    protected QueryEncoder getQueryEncoder() {
        return QueryEncoder.getDefault();
    }

    /**
     * A null json sends no body; the entity reaches AQuery through the %entity parameter, and the
     * encoding exception is wrapped as an IllegalArgumentException.
     */
    private void attachBody(JSONObject json, com.androidquery.callback.AjaxCallback query) {
        StringEntity body;
        if (json != null) {
            try {
                body = new StringEntity(json.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalArgumentException(e);
            }
            query.param("%entity", body);
        }
    }


    @Override
    public void setUserAgent(String userAgent) {
        // Static AQuery setting, so it changes the agent for every AjaxCallback, not only this
        // gateway's.
        com.androidquery.callback.AjaxCallback.setAgent(userAgent);
    }

    @Override
    public String getClientName() {
        return "AQueryAcmeAjaxGateway-0.26.7";
    }
}
