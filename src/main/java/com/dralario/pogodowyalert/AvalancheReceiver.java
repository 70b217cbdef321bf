/*
 * Handles each received broadcast by starting two avalanche tasks, the SK one and then the TOPR
 * one, both built with the shared Globalne.ctx rather than the receiver's own context argument.
 */
package com.dralario.pogodowyalert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dralario.pogodowyalert.Utils.Globalne;
import com.dralario.pogodowyalert.ui.main.AvalancheTaskSK;
import com.dralario.pogodowyalert.ui.main.AvalancheTaskTOPR;

public class AvalancheReceiver extends BroadcastReceiver {
    private static final String TAG = "AVALANCHERECEIVER";

        @Override
        public void onReceive(Context context, Intent intent) {

            new AvalancheTaskSK(Globalne.ctx).execute();

            Log.i(TAG, "BEEP...");

            new AvalancheTaskTOPR(Globalne.ctx).execute();
        }
}
