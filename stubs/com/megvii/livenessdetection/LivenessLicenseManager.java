// Stand-in for the liveness SDK: the detector's licence, which the refusing licence server never grants.
package com.megvii.livenessdetection;

import android.content.Context;

public class LivenessLicenseManager {
    public LivenessLicenseManager(Context context) {
    }
}
