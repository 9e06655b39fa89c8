/*
 * Checks that CACertReceiver starts nothing for null, action-less or unknown intents, starts
 * CACertService on the locked-boot broadcast, and does not start it again on the later full-boot
 * broadcast.
 */
package vendor.qti.hardware.cacert.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** Boot start; run alone, it is how the host delivers the boot broadcast that starts the app. */
@RunWith(RobolectricTestRunner.class)
public class BootStartTest {

    /** One test: CACertReceiver's started flag is static and lasts the whole run. */
    @Test
    public void bootBroadcastStartsServiceOncePerProcess() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        CACertReceiver receiver = new CACertReceiver();

        // These calls go straight to onReceive, so no looper idling is needed before the check
        // below.
        receiver.onReceive(app, null);
        receiver.onReceive(app, new Intent());
        receiver.onReceive(app, new Intent("vendor.qti.UNKNOWN"));
        assertNull(shadowApp.getNextStartedService());

        // The broadcast is queued on the main looper, so idle() must run before the started
        // service can be seen.
        app.sendBroadcast(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CACertService.class.getName(),
                shadowApp.getNextStartedService().getComponent().getClassName());

        // getNextStartedService removed the earlier start from the queue, so null here means this
        // broadcast started nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowApp.getNextStartedService());
    }
}
