/*
 * Stand-in for the HIDL struct vendor.qti.hardware.cacert@1.0::Certificate, which is generated
 * from the device's .hal files and not served. Only the fields that the app uses are here.
 */
package vendor.qti.hardware.cacert.V1_0;

import java.util.ArrayList;

public final class Certificate {
    public final ArrayList<Byte> encodedCert = new ArrayList<Byte>();
    public String alias;
}
