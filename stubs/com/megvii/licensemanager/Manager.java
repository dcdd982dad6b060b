// Stand-in for the liveness SDK's licence client and its licence server. The server always refuses:
// no licence is ever granted or kept.
package com.megvii.licensemanager;

import android.content.Context;
import android.util.Log;

import com.megvii.livenessdetection.LivenessLicenseManager;

public class Manager {
    public Manager(Context context) {
    }

    public void registerLicenseManager(LivenessLicenseManager licenseManager) {
    }

    public void takeLicenseFromNetwork(String uuid) {
        Log.w("LicenseManager", "licence server refused device " + uuid);
    }
}
