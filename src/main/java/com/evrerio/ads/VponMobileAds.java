/*
 * Starts SDK setup. It looks up the DeviceInfo for the context on the calling thread, then
 * refreshes the advertising ID and limit state on a new background thread, so initialize returns
 * without waiting.
 */
package com.evrerio.ads;

import android.content.Context;

import pelvarix.DeviceInfo;
import pelvarix.Logger;

public class VponMobileAds {

    public static void initialize(final Context context) {
        Logger.verbose("VponMobileAds","initialize invoked!!");


        final DeviceInfo deviceInfo = DeviceInfo.getInstance(context);
        Thread thread = new Thread(){
            public void run(){
                super.run();
                // Runs on the new thread, where the ad ID refresh comes before the limit state
                // refresh. Each initialize call starts another thread.
                deviceInfo.refreshAdId();
                deviceInfo.refreshLimitState();
            }
        };
        thread.start();
    }
}
