/*
 * Stand-in for the HIDL interface vendor.qti.hardware.cacert@1.0::IService, which is generated
 * from the device's .hal files and not served. Only the members that the app calls are here;
 * registerAsService keeps the service in an in-process table in place of hwservicemanager.
 */
package vendor.qti.hardware.cacert.V1_0;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public interface IService {

    void getCertificates(ArrayList<Byte> encodedDn, IServiceCallback callback)
            throws RemoteException;

    /** Returns the service registered under serviceName, or null if there is none. */
    static IService getService(String serviceName) {
        // Generated HIDL getService asks hwservicemanager and throws NoSuchElementException for an
        // unknown name. This stub instead returns null on a miss.
        synchronized (Stub.REGISTRY) {
            return Stub.REGISTRY.get(serviceName);
        }
    }

    abstract class Stub implements IService {
        private static final Map<String, IService> REGISTRY = new HashMap<>();

        public void registerAsService(String serviceName) throws RemoteException {
            synchronized (REGISTRY) {
                REGISTRY.put(serviceName, this);
            }
        }
    }
}
