/*
 * Runnable wrapper that delivers one AjaxResponse to handleResponse. setCallbackArgs must be
 * called once, before run, or an IllegalStateException is thrown. It also holds an optional
 * continuation for runContinuation, a default timeout of 1000 ms, and a default parse type of
 * ORG_JSON; each can be overridden.
 */
package com.valrato.android.shopapp.request;

public abstract class ResponseHandler implements Runnable
{
    private boolean argsSet = false;
    private AjaxResponse callbackArgs = null;
    private Runnable continuation = null;

    protected ResponseHandler setCallbackArgs(AjaxResponse callbackArgs)
    {
        if(argsSet)
        {
            throw new IllegalStateException("Callback Args already set!");
        }

        argsSet = true;
        this.callbackArgs = callbackArgs;

        return this;
    }

    protected abstract void handleResponse(AjaxResponse argsInput);

    public final void run()
    {
        if (!argsSet)
        {
            throw new IllegalStateException("Need to call setCallbackArgs() before run()");
        }
        handleResponse(callbackArgs);
    }

    public int getTimeoutMs()
    {
       return 1000;
    }

    public void setContinuation(Runnable continuation){
        this.continuation = continuation;
    }

    /**
     * Returns true only if a continuation was set and has just been run.
     */
    public boolean runContinuation(){
        if(continuation != null){
            continuation.run();
            return true;
        }

        return false;
    }

    public ParseType getParseType(){
        return ParseType.ORG_JSON;
    }

}
