package vendor.qti.hardware.cacert.server;

import android.util.Log;

/**
 * Provides logging features
 *
 */
public class CertLog {

    private static final String LOGTAG = "CACERT";

    /**
     * DBG gates i, w and e.
     */
    private static boolean DBG = true;

    /**
     * VDBG gates both v and d, so while it is false no verbose or debug messages are printed.
     */
    private static boolean VDBG = false;

   /**
    * Print verbose logs to indicate an operation was called
    *
    * @param msg Prints this message in Verbose logging mode
    */
    public static void v(String msg) {
        if (VDBG) Log.v(LOGTAG, msg);
    }

    /**
     * Print information logs - Used while logging successful operations
     *
     * @param msg Prints this message in information logging mode
     */
    public static void i(String msg) {
        if (DBG) Log.i(LOGTAG, msg);
    }

    /**
     * Print Debug logs - Used for printing intermediate operation logs
     *
     * @param msg Prints this message in Debug mode
     */
    public static void d(String msg) {
        // Checks VDBG rather than DBG, so debug output follows the verbose flag.
        if (VDBG) Log.d(LOGTAG, msg);
    }

    /**
     * Print warning logs
     *
     * @param msg Prints this message in Warning logging mode
     */
    public static void w(String msg) {
        if (DBG) Log.w(LOGTAG, msg);
    }

    /**
     * Print error logs
     *
     * @param msg Prints this message in Error logging mode
     */
    public static void e(String msg) {
        if (DBG) Log.e(LOGTAG, msg);
    }
}
