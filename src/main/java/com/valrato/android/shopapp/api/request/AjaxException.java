/*
 * Signals an expected failure to read an error message and keeps the callback that raised it.
 */
package com.valrato.android.shopapp.api.request;

@SuppressWarnings("serial")
class AjaxException extends Exception
{
    final AjaxCallback callback;

    protected AjaxException(AjaxCallback callback, String message){
        super(message);
        this.callback = callback;
    }
}
