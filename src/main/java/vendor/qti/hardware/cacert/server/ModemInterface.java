package vendor.qti.hardware.cacert.server;

/**
 * Loads the native helper library and exposes the native auth client initialization.
 *
 */
class ModemInterface{
    public static boolean isJniLibLoaded;

    static {
        isJniLibLoaded = false;
        try {
            System.loadLibrary("jnihelper");
            CertLog.d("done loading jnihelper");
            isJniLibLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            CertLog.e("Failed to load native library");
            e.printStackTrace();
        }
    }
    public ModemInterface() {
       CertLog.d("ModemInterface()");
    }

    /*
     * Initializes the native auth client
     */
    public native int nInitializeAuthClient();
}
