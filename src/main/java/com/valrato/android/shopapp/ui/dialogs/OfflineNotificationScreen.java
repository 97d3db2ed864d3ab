/*
 * Shows an offline notice page and, while its view exists, keeps sending heartbeat requests
 * through the activity's BackendManager. onCreateView sets doHeartBeat and starts a heartbeat
 * runnable that reschedules itself. onDestroyView clears the flag so the chain stops, and tells
 * the connection manager the offline notice is no longer showing. onStart hides both navigation
 * buttons, so the page has no controls.
 */
package com.valrato.android.shopapp.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrato.android.R;
import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.api.request.HeartbeatRequest;
import com.valrato.android.shopapp.ui.dialogs.base.BackButtonFragment;
import com.valrato.android.shopapp.ui.dialogs.base.ContentsFragment;
import com.valrato.android.shopapp.ui.dialogs.base.NextButtonFragment;
import com.valrato.android.shopapp.ui.dialogs.base.PageFragment;

public class OfflineNotificationScreen extends PageFragment
{
  @Override
  public int getLayoutId()
  {
    return R.layout.ui_dialogs_offline_notification_screen;
  }

  /**
   * Volatile so that clearing it in onDestroyView is seen by whichever thread runs the heartbeat
   * runnable.
   */
  volatile boolean doHeartBeat = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View v = super.onCreateView(inflater, container, savedInstanceState);

    doHeartBeat = true;
    final BackendManager backendManager = getTwiceActivity().getBackendManager();

    // Sends a heartbeat about once a second while this screen is shown.
    final Runnable[] heartbeat = new Runnable[1];
    // The one-element array lets the anonymous runnable reschedule itself, since a local variable
    // cannot be referenced inside its own initializer.
    heartbeat[0] = new Runnable()
    {
      @Override
      public void run()
      {
        if (doHeartBeat)
        {
          final long timeRequestStarted = System.currentTimeMillis();
          new HeartbeatRequest(backendManager).execute(new Runnable()
          {
            @Override
            public void run()
            {
              // Stops rescheduling once the backend manager is torn down, even if doHeartBeat is
              // still true.
              if (!backendManager.isTornDown())
              {
                final long millisDoingTheRequest = (System.currentTimeMillis() - timeRequestStarted);
                // Aims for one heartbeat per second, measured from each request's start. A request
                // taking 300 ms schedules the next after 700 ms; one taking 1200 ms gives -200, so
                // the next runs at once.
                final long remainingMillis = 1000 - millisDoingTheRequest;

                if (remainingMillis < 0)
                {
                  backendManager.execute(heartbeat[0]);
                }
                else
                {
                  backendManager.scheduleDelayed(heartbeat[0], remainingMillis);
                }
              }
            }
          });
        }
      }
    };

    backendManager.execute(heartbeat[0]);

    return v;
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    // A request already in flight still reschedules once; that next run sees false and sends
    // nothing, which ends the chain.
    doHeartBeat = false;
    getTwiceActivity().getBackendManager().getConnectionManager().setOfflineNoticeShowing(false);
  }

  @Override
  public void onStart()
  {
    super.onStart();
    ContentsFragment contentsFragment = getContentsFragment();
    contentsFragment.getBackButton().setButtonState(BackButtonFragment.BackButtonState.HIDDEN);
    contentsFragment.getNextButton().setButtonState(NextButtonFragment.NextButtonState.HIDDEN);
    contentsFragment.setTitle(getTwiceActivity().getResources().getString(R.string.offline_notice_title));
  }
}
