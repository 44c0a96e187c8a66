/*
 * Service that only shows toasts when created, started and destroyed. onBind returns null, so
 * clients cannot bind to it.
 */
package com.evredex.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

public class PushBackgroundService extends Service
{
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Toast.makeText(this, "Onchip_BackgroundService Created", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Toast.makeText(this, "Onchip_BackgroundService Destroyed", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onStart(Intent intent, int startid)
    {
        Toast.makeText(this, "Onchip_BackgroundService Started", Toast.LENGTH_LONG).show();
    }
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        Toast.makeText(this, "Onchip_BackgroundService Started", Toast.LENGTH_LONG).show();
		// START_NOT_STICKY lets the system leave the service stopped after killing it, unless new
		// start requests are pending.
		return START_NOT_STICKY;
	}    
}
