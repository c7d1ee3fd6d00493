/*
 * Starts the background upload service on any received broadcast when the session's back-upload
 * flag is set. The intent's action is never checked, so every delivered broadcast can trigger it.
 */
package com.selbemex.findmytrack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selbemex.findmytrack.service.BackgroundService;

public class BootUpReceiver extends BroadcastReceiver {

    private UserSessionManager session;

    @Override
    public void onReceive(Context context, Intent intent) {
        session = new UserSessionManager(context.getApplicationContext());
        if(session.getUploadToServerBack()){
            Intent serviceIntent = new Intent(context, BackgroundService.class);
            context.startService(serviceIntent);
        }
    }


}
