/*
 * Relays system screen and power broadcasts to one listener. Constructing the monitor only builds
 * the receiver. setListener stores the listener and then registers the receiver on the context for
 * five actions, so no broadcasts arrive before that call. Each broadcast is handed to the app's
 * executor, whose task records the action and calls the matching listener method.
 */
package com.valbelix.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import app.core.AppState;

public class ScreenStateMonitor {
     public StateListener listener;
     public Context context;
     public ActionReceiver receiver;
     
     public ScreenStateMonitor(Context context) {
          this.context = context;
          this.receiver = new ActionReceiver();
     }
     
     public void setListener(StateListener listener) {
          this.listener = listener;
          // The listener is assigned before registering, so any task queued by a broadcast finds
          // it set.
          registerReceivers();
     }
     
     private void registerReceivers() {
          // A registration failure is printed and swallowed, so setListener still returns
          // normally.
          try {
        	  IntentFilter filter = new IntentFilter();
	          filter.addAction(Intent.ACTION_SCREEN_OFF);
	          filter.addAction(Intent.ACTION_USER_PRESENT);
	          filter.addAction(Intent.ACTION_BATTERY_CHANGED);
	          filter.addAction(Intent.ACTION_POWER_CONNECTED);
	          filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
	          // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering can deliver the
	          // current battery status right away.
	          this.context.registerReceiver(this.receiver, filter);
          }catch (Throwable e) {
		    e.printStackTrace();
		  }
          
     }
     

     public class ActionReceiver extends BroadcastReceiver{
    	 public String lastAction = null;

    	 /**
    	  * As an inner class it reads the enclosing monitor's listener field when each task runs.
    	  */
    	 private ActionReceiver() {}

          @Override
          public void onReceive(Context c, final Intent intent) {
        	  try {
					// Listener calls and the lastAction write run inside the task handed to
					// the app's executor (AppState.executorService).
					AppState.INSTANCE.getExecutorService().execute(new Runnable() {
						  @Override
						  public void run() {
							lastAction = intent.getAction();
							if(Intent.ACTION_SCREEN_OFF.equals(lastAction)) {
								listener.onScreenOff();
							}else if(Intent.ACTION_USER_PRESENT.equals(lastAction)) {
								listener.onUserPresent();
							}else if(Intent.ACTION_POWER_CONNECTED.equals(lastAction)) {
								listener.onPowerConnected();
							}else if(Intent.ACTION_POWER_DISCONNECTED.equals(lastAction)) {
								listener.onPowerDisconnected();
							}else if(Intent.ACTION_BATTERY_CHANGED.equals(lastAction)) {
								// Only this case passes the intent on, since its extras carry the
								// battery level and status.
								listener.onBatteryChanged(intent);
							}
						  }
					});
				} catch (Throwable e) {
					e.printStackTrace();
				}
          }
     }

     /**
      * Methods are invoked from tasks on the app's executor, not directly from onReceive.
      */
     public static interface StateListener{
    	 void onScreenOff();
         void onUserPresent();
         void onPowerConnected();
         void onPowerDisconnected();
         void onBatteryChanged(Intent intent);
     }
}
