/*
 * Stand-in for the HIDL interface vendor.qti.hardware.cacert@1.0::IServiceCallback, which is
 * generated from the device's .hal files and not served. Only the called member is here.
 */
package vendor.qti.hardware.cacert.V1_0;

import android.os.RemoteException;

import java.util.ArrayList;

public interface IServiceCallback {
    void onCertificatesReceived(ArrayList<Certificate> certificates) throws RemoteException;
}
