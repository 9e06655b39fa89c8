/*
 * Loads the jnihelper native library once, when the class is first used, and records in a static
 * flag whether that worked, so callers can skip the native initialize call when it did not.
 */
package vendor.qti.hardware.cacert.server;

class CACertJniInterface {
    public CACertJniInterface() {
        CertLog.d("CACertJniInterface()");
    }

    static {
        isJniLibLoaded = false;
        try  {
            System.loadLibrary("jnihelper");
            CertLog.d("done loading jnihelper");
            isJniLibLoaded = true;
        } catch (java.lang.UnsatisfiedLinkError e) {
            CertLog.e("Failed to load native library");
            e.printStackTrace();
        }
    }

    /* Native methods */
    public native int initialize();

    public static boolean isJniLibLoaded;
}
