/*
 * Base for one-shot backend calls. A subclass supplies the endpoint, the JSON body and an
 * AjaxCallback. execute sends them through getSender using getHttpMethod, which is POST unless
 * overridden. The request moves from INIT to ACTIVE in execute, and the callback then sets SUCCESS
 * or FAILURE together with responseCode and an error message. execute throws once the state has
 * left INIT, so each object is sent only once. Active callbacks are kept in a set guarded by the
 * object's lock, and cancel takes a snapshot of that set.
 */
package com.valrato.android.shopapp.api.request;

import com.valrato.android.shopapp.request.CookieRequest;
import com.valrato.android.shopapp.request.HttpMethod;
import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.ui.UIRun;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public abstract class AjaxRequest
{
    /**
     * Null until the callback stores the code from the reply.
     */
    Integer responseCode;
    RequestState state = RequestState.INIT;
    /**
     * Holds the failure message set by callbacks, read through getErrorMessage.
     */
    private String errorMessage = null;
    protected BackendManager appContext;
    /**
     * Guarded by this object's monitor; a callback enters the set in execute and leaves it in
     * handleResponse.
     */
    Set<AjaxCallback> activeHandlers = new HashSet<AjaxCallback>();

    public AjaxRequest(BackendManager appContext)
    {
        this.appContext = appContext;
    }

    protected void setErrorMessage(final String newValue)
    {
        this.errorMessage = newValue;
    }

    public String getErrorMessage(){
        return this.errorMessage;
    }

    public RequestState getState(){ return this.state; }

    public Integer getResponseCode(){ return this.responseCode; }

    public BackendManager getAppContext(){
        return this.appContext;
    }

    protected abstract JSONObject buildBody();
    protected abstract String getEndpoint();

    private synchronized void addHandler(AjaxCallback handler){
        this.activeHandlers.add(handler);
    }

    protected synchronized boolean removeHandler(AjaxCallback handler){
        return this.activeHandlers.remove(handler);
    }

    /**
     * Copies the set under the lock, then runs each handler's continuation on the app context
     * executor without changing state.
     */
    public void cancel(){
        final AjaxCallback[] handlers;
        synchronized (this) {
            handlers = this.activeHandlers.toArray(new AjaxCallback[0]);
        }
        this.getAppContext().execute(new Runnable() {
            @Override
            public void run() {
                for (AjaxCallback handler : handlers) {
                    handler.runContinuation();
                }
            }
        });
    }

    public boolean execute(Runnable runnable)
    {
        return this.execute(runnable, null);
    }

    public boolean execute(Runnable runnable, Runnable finished)
    {
        if(state != RequestState.INIT)
        {
            throw new IllegalStateException("state should be State.INIT");
        }

        String endPoint = this.getEndpoint();
        AjaxCallback handler = createHandler();
        JSONObject payload = buildBody();

        // A null runnable stays null, so the callback skips posting to the UI thread.
        Runnable wrappedRunnable = (runnable == null) ? runnable : UIRun.wrap(runnable);
        // Handler setup comes before the state change because each of these setters throws once
        // the state is no longer INIT.
        handler.setSuccessRunnable(wrappedRunnable);
        handler.setFinishedRunnable(finished);
        handler.prepare();
        // Registered before sending, so cancel can reach a call that is still in flight.
        this.addHandler(handler);
        this.state = RequestState.ACTIVE;
        this.getSender().send(endPoint, handler, payload, this.getHttpMethod());
        // Returns true whenever the INIT check passes and send does not throw; the outcome is read
        // later through getState and getErrorMessage.
        return true;
    }

    protected CookieRequest getSender(){
        return this.getAppContext().getBackendClient();
    }

    protected HttpMethod getHttpMethod(){
        return HttpMethod.METHOD_POST;
    }

    protected abstract AjaxCallback createHandler();

}
