// Stand-in for a push service: registering gives the app a fresh registration id, which the service
// delivers as a broadcast to the app's receiver for ACTION_REGISTERED.
package pushservice;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.UUID;

public class PushRegistrar {
    public static final String ACTION_REGISTERED = "pushservice.action.REGISTERED";
    public static final String EXTRA_REG_ID = "reg_id";

    public static void register(Context context) {
        String regId = UUID.randomUUID().toString().replace("-", "");
        Log.i("PushRegistrar", "registered " + context.getPackageName() + " as " + regId);
        context.sendBroadcast(new Intent(ACTION_REGISTERED)
                .setPackage(context.getPackageName()).putExtra(EXTRA_REG_ID, regId));
    }
}
