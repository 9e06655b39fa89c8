/*
 * Creates CACertService under Robolectric, then takes the HAL from the stub registry under
 * "default". The service's onCreate must register it there before the lookup, so the setUp order
 * matters. The tests check that the service registered itself, loaded its JNI library and logged
 * no errors. They also check that a subject DN lookup returns every system certificate with that
 * subject under a "system:" alias, and that dump prints each request and response once and then
 * starts empty.
 */
package vendor.qti.hardware.cacert.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.RemoteException;
import android.util.Log;

import com.android.org.conscrypt.JSSEProvider;

import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import vendor.qti.hardware.cacert.V1_0.Certificate;
import vendor.qti.hardware.cacert.V1_0.IService;

/** Service start, HAL lookup and dump, on Android's AndroidCAStore over src/test/data. */
@RunWith(RobolectricTestRunner.class)
public class CACertServiceTest {
    /**
     * If ANDROID_ROOT is unset, getenv gives null and the path starts with the text "null".
     */
    private static final String CACERTS = System.getenv("ANDROID_ROOT") + "/etc/security/cacerts/";

    private CACertService service;
    private IService hal;

    @Before
    public void setUp() {
        // The host's part: on a device the platform installs this provider at process start.
        Security.addProvider(new JSSEProvider());
        service = Robolectric.buildService(CACertService.class).create().get();
        // If onCreate registered nothing, this is null and the instanceof check below fails.
        hal = IService.getService("default");
    }

    private static X509Certificate read(String file) throws Exception {
        try (FileInputStream in = new FileInputStream(CACERTS + file)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /**
     * Boxes each byte because the HAL takes the DN as an ArrayList<Byte>.
     */
    private static ArrayList<Byte> dn(byte[] bytes) {
        ArrayList<Byte> list = new ArrayList<>();
        for (byte b : bytes) {
            list.add(b);
        }
        return list;
    }

    private ArrayList<Certificate> lookup(byte[] encodedDn) throws RemoteException {
        ArrayList<Certificate> received = new ArrayList<>();
        // The callback appends whatever list the service hands over. A service that never calls
        // back also yields an empty result, so the zero-size checks cannot tell that case from an
        // empty answer.
        hal.getCertificates(dn(encodedDn), received::addAll);
        return received;
    }

    private String dump() {
        StringWriter out = new StringWriter();
        service.dump(null, new PrintWriter(out), new String[0]);
        return out.toString();
    }

    @Test
    public void startRegistersHalAndInitializesAuthClient() {
        assertTrue(hal instanceof CACertServiceImpl);
        assertTrue(ModemInterface.isJniLibLoaded);
        // Any CACERT entry at ERROR or above fails the test, with that entry's message as the
        // failure text.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CACERT")) {
            assertTrue(item.msg, item.type < Log.ERROR);
        }
    }

    @Test
    public void lookupAnswersEveryCertificateWithTheSubject() throws Exception {
        X509Certificate first = read("1a2b3c4d.0");
        ArrayList<Certificate> sameSubject = lookup(first.getSubjectX500Principal().getEncoded());
        // The data holds two files, 1a2b3c4d.0 and 1a2b3c4d.1, with the same subject, and both
        // must come back.
        assertEquals(2, sameSubject.size());
        // Keyed by alias, so the order in which the service returns the certificates does not
        // matter.
        Map<String, byte[]> byAlias = new HashMap<>();
        for (Certificate cert : sameSubject) {
            byte[] bytes = new byte[cert.encodedCert.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = cert.encodedCert.get(i);
            }
            byAlias.put(cert.alias, bytes);
        }
        assertArrayEquals(first.getEncoded(), byAlias.get("system:1a2b3c4d.0"));
        assertArrayEquals(read("1a2b3c4d.1").getEncoded(), byAlias.get("system:1a2b3c4d.1"));

        ArrayList<Certificate> other =
                lookup(read("5e6f7a8b.0").getSubjectX500Principal().getEncoded());
        assertEquals(1, other.size());
        assertEquals("system:5e6f7a8b.0", other.get(0).alias);

        // An empty DER SEQUENCE and an empty array both give no certificates.
        assertEquals(0, lookup(new byte[] {0x30, 0x00}).size());
        assertEquals(0, lookup(new byte[0]).size());
    }

    @Test
    public void dumpPrintsEachRequestAndResponseOnce() throws Exception {
        X509Certificate other = read("5e6f7a8b.0");
        byte[] subject = other.getSubjectX500Principal().getEncoded();
        // The callback throws, and the test method would fail if getCertificates rethrew. The dump
        // below still records this request and its response.
        hal.getCertificates(dn(subject), certificates -> {
            throw new RemoteException("client gone");
        });
        // These bytes do not form a usable name, so this request is logged with an empty response.
        lookup(new byte[] {0x30, (byte) 0xff});

        String[] lines = dump().split("\n");
        // Two calls give one REQ line and one RESP line each.
        assertEquals(4, lines.length);
        StringBuilder hex = new StringBuilder();
        for (byte b : subject) {
            // Masking with 0xff avoids sign extension, so byte -1 prints as "ff", not "ffffffff".
            hex.append(String.format("%02x", b & 0xff));
        }
        assertTrue(lines[0], lines[0].endsWith(" REQ dn=" + hex));
        Matcher resp = Pattern.compile(".* RESP certs=1 certSize=(\\d+) alias=system:5e6f7a8b\\.0")
                .matcher(lines[1]);
        assertTrue(lines[1], resp.matches());
        // certSize must equal the length of the certificate's DER encoding.
        assertEquals(other.getEncoded().length, Integer.parseInt(resp.group(1)));
        assertTrue(lines[2], lines[2].endsWith(" REQ dn=30ff"));
        // Unlike the other lines, which are matched with endsWith or a leading ".*", the empty
        // response line must match exactly, with no prefix.
        assertEquals("RESP empty", lines[3]);
        // Reading the dump clears it, so a second dump prints nothing.
        assertEquals("", dump());
    }
}
