/*
 * End-to-end tests of sending messages. A local HTTPS server process, started from
 * stubs/CsszStandIn.java with certificates made by stubs/make-certs.sh, answers the requests. One
 * program folder and communication directory are set up once for all tests, so the tests share
 * files and need distinct message names. Each test writes a message file, runs sendXML in a child
 * JVM, and checks both the printed window text and the files left in the communication directory.
 */
package connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Odesílání zpráv (sendXML) přes HTTPS s klientským certifikátem na náhradu služby ČSSZ (stubs/)
 */
class SendTest {

    @TempDir
    static Path dir;
    static Path comm;
    static Process standIn;

    @BeforeAll
    static void startStandIn() throws Exception {
        int port;
        // Binding to port 0 picks a free port, which is released again so the server process can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The broker points at that port with a trailing slash, so endpoints append directly.
        comm = ProgramRun.setUp(dir, "heslo", "https://localhost:" + port + "/");
        // The script gets the program folder and the same certificate password that setUp stored.
        ProgramRun.start(dir, List.of("bash", Path.of("stubs/make-certs.sh").toAbsolutePath().toString(), dir.toString(), "certheslo"));
        // Runs the single-file Java source directly, passing the port, the certificate folder and
        // the certificate password.
        standIn = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                Path.of("stubs/CsszStandIn.java").toAbsolutePath().toString(), String.valueOf(port), dir.resolve("cert").toString(), "certheslo")
                .inheritIO().start();
        // Waits up to 300 × 100 ms, about 30 seconds, for the port to accept a connection. If it
        // never does, setup returns anyway and the tests then fail when sending.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("localhost", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stopStandIn() {
        // destroy asks the server process to end; nothing waits for it to finish.
        standIn.destroy();
    }

    private static String send(String name, String endpoint, String xml) throws Exception {
        Files.writeString(comm.resolve(name + ".xml"), xml);
        // The last argument is the store password given to setUp.
        return ProgramRun.run(dir, null, "sendXML", name, endpoint, "heslo");
    }

    /** Založí předpis a vrátí jeho ID_Dokladu */
    private static String create(String name) throws Exception {
        String shown = send(name, "EREG/ZalozeniPredpisu", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<ZalozeniPredpisu><Pacient>Jan Novák</Pacient><Diagnoza>J06.9</Diagnoza></ZalozeniPredpisu>");
        assertEquals("Zpráva byla úspěšně odeslána\n", shown);
        // Reads IDReceptu from the _u.xml file the program writes for a created prescription; the
        // test below checks it equals ID_Dokladu in the reply.
        return XMLMessage.getElementText("IDReceptu", Files.readString(comm.resolve(name + "_u.xml")));
    }

    @Test
    void sendXMLSavesReplyPrescriptionAndBarcode() throws Exception {
        String id = create("R1");

        String response = Files.readString(comm.resolve("R1_response.xml"));
        assertTrue(response.contains("<ZalozeniPredpisuOdpoved>"), response);
        assertEquals(id, XMLMessage.getElementText("ID_Dokladu", response));
        assertTrue(id.matches("[A-Z0-9]{12}"), id);
        assertEquals(XMLMessage.getElementText("ID_Podani", response),
                XMLMessage.getElementText("IDPodani", Files.readString(comm.resolve("R1_u.xml"))));
        // ImageIO.read returns null for data it cannot decode, so this checks that a readable
        // barcode image was written.
        assertNotNull(ImageIO.read(comm.resolve("R1_ck.jpg").toFile()));
    }

    @Test
    void replyDecidesTheDialog() throws Exception {
        String id = create("R2");
        String doklad = "<ID_Dokladu>" + id + "</ID_Dokladu>";

        assertEquals("Zpráva byla úspěšně odeslána\n", send("Z2", "EREG/ZmenaPredpisu",
                "<ZmenaPredpisu>" + doklad + "<Diagnoza>J20.9</Diagnoza></ZmenaPredpisu>"));
        assertTrue(Files.exists(comm.resolve("Z2_u.xml")));

        String shown = send("D2", "EREG/DotazPredpisu", "<DotazPredpisu>" + doklad + "</DotazPredpisu>");
        assertTrue(shown.startsWith("Požadavek byl úspěšně vyřízen\nOdpověď: DotazPredpisuOdpoved"), shown);
        assertTrue(shown.contains("\nDiagnoza: J20.9\n"), shown);
        // A query reply leaves no _u.xml, unlike create and change.
        assertFalse(Files.exists(comm.resolve("D2_u.xml")));

        shown = send("W2", "EREG/DotazPredpisu", "<DotazPredpisu>" + doklad + "<Poznamka/></DotazPredpisu>");
        assertTrue(shown.startsWith("ČSSZ: Požadavek byl vyřízen s varováním"), shown);
        assertTrue(shown.contains("Poznamka"), shown);

        // An unknown ID_Dokladu gives a processing error, and the raw reply is still saved to
        // F2_response.xml.
        shown = send("F2", "EREG/ZmenaPredpisu", "<ZmenaPredpisu><ID_Dokladu>NEEXISTUJE00</ID_Dokladu></ZmenaPredpisu>");
        assertTrue(shown.startsWith("ČSSZ: Požadavek nebyl vyřízen! Volání: OK, Zpracování: CHYBA"), shown);
        assertTrue(Files.readString(comm.resolve("F2_response.xml")).contains("NEEXISTUJE00"));
        assertFalse(Files.exists(comm.resolve("F2_u.xml")));
    }

    @Test
    void missingMessageOrUnreachableServerWritesErrorFile() throws Exception {
        String shown = ProgramRun.run(dir, null, "sendXML", "CHYBI", "EREG/ZalozeniPredpisu", "heslo");
        assertTrue(shown.startsWith("Nepodařilo se načíst XML soubor"), shown);
        assertTrue(Files.readString(comm.resolve("CHYBI_err.xml")).contains("CHYBI.xml"));

        Path other = dir.resolve("jina");
        // A second program folder whose broker is port 1 on localhost, so sending fails with
        // ConnectException.
        Path otherComm = ProgramRun.setUp(other, "heslo", "https://localhost:1/");
        // make-certs.sh ran only for dir, so its certificates are copied into the new folder.
        for (String cert : List.of("DigiCert.cer", "doctor.pfx")) {
            Files.copy(dir.resolve("cert").resolve(cert), other.resolve("cert").resolve(cert));
        }
        Files.writeString(otherComm.resolve("R3.xml"), "<ZalozeniPredpisu/>");
        shown = ProgramRun.run(other, null, "sendXML", "R3", "EREG/ZalozeniPredpisu", "heslo");
        assertTrue(shown.startsWith("Chyba při komunikaci se systémem ČSSZ"), shown);
        assertTrue(Files.readString(otherComm.resolve("R3_err.xml")).contains("ConnectException"));
    }
}
