/*
 * Reports this device and app to the backend, then records whether an install promo should be
 * shown. The constructor gathers every value once, so buildBody only copies fields into JSON. The
 * reply's shouldShowInstallationPromo flag is combined with the account model's dismissal state to
 * set the pending promo.
 */
package com.valrato.android.shopapp.api.request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.tasks.BackendManager;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class DeviceInfoRequest extends AjaxRequest {

    private final String systemName;
    private final String apiVersion;
    private final int timezoneOffset;
    private final String deviceName;
    private final String deviceDescription;
    private final String appVersion;

    public DeviceInfoRequest(BackendManager appContext) {
        super(appContext);
        // getOffset returns milliseconds and includes daylight saving at the current time;
        // dividing by 1000 gives seconds, so 7,200,000 ms becomes 7200.
        this.timezoneOffset = TimeZone.getDefault().getOffset(new Date().getTime()) / 1000;
        Context context = appContext.getContext();
        PackageManager pm = context.getPackageManager();
        // Stays UNKNOWN when the package lookup throws, because the exception is swallowed.
        String v = "UNKNOWN";
        try {
            PackageInfo pInfo = pm.getPackageInfo(appContext.getContext().getPackageName(), 0);
            v = pInfo.versionName;
        } catch(Exception e){

        }
        this.appVersion = v;
        // Joins a fixed prefix with the SDK level; for example, SDK 30 gives "v2015__30".
        this.apiVersion = "v2015__" + Build.VERSION.SDK_INT;
        this.deviceDescription = Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.PRODUCT + ")";
        this.systemName = "Android";
        // The name sent is the same manufacturer, model and product string as the description.
        this.deviceName = this.deviceDescription;
    }

    @Override
    protected JSONObject buildBody() {
        JSONObject retval = new JSONObject();

        try {
            retval.put("name", this.deviceName);
            retval.put("systemName", this.systemName);
            retval.put("systemVersion", this.apiVersion);
            retval.put("model", this.deviceDescription);
            retval.put("appVersion", this.appVersion);
            retval.put("secondsFromGMT", this.timezoneOffset);
            return retval;
        }catch(Exception e)
        {
            throw new RuntimeException(e);
        }

    }

    @Override
    protected String getEndpoint() {
        return "mobile/device";
    }

    @Override
    protected AjaxCallback createHandler() {
        return new AjaxCallback(this){
            @Override
            protected void onResult(JSONObject response) {
                try {
                    // The promo is pending only if the server asks for it and the user has not
                    // dismissed it. A missing or non-boolean field throws, is logged, and leaves
                    // the pending flag unchanged.
                    boolean shouldShowInstallationPromo = response.getBoolean("shouldShowInstallationPromo") && !getAppContext().getAccountModel().isInstallationPromoDismissed();
                    getAppContext().getAccountModel().setInstallPromoPending(shouldShowInstallationPromo);
                }catch(Exception e){
                    AppLog.dumpThrowable(e);
                }
            }
        };
    }
}
