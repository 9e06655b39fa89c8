/*
 * Answers certificate lookups by encoded subject distinguished name. getCertificates turns decimal
 * strings into bytes and scans every alias in the Android CA store for certificates whose encoded
 * subject equals those bytes. It wraps each match in a Certificate and returns it as a Parcel
 * rewound to position zero. Requests and responses are appended to an in-memory log that dump
 * drains. The constructor runs the native initialize only when the library loaded, and it also
 * creates the log buffer, which is static, so each new helper replaces the buffer all instances
 * share.
 */
package vendor.qti.hardware.cacert.server;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.PrintWriter;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.LinkedList;

import vendor.qti.hardware.cacertaidlservice.Certificate;

public class CACertServiceHelper {
    private CACertJniInterface mJniInstance;
    /**
     * Static but reassigned by every constructor, so the buffer created by the most recently built
     * helper is the one that all instances log to and dump reads.
     */
    private static CertLogBuffer logBuffer;

    private class CertLogBuffer {
        private LinkedList<String> logs;
        public CertLogBuffer() {
            logs = new LinkedList<String>();
        }

        /**
         * Each entry is a timestamp plus the DN as two-digit hex per byte; %02x on a byte prints
         * its unsigned value, so the bytes 0x30 and -1 log as "30ff".
         */
        public void logRequest(ArrayList<Byte> dn) {
            synchronized(logs) {
                StringBuilder txBuilder = new StringBuilder();
                Formatter fmt = new Formatter(txBuilder);
                fmt.format("%s REQ dn=", java.time.LocalDateTime.now());
                for (byte b : dn) {
                    fmt.format("%02x", b);
                }
                logs.add(txBuilder.toString());
            }
        }

        public void logResponse(ArrayList<ArrayList<Byte>> certs,
                                ArrayList<String> aliases) {
            synchronized(logs) {
                StringBuilder txBuilder = new StringBuilder();
                Formatter fmt = new Formatter(txBuilder);
                // Only the first certificate's length and the first alias are recorded; when
                // nothing matched, the entry carries no timestamp.
                if (certs.size() > 0 &&
                    aliases.size() > 0) {
                    fmt.format("%s RESP certs=%d certSize=%d alias=%s",
                               java.time.LocalDateTime.now(),
                               certs.size(),
                               certs.get(0).size(),
                               aliases.get(0));
                } else {
                    txBuilder.append("RESP empty");
                }
                logs.add(txBuilder.toString());
            }
        }

        /**
         * Drains the buffer: each entry is printed once and removed, so a later dump shows only
         * entries logged since this one.
         */
        public void dump(PrintWriter pw) {
            synchronized(logs) {
                while (!logs.isEmpty()) {
                    pw.println(logs.poll());
                }
                pw.flush();
            }
        }
    };

    public CACertServiceHelper() {
        CertLog.d("CACertServiceHelper()");

        mJniInstance = new CACertJniInterface();
        if (CACertJniInterface.isJniLibLoaded) {
            CertLog.e("CACertJniInterface mJniInstance is created");
            mJniInstance.initialize();
        } else {
            CertLog.e("JNI lib is not loaded, skipped calling native method");
        }
        logBuffer = new CertLogBuffer();
    }

    public Parcel[] getCertificates(String[] encodedDnString) {
        CertLog.d("getCertificates()");
        ArrayList<Certificate> nativeCertificateList;
        ArrayList<Byte> encodedDn = new ArrayList<Byte>();

        /* convert decimal strings into bytes */
        for (String s: encodedDnString) {
            int i = Integer.valueOf(s);
            byte b = (byte) i;
            encodedDn.add(b);
        }

        if (logBuffer != null) {
            logBuffer.logRequest(encodedDn);
        }
        nativeCertificateList = getCertificatesFromDn(encodedDn);

        // One Parcel per matching certificate, obtained from the pool and rewound after writing so
        // the receiver reads from the start; the parcels are handed to the caller.
        Parcel[] certificateListParcel = new Parcel[nativeCertificateList.size()];
        for (int i = 0; i < nativeCertificateList.size(); i++) {
            Parcel parcel = Parcel.obtain();
            nativeCertificateList.get(i).writeToParcel(parcel,
                    Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            certificateListParcel[i] = parcel;
            certificateListParcel[i].setDataPosition(0);
        }
        return certificateListParcel;
    }

    public void dump(PrintWriter pw) {
        logBuffer.dump(pw);
    }

    private ArrayList<Certificate> getCertificatesFromDn(ArrayList<Byte> dn) {
        ArrayList<ArrayList<Byte>> resCerts = new ArrayList<ArrayList<Byte>>();
        ArrayList<String> resAliases = new ArrayList<String>();

        try {
            KeyStore ks = KeyStore.getInstance("AndroidCAStore");
            // Loading with null parameters opens the store. Any exception here or during the scan
            // is caught and logged, and the method still returns whatever had matched before the
            // failure.
            ks.load(null);
            Enumeration <String> aliases = ks.aliases();
            X509Certificate cert;
            byte[] dnArray = new byte[dn.size()];

            for(int i = 0; i < dnArray.length; i++) {
                dnArray[i] = dn.get(i);
            }

            while(aliases.hasMoreElements()) {
                String next = aliases.nextElement();
                cert = (X509Certificate)ks.getCertificate(next);

                /* if dn and the subject dn match, add the cert/alias to the result */
                byte[] certDn = cert.getSubjectX500Principal().getEncoded();
                // Matching is exact equality of the encoded subject bytes, so names that are
                // equivalent but encoded differently do not match.
                if (Arrays.equals(certDn, dnArray)) {
                    byte[] result = cert.getEncoded();
                    ArrayList<Byte> encodedCert = new ArrayList<Byte>();
                    for (byte b : result) {
                        encodedCert.add(b);
                    }
                    resCerts.add(encodedCert);
                    resAliases.add(next);
                }
            }
        } catch (Exception e) {
            CertLog.e("Failed to load keystore");
        }

        if (resCerts.size() != resAliases.size()) {
            CertLog.e("Certs and alias size mismatch");
            return new ArrayList<Certificate>();
        } else {
            return getHalCertificates(resCerts, resAliases);
        }
    }
    /**
     * Copies each boxed byte list into a Certificate's encodedCert array, keeping the order in
     * which the store listed the aliases; the aliases themselves are used only for logging.
     */
    private ArrayList<Certificate> getHalCertificates(ArrayList<ArrayList<Byte>> certificates, ArrayList<String> aliases) {
        ArrayList<Certificate> result = new ArrayList<Certificate>();
        for (int i = 0; i < certificates.size(); i++) {
            Certificate cert = new Certificate();
            ArrayList<Byte> templist = certificates.get(i);
            cert.encodedCert = new byte[templist.size()];
            for (int l = 0; l < templist.size(); l++) {
                cert.encodedCert[l] = templist.get(l);
            }
            result.add(cert);
        }

        if (logBuffer != null) {
            logBuffer.logResponse(certificates, aliases);
        }

        return result;
    }
}
