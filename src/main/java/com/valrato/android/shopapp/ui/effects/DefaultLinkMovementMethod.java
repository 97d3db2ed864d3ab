package com.valrato.android.shopapp.ui.effects;

import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.LogLevel;
import com.valrato.android.shopapp.TwiceActivity;

/**
 * This class behaves as a link movement method would normally.  The difference is it also passes tappable URL taps to the Android messaging
 * clients, which is nice behavior.
 */
public class DefaultLinkMovementMethod extends LinkMovementMethod {
    private TwiceActivity twiceActivity;

    public DefaultLinkMovementMethod( TwiceActivity ctx ) {
        this.twiceActivity = ctx;
    }

    /**
     * Always throws; instances must be created with a TwiceActivity.
     */
    @Deprecated
    public static MovementMethod getInstance() {
        throw new RuntimeException( "Don't call this method." );
    }

    /**
     * Only ACTION_UP looks up a URL; every other action goes to super unchanged.
     */
    @Override
    public boolean onTouchEvent( TextView widget, Spannable buffer, MotionEvent event ) {
        String url = null;

        if( event.getActionMasked() == MotionEvent.ACTION_UP ) {
            // Moves the touch point into layout coordinates by removing padding and adding scroll.
            int x = (int) (event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX());
            int y = (int) (event.getY() - widget.getTotalPaddingTop() + widget.getScrollY());

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] link = buffer.getSpans( off, off, ClickableSpan.class );

            // We are only interested in links
            if( link.length != 0 && link.length <= 1 ) {
                ClickableSpan cs = link[0];
                if( cs instanceof URLSpan ) {
                    url = ((URLSpan)cs).getURL();
                }
            }
        }

        // Well, if we have a link and it's beginning with applink:// then we tell the User Interface manager that we want this app link.  End of story!
        // Otherwise we pass it off and let the super class handle it as per usual
        if( url != null && url.indexOf( "applink://" ) == 0 ) {
            AppLog.log( "Triggering applink...", LogLevel.ONE );
            twiceActivity.getUIManager().triggerAppLink( url.substring( 10 ) );
            return true;
        } else if( url != null && url.indexOf( "mailto:" ) == 0 && AccountManager.get( twiceActivity.getApplicationContext() ).getAccounts().length == 0 ) {
            AppLog.log( "No accounts setup, attempting to send email manually", LogLevel.ONE );

            Intent sendIntent = new Intent( Intent.ACTION_SEND );
            sendIntent.setType( "message/rfc822" );
            // Drops the 7-character "mailto:" prefix, so "mailto:x" gives the recipient "x".
            sendIntent.putExtra( Intent.EXTRA_EMAIL, new String[]{url.substring( 7 )} );
            sendIntent.putExtra( Intent.EXTRA_SUBJECT, "Mobile Inquiry #" + twiceActivity.getBackendManager().getDeviceUuid() );
            sendIntent.putExtra( Intent.EXTRA_TEXT, "" );

            try {
                // A chooser lets the user pick a client; with none installed the message below is
                // shown.
                twiceActivity.startActivity( Intent.createChooser( sendIntent, "Send email..." ) );
            } catch( ActivityNotFoundException e ) {
                twiceActivity.showMessage( "You have no email client setup on this device!" );
            }

            // Consumed in both cases, so super never opens the link as well.
            return true;

        } else {
            if( url != null && url.indexOf( "mailto:" ) == 0 ) {
                AppLog.log( "Assuming mail works fine since accounts setup", LogLevel.ONE );
            } else if( url != null ) {
                AppLog.log( "Link click passed to super", LogLevel.ONE );
            }
            return super.onTouchEvent(widget, buffer, event);
        }
    }
}
