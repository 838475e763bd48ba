package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;

/**
 * Starts a service that puts itself in the foreground, as API 26 and later require.
 */
public class ServiceStarter {
    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ContextCompat.startForegroundService(context, intent);
        else
            context.startService(intent);
    }
}
