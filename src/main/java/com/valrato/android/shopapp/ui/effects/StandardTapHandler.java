/*
 * Touch listener that dims a view while it is pressed and restores the view's alpha on release or
 * cancel, running an optional callback on release. Because onTouch always returns true, any view
 * using it consumes every touch event it receives.
 */
package com.valrato.android.shopapp.ui.effects;

import android.view.MotionEvent;
import android.view.View;

import com.nineoldandroids.view.ViewHelper;
import com.valrato.android.R;

import java.util.WeakHashMap;

public class StandardTapHandler implements View.OnTouchListener {

    Runnable callback;
    /**
     * Weak keys keep a view that is discarded mid-press from being held here.
     */
    WeakHashMap<View, Float> savedAlphaValues;

    public StandardTapHandler() {
        this( null );
    }

    public StandardTapHandler( Runnable r ) {
        this.callback = r;
        this.savedAlphaValues = new WeakHashMap<View, Float>();
    }

    public static void handle( View v, Runnable r ) {
        v.setOnTouchListener( new StandardTapHandler( r ) );
    }

    private float getAlphaScalar( View v ) {
        int colorWithAlpha = v.getResources().getColor( R.color.standard_tap_effect_color );
        // The alpha byte of the resource colour becomes the dimming factor; for example, a colour
        // of 0x80RRGGBB gives 128/255, about 0.5, so a fully opaque view drops to about half
        // opacity.
        int alpha = (colorWithAlpha >> 24) & 0xFF;
        return alpha / 255.0f;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch( event.getActionMasked() ) {
            case MotionEvent.ACTION_DOWN:
                float desired = ViewHelper.getAlpha( v );
                savedAlphaValues.put(  v, desired );
                ViewHelper.setAlpha( v, desired * getAlphaScalar( v ) );
                break;
            case MotionEvent.ACTION_UP:
                if( callback != null )
                    callback.run();
                onUp( v );
                // falls through to restore the alpha
            case MotionEvent.ACTION_CANCEL:
                // If no ACTION_DOWN was seen for this view, nothing was saved and the alpha is
                // reset to 1.0.
                ViewHelper.setAlpha( v, savedAlphaValues.containsKey( v ) ? savedAlphaValues.remove( v ) : 1.0f );
                break;
        }

        return true;
    }

    /**
     * Subclass hook that runs after the callback and before the alpha is restored.
     */
    protected void onUp( View v ) {
        // Do nothing by default
    }

    public static void unhandle( View v ) {
        // Removes whatever touch listener the view has, whether or not it is one of these.
        v.setOnTouchListener( null );
    }
}
