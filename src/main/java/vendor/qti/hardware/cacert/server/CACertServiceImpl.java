/*
 * Answers HAL requests for CA certificates whose subject matches a given DER-encoded distinguished
 * name. getCertificates logs the request, then scans every alias in AndroidCAStore and collects
 * the matches in parallel certificate and alias lists. It converts these into HAL Certificate
 * records, logs a short summary, and hands them to the caller's callback. A private buffer keeps
 * these request and response lines until dump prints and clears them.
 */
package vendor.qti.hardware.cacert.server;

import java.io.PrintWriter;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.LinkedList;

import vendor.qti.hardware.cacert.V1_0.Certificate;
import vendor.qti.hardware.cacert.V1_0.IService;
import vendor.qti.hardware.cacert.V1_0.IServiceCallback;

public class CACertServiceImpl extends IService.Stub {

    private CertLogBuffer logBuffer;
    public CACertServiceImpl() {
        CertLog.d("CACertServiceImpl()");
        logBuffer = new CertLogBuffer();
    }

    @Override
    public void getCertificates(ArrayList<Byte> encodedDn, IServiceCallback callback) {
        CertLog.d("getCertificates()");
        // The request is logged before the lookup, so it is recorded even when no certificate
        // matches.
        logBuffer.logRequest(encodedDn);
        ArrayList<Certificate> certificates = getCertificatesFromDn(encodedDn);
        try {
            callback.onCertificatesReceived(certificates);
            CertLog.i("Done retrieving " + certificates.size() + " certificates");
        } catch (Exception e) {
            CertLog.e("Failed to invoke callback");
        }
    }

    public void dump(PrintWriter pw) {
        logBuffer.dump(pw);
    }

    private ArrayList<Certificate> getCertificatesFromDn(ArrayList<Byte> dn) {
        ArrayList<ArrayList<Byte>> resCerts = new ArrayList<>();
        ArrayList<String> resAliases = new ArrayList<>();
        try {
            KeyStore ks = KeyStore.getInstance("AndroidCAStore");
            ks.load(null);
            Enumeration<String> aliases = ks.aliases();
            // The DN is unboxed into a byte[] so that Arrays.equals can compare it byte for byte
            // with each subject's DER encoding.
            byte[] dnArray = new byte[dn.size()];
            for (int i = 0; i < dnArray.length; i++){
                dnArray[i] = dn.get(i);
            }
            while (aliases.hasMoreElements()) {
                String next = aliases.nextElement();
                X509Certificate cert = (X509Certificate) ks.getCertificate(next);
                byte[] certDn = cert.getSubjectX500Principal().getEncoded();
                // Only exact byte equality counts as a match; two encodings of the same name that
                // differ in any byte do not match.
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
        // Both lists are appended together for each match, so index i in one pairs with index i in
        // the other.
        if (resCerts.size() != resAliases.size()) {
            CertLog.e("Certs and alias size mismatch");
            return new ArrayList<Certificate>();
        }
        return getHalCertificates(resCerts, resAliases);
    }

    private ArrayList<Certificate> getHalCertificates(ArrayList<ArrayList<Byte>> certificates,
            ArrayList<String> aliases) {
        ArrayList<Certificate> result = new ArrayList<Certificate>();
        for (int i = 0; i < certificates.size(); i++) {
            Certificate cert = new Certificate();
            for (Byte b : certificates.get(i)) {
                cert.encodedCert.add(b);
            }
            cert.alias = aliases.get(i);
            result.add(cert);
        }
        // Every match is logged here, including the case of zero matches, where the entry reads
        // "RESP empty".
        logBuffer.logResponse(certificates, aliases);
        return result;
    }

    private class CertLogBuffer {
        /**
         * Access is guarded by synchronizing on this list, since binder threads and dump can call
         * in concurrently.
         */
        private LinkedList<String> logs;

        public CertLogBuffer() {
            this.logs = new LinkedList<String>();
        }

        public void logRequest(ArrayList<Byte> dn) {
            synchronized (logs) {
                StringBuilder txBuilder = new StringBuilder();
                Formatter fmt = new Formatter(txBuilder);

                fmt.format("%s REQ dn=", LocalDateTime.now());
                for (Byte dnByte : dn) {
                    // Each Byte is printed as two hex digits, with negative values taken as
                    // unsigned; the bytes {0x30, -1} give "30ff".
                    fmt.format("%02x", dnByte);
                }
                logs.add(txBuilder.toString());
            }
        }

        public void logResponse(ArrayList<ArrayList<Byte>> certs, ArrayList<String> aliases) {
            synchronized (logs) {
                StringBuilder txBuilder = new StringBuilder();
                Formatter fmt = new Formatter(txBuilder);

                if (certs.size() > 0 && aliases.size() > 0) {
                    // Only the total count plus the first certificate's size and alias are logged,
                    // not every match.
                    fmt.format("%s RESP certs=%d certSize=%d alias=%s", LocalDateTime.now(),
                        certs.size(), certs.get(0).size(), aliases.get(0));
                } else {
                    // This line has no timestamp, unlike the other entries.
                    txBuilder.append("RESP empty");
                }
                logs.add(txBuilder.toString());
            }
        }

        public void dump(PrintWriter pw) {
            synchronized (logs) {
                // Draining with poll empties the buffer, so each entry appears in exactly one
                // dump.
                while (!logs.isEmpty()) {
                    pw.println(logs.poll());
                }
                pw.flush();
            }
        }
    }
}
