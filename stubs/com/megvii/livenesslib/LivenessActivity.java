// Stand-in for the liveness SDK's camera screen. The detector runs only under a licence and the licence
// server refuses every device, so the screen ends at once with the failed result.
package com.megvii.livenesslib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LivenessActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra("result",
                "{\"result\":\"Liveness detection failed: no licence for this device\"}"));
        finish();
    }
}
