/*
 * Tests of configuring the connector, each in a fresh temporary folder with the program run in a
 * child JVM through ProgramRun. They check what setup.xml holds after setting up from arguments or
 * through the form, and that a saved setup reopens with the same password. They also check that
 * the SSL trust store is rebuilt, and that a wrong password or a wrong call yields one error
 * message. Values are read back from setup.xml with XMLMessage.getElementText.
 */
package connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Nastavení konektoru (setENeschopenky, changeENeschopenky, setCertSSL) a chybná volání,
 * vždy v nové složce programu a v samostatném JVM
 */
class SetupTest {

    /**
     * Port 1 on localhost; the broker only has to be stored and read back, and no test here sends
     * a message to it.
     */
    private static final String BROKER = "https://localhost:1/";

    @TempDir
    Path dir;

    private String setupXML() throws Exception {
        return Files.readString(dir.resolve("SystemXML/setup.xml"));
    }

    @Test
    void setENeschopenkyWithAllValuesWritesEncryptedSetupWithoutWindow() throws Exception {
        // Only SystemXML is created beforehand; setup writes setup.xml and Store into it.
        Files.createDirectories(dir.resolve("SystemXML"));
        String shown = ProgramRun.run(dir, null, "setENeschopenky", "Ordinace", "/data/comm", "heslo", "doctor.pfx",
                "certheslo", "/data/cert", BROKER);

        // Empty output means no window with labels or text was shown.
        assertEquals("", shown);
        String xml = setupXML();
        assertEquals("Ordinace", XMLMessage.getElementText("nameSW", xml));
        assertEquals("/data/comm", XMLMessage.getElementText("communicateFile", xml));
        assertEquals("doctor.pfx", XMLMessage.getElementText("nameSSLCert", xml));
        assertEquals("/data/cert", XMLMessage.getElementText("fileSSLCert", xml));
        assertEquals(BROKER, XMLMessage.getElementText("broker", xml));
        // The stored password values must not contain the plain passwords, since they are saved
        // encrypted.
        assertFalse(XMLMessage.getElementText("passwStore", xml).contains("heslo"));
        assertFalse(XMLMessage.getElementText("passwSSLCert", xml).contains("certheslo"));
        assertTrue(Files.size(dir.resolve("SystemXML/Store")) > 0);
    }

    @Test
    void setupFormSavesEnteredValues() throws Exception {
        Files.createDirectories(dir.resolve("SystemXML"));
        // Fields in the form's order: name, folder, password, certificate password, broker,
        // certificate name, certificate folder
        String shown = ProgramRun.run(dir, "Ordinace|/data/comm|heslo|certheslo|" + BROKER + "|doctor.pfx|/data/cert",
                "setENeschopenky");

        // Both strings come from the form's texts, printed before the fields were filled.
        assertTrue(shown.contains("Heslo lékaře:"), shown);
        assertTrue(shown.contains("https://ws.cssz.cz/"), shown);
        String xml = setupXML();
        assertEquals("Ordinace", XMLMessage.getElementText("nameSW", xml));
        assertEquals(BROKER, XMLMessage.getElementText("broker", xml));
        assertNotEquals("heslo", XMLMessage.getElementText("passwStore", xml));
    }

    @Test
    void changeENeschopenkyShowsStoredPasswordsAndSavesChanges() throws Exception {
        Path comm = ProgramRun.setUp(dir, "heslo", BROKER);
        String before = setupXML();

        String shown = ProgramRun.run(dir, "Nová ordinace|" + comm + "|heslo|certheslo|" + BROKER + "|doctor.pfx|"
                + dir.resolve("cert"), "changeENeschopenky", "heslo");

        // The change form is filled from setup.xml, so both decrypted passwords appear as lines of
        // their own in the output.
        assertTrue(shown.contains("\nheslo\n") && shown.contains("\ncertheslo\n"), shown);
        String xml = setupXML();
        assertEquals("Nová ordinace", XMLMessage.getElementText("nameSW", xml));
        // Encrypting again with a new random IV changes the stored value even though the password
        // is the same.
        assertNotEquals(XMLMessage.getElementText("passwStore", before), XMLMessage.getElementText("passwStore", xml));
        // The rewritten setup opens with the same password.
        assertTrue(ProgramRun.run(dir, null, "changeENeschopenky", "heslo").contains("Nová ordinace"));
    }

    @Test
    void setCertSSLRebuildsTrustStoreFromDigiCert() throws Exception {
        ProgramRun.setUp(dir, "heslo", BROKER);
        // setCertSSL builds cert/CSSZstoreSSL from cert/DigiCert.cer, which this script provides.
        ProgramRun.start(dir, List.of("bash", Path.of("stubs/make-certs.sh").toAbsolutePath().toString(), dir.toString(), "certheslo"));

        String shown = ProgramRun.run(dir, null, "setCertSSL", "heslo");

        assertTrue(shown.contains("SSL certifikát ČSSZ byl nastaven"), shown);
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream is = Files.newInputStream(dir.resolve("cert/CSSZstoreSSL"))) {
            // Opening succeeds only if this is the password the trust store was written with.
            trustStore.load(is, "changeit".toCharArray());
        }
        // Exactly one entry: the certificate taken from DigiCert.cer.
        assertEquals(1, trustStore.size());
    }

    @Test
    void wrongPasswordGivesOneErrorAndNothingElse() throws Exception {
        Path comm = ProgramRun.setUp(dir, "heslo", BROKER);
        // DigiCert.cer is emptied so that no valid trust store could come from it; the last check
        // below shows none was written.
        Files.writeString(dir.resolve("cert/DigiCert.cer"), "");

        String shown = ProgramRun.run(dir, null, "changeENeschopenky", "spatne");
        assertTrue(shown.startsWith("Chybné heslo"), shown);
        assertFalse(shown.contains("Heslo lékaře:"), shown);
        // The same error is also written to system_err.xml in the communication folder.
        assertTrue(Files.readString(comm.resolve("system_err.xml")).contains("Chybné heslo"));

        shown = ProgramRun.run(dir, null, "setCertSSL", "spatne");
        assertTrue(shown.startsWith("Chybné heslo"), shown);
        assertFalse(Files.exists(dir.resolve("cert/CSSZstoreSSL")));
    }

    @Test
    void wrongUseIsReported() throws Exception {
        // Without setup.xml, sendXML reports that the application is not set up.
        assertTrue(ProgramRun.run(dir, null, "sendXML", "R1", "EREG/ZalozeniPredpisu", "heslo").startsWith("Aplikace není nastavena"));
        // No arguments and nine arguments are both wrong calls.
        assertTrue(ProgramRun.run(dir, null).startsWith("Špatné volání aplikace"));
        assertTrue(ProgramRun.run(dir, null, "a", "b", "c", "d", "e", "f", "g", "h", "i").startsWith("Špatné volání aplikace"));
        // A call with an unknown function name gets its own message.
        assertTrue(ProgramRun.run(dir, null, "sendENeschopenky").startsWith("Daná funkce neexistuje"));
        ProgramRun.setUp(dir, "heslo", BROKER);
        // Once set up, sendXML with too few arguments reports a wrong argument count.
        assertTrue(ProgramRun.run(dir, null, "sendXML", "R1").contains("Chybný počet argumentů"));
    }
}
