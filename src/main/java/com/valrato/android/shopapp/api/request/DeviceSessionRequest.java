/*
 * Sends device and session identifiers as a GET to the v2d endpoint, using the checkout tracker's
 * gateway rather than the backend client. The constructor keeps the caller's params and checks
 * that any "i" and "v" entries are JSON arrays. By default it also appends the account's email
 * hash to the "i" list. buildBody works on a copy and adds fixed keys, the Android ID and the
 * advertising ID. The callback asks for no parsing and ignores the body of a successful reply.
 */
package com.valrato.android.shopapp.api.request;

import android.os.Build;
import android.provider.Settings;

import com.valrato.android.common.util.StringUtils;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.request.AjaxResponse;
import com.valrato.android.shopapp.request.CookieRequest;
import com.valrato.android.shopapp.request.HttpMethod;
import com.valrato.android.shopapp.request.ParseType;
import com.valrato.android.shopapp.tasks.BackendManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSessionRequest extends AjaxRequest {

    protected final JSONObject params;

    public DeviceSessionRequest(BackendManager appContext, JSONObject params){
        this(appContext, params, true);
    }

    public DeviceSessionRequest(BackendManager appContext, JSONObject paramsInput, boolean addSession)
    {
        super(appContext);


        if(paramsInput != null)
        {
            // Checks the type of "i" and "v"; a lookup error here is only logged.
            for(String key : new String[]{"i", "v"})
            {
                if(paramsInput.has(key))
                {
                    try {
                        Object o = paramsInput.get(key);
                        AppLog.assertTrue(o instanceof JSONArray);
                    }catch(JSONException e)
                    {
                        AppLog.dumpThrowable(e);
                    }
                }
            }
            // The caller's object is kept by reference, not copied, so the session entry added
            // below also appears in it.
            this.params = paramsInput;
        }else
        {
            this.params = new JSONObject();
        }

        // With addSession, "i" gains "es2:" plus the email hash, appended after any existing
        // entries; without it, params stay as given.
        if(addSession) {
            try {
                String sessionId = appContext.getAccountModel().getEmailHash();
                JSONArray info = new JSONArray();
                if (this.params.has("i")) {
                    info = (JSONArray) this.params.get("i");
                    this.params.remove("i");
                }
                info.put("es2:" + sessionId);
                this.params.put("i", info);
            } catch (JSONException e) {
                AppLog.dumpThrowable(e);
            }
        }

    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.METHOD_GET;
    }

    @Override
    public CookieRequest getSender(){
        return this.getAppContext().getCheckoutTracker().getGateway();
    }

    @Override
    protected JSONObject buildBody() {
        try {
        // Round-trips through a string to copy params, so repeated builds never add the Android ID
        // and advertising ID entries to the stored object.
        JSONObject jsonParams = new JSONObject(this.params.toString());

        jsonParams.put("tok", "YOUR_API_TOKEN");
        jsonParams.put("tr", "in:True");
        jsonParams.put("dev", "Android:" + Build.VERSION.SDK_INT + ":" + Build.DEVICE);

        JSONArray info = jsonParams.has("i") ? jsonParams.getJSONArray("i") : new JSONArray();
        String androidId;
        try
        {
            androidId = Settings.Secure.getString(this.appContext.getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }catch(Exception e){
            AppLog.dumpThrowable(e);
            // If the ID lookup throws, the entry is still sent, as a bare "a:".
            androidId = "";
        }
        // Added before the advertising ID, so "i" ends with any earlier entries, then the session
        // entry, then "a:", then "g:".
        info.put("a:" + androidId);

        info.put("g:" + StringUtils.encode(this.appContext.getAdvertisingId()));
        jsonParams.put("i", info);
        return jsonParams;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected String getEndpoint() {
        return "v2d";
    }

    @Override
    protected AjaxCallback createHandler() {
        return new AjaxCallback(this){
            @Override
            protected void parseSuccess(AjaxResponse argsInput) {
            }
            @Override
            public ParseType getParseType(){
                return ParseType.NONE;
            }
        };
    }

}
