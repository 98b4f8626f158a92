package com.prilania.urlchecker_amazon;

import app.util.Log2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prilania.urlchecker_amazon.services.CheckerService;

/**
 * Receives the "boot completed" intent, and starts the checking service.
 */
public class BootReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    Log2.d("BootReceiver", "Starting services");
    // The intent action is not inspected, so every broadcast delivered to this receiver leads to
    // this call.
    CheckerService.startIfNotRunning(context);
  }

}
