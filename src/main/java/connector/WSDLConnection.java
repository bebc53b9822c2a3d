/*
 * Wraps a message in a SOAP 1.1 envelope, posts it over HTTPS to the broker address plus an
 * endpoint, and hands the first element of the reply body to Reply as an XMLMessage. The
 * connection sets up no credentials itself; HttpsURLConnection uses the process-wide default SSL
 * setup. Any failure along the way, from opening the connection to parsing and reserializing, is
 * reported as one communication error, and then nothing is handed to Reply.
 */
package connector;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Spojení s webovou službou ČSSZ - odeslání zprávy v obálce SOAP 1.1 přes SSL s klientským certifikátem
 */
public class WSDLConnection {
    
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    
    /**
     * Odešle zprávu na adresu broker + endpoint a předá odpověď ke zpracování (Reply).
     * Klíče a certifikáty SSL bere z vlastností nastavených v SetupConnector.setProperties.
     * 
     * @param doctor - identita lékaře (broker)
     * @param message - odesílaná (vnitřní) zpráva
     * @param endpoint - koncový bod služby, např. "EREG/ZalozeniPredpisu"
     */
    public static void sendXML(Identity doctor, String message, String endpoint) {
        // A message that could not be loaded is already reported; nothing is sent.
        if (message == null) {
            return;
        }
        try {
            // Vnější zpráva - obálka SOAP bez XML deklarace vnitřní zprávy
            String envelope = "<?xml version=\"1.0\" encoding=\"" + SetupConnector.OUTER_ENCODING + "\"?>"
                    + "<soapenv:Envelope xmlns:soapenv=\"" + SOAP_NS + "\"><soapenv:Header/><soapenv:Body>"
                    + message.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "")
                    + "</soapenv:Body></soapenv:Envelope>";
            HttpsURLConnection connection = (HttpsURLConnection) new URL(doctor.getBroker() + endpoint).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=" + SetupConnector.OUTER_ENCODING);
            // SOAP 1.1 requires a SOAPAction header; the empty quoted value names no action.
            connection.setRequestProperty("SOAPAction", "\"\"");
            try (OutputStream os = connection.getOutputStream()) {
                // The bytes use OUTER_ENCODING, the same charset named in the XML declaration and
                // in Content-Type, so all three agree.
                os.write(envelope.getBytes(SetupConnector.OUTER_ENCODING));
            }
            // A SOAP fault comes with HTTP 500 and is read from the error stream.
            Document doc;
            try (InputStream is = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                dbFactory.setNamespaceAware(true);
                // A reply that contains a DOCTYPE declaration fails to parse and ends in the
                // catch.
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                doc = dbFactory.newDocumentBuilder().parse(is);
            }
            // Odpověď - první element v těle obálky
            Node reply = doc.getElementsByTagNameNS(SOAP_NS, "Body").item(0).getFirstChild();
            while (reply.getNodeType() != Node.ELEMENT_NODE) {
                reply = reply.getNextSibling();
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(reply), new StreamResult(writer));
            // The reply element is reserialized without an XML declaration. Its name comes from
            // FullReplyDialog.SENDED_FILE_NAME, which then names the reply files.
            new Reply(new XMLMessage(FullReplyDialog.SENDED_FILE_NAME, writer.toString()));
        } catch (Exception e) {
            FullReplyDialog.printSystemError("Chyba při komunikaci se systémem ČSSZ - opakujte akci",
                    "Pokud problém přetrvává, volejte správce\n" + e.toString(), false);
        }
    }
}
