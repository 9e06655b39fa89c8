/*
 * Starts CACertService once per process after boot. Both ACTION_LOCKED_BOOT_COMPLETED and
 * ACTION_BOOT_COMPLETED are handled, so whichever arrives first starts the service. The static
 * flag makes later boot broadcasts only log that the service is already running.
 */
package vendor.qti.hardware.cacert.server;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class CACertReceiver extends BroadcastReceiver {
    /**
     * Static, so it covers every receiver instance in this process; it is set only after
     * startService reports success.
     */
    private static boolean isServiceStarted = false;
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            CertLog.e("Null Intent received");
            return;
        }
        String intentActionStr = intent.getAction();
        if (intentActionStr == null) {
            CertLog.e("Null intent action received");
            return;
        }
        // Any action other than the two boot actions is logged as an error and ignored.
        if (intentActionStr.equals(Intent.ACTION_LOCKED_BOOT_COMPLETED) ||
            intentActionStr.equals(Intent.ACTION_BOOT_COMPLETED)) {
            CertLog.d("ACTION_LOCKED_BOOT_COMPLETED or ACTION_BOOT_COMPLETED received");
            if (!isServiceStarted) {
                CertLog.d("START CaCertService");
                ComponentName comp = new ComponentName(context.getPackageName(),
                    CACertService.class.getName());
                ComponentName service = context.startService(new Intent().setComponent(comp));
                // A null result means the service could not be started, so the flag stays false
                // and the next boot broadcast tries again.
                if (service == null) {
                    CertLog.e("CACertService couldn't start service " + comp.toString());
                } else {
                    CertLog.d("CACertService started successfully");
                    isServiceStarted = true;
                }
            } else {
                CertLog.d("CACertService already started");
            }
        } else {
            CertLog.e("CACertReceiver received unknown action: " + intentActionStr);
        }
    }
}
