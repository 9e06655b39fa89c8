/*
 * Hosts the CA certificate HAL in a plain Android service. onCreate registers a CACertServiceImpl
 * under the instance name "default" and then initializes the native auth client. Clients reach the
 * implementation through that registration rather than through onBind, and dumpsys output is
 * forwarded to the implementation's log buffer.
 */
package vendor.qti.hardware.cacert.server;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class CACertService extends Service {
    private ModemInterface mQmiAuth;
    private CACertServiceImpl mService;

    @Override
    public void onCreate() {
        super.onCreate();
        CertLog.d("CACertService created");
        // Only logs the package version code and name.
        getPackageVersionInfo();
        try {
            CertLog.d("registerAsService");
            mService = new CACertServiceImpl();
            // Registration failures are caught and logged, so onCreate still goes on to initialize
            // the native auth client.
            mService.registerAsService("default");
        } catch (Exception e) {
            CertLog.e("failed to register service");
            e.printStackTrace();
        }
        // Creating the instance runs ModemInterface's static initializer first, so the
        // library-loaded flag is already set when it is checked below.
        mQmiAuth = new ModemInterface();
        if (ModemInterface.isJniLibLoaded) {
            mQmiAuth.nInitializeAuthClient();
        } else {
            CertLog.e("JNI lib is not loaded, skipped calling native method");
        }
        CertLog.d("onCreate done");

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so binding through an Intent yields no interface.
        return null;
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        // Prints and clears the request and response history that mService has recorded.
        mService.dump(writer);
    }

    private void getPackageVersionInfo(){
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            CertLog.d("CACertService running with versionCode " + pInfo.versionCode
                    + " and versionName " + pInfo.versionName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

}
