package connector;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sourceforge.barbecue.Barcode;
import net.sourceforge.barbecue.BarcodeFactory;
import net.sourceforge.barbecue.BarcodeImageHandler;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class SavePrescription {

    /**
     * Method for saving prescriptions identificator and delivery
     * ID is saved in the file ./COMMUNICATE_FOLDER/XMLNAME_u.xml
     * barcode image of prescription ID is saved in the file ./COMMUNICATE_FOLDER/XMLNAME_ck.jpg
     *
     * @param dataXML XMLMessage for saving properties
     */
    public static void ulozUdaje(XMLMessage dataXML) {
        // Both output names derive from the message's XML name, e.g. "R1" gives "R1_u.xml" and
        // "R1_ck.jpg". A later message with the same name replaces these files.
        File u = new File(Identity.COMMUNICATE_FILE + "/" + dataXML.getXMLName() + "_u.xml");
        File ck = new File(Identity.COMMUNICATE_FILE + "/" + dataXML.getXMLName() + "_ck.jpg");
        String ID_Dokladu = XMLMessage.getElementText("ID_Dokladu", dataXML.getMessage());
        String ID_Podani = XMLMessage.getElementText("ID_Podani", dataXML.getMessage());

        // deletes files before saving new ones
        if (u.exists()) {
            // Old files are removed first, so a failed save leaves no file instead of one from an
            // earlier message. The delete result is not checked.
            u.delete();
        }
        if (ck.exists()) {
            ck.delete();
        }
        
        /* save deliveryUUID and prescrUUID to xml file */
        try {
            
            // A null ID throws here. The general catch below reports it, and the barcode step
            // still runs.
            byte[] ID_DokladuUTF8 = ID_Dokladu.getBytes("utf-8");
            ID_Dokladu = new String(ID_DokladuUTF8);
            byte[] ID_PodaniUTF8 = ID_Podani.getBytes("utf-8");
            ID_Podani = new String(ID_PodaniUTF8);
            
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            // root elements
            Document doc = docBuilder.newDocument();
            Element rootElement = doc.createElement("udaje");
            doc.appendChild(rootElement);
            // delivery ID element
            Element idPodani = doc.createElement("IDPodani");
            idPodani.appendChild(doc.createTextNode(ID_Podani));
            rootElement.appendChild(idPodani);
            // prescription ID element
            Element idReceptu = doc.createElement("IDReceptu");
            idReceptu.appendChild(doc.createTextNode(ID_Dokladu));
            rootElement.appendChild(idReceptu);

            // file output
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(u);
            transformer.transform(source, result);

        } catch (ParserConfigurationException pce) {
            // All three handlers show the same message. A failure here does not stop the barcode
            // image from being attempted.
            FullReplyDialog.printSystemError("Nebyly uloženy udaje receptu - volejte správce",
                    pce.toString(), false);
        } catch (TransformerException tfe) {
            FullReplyDialog.printSystemError("Nebyly uloženy udaje receptu - volejte správce",
                    tfe.toString(), false);
        } catch (Exception e) {
            FullReplyDialog.printSystemError("Nebyly uloženy udaje receptu - volejte správce",
                    e.toString(), false);
        }

        /* save image of identificator barcode */
        try {
            // Splits the ID into groups of four for the caption, e.g. "ABCDEFGHIJKL" becomes "ABCD
            // EFGH IJKL". Inserting at 8 before 4 keeps the second index in the unshifted text. An
            // ID shorter than 8 characters throws, and no image is written.
            String IDReceptuGroups = new StringBuilder(ID_Dokladu).insert(8, " ").insert(4, " ").toString();

            // Extra rows below the bars for the caption. The baseline sits 16 px below the bars,
            // leaving 3 px of the padding under it.
            int bottomPadding = 20 - 1;
            Barcode b = BarcodeFactory.createCode128A(ID_Dokladu);
            b.setBarWidth(1);
            b.setResolution(150);
            // The library's own text is off because the grouped caption is drawn by hand below the
            // bars.
            b.setDrawingText(false);
            BufferedImage img = BarcodeImageHandler.getImage(b);
            // The canvas is the barcode height plus the padding. Grayscale covers black bars and
            // text on white.
            BufferedImage barcode = new BufferedImage(img.getWidth(), img.getHeight() + bottomPadding, BufferedImage.TYPE_BYTE_GRAY);
            Graphics g = barcode.getGraphics();
            // fill background
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, img.getWidth(), img.getHeight() + bottomPadding);
            // draw barcode to the top half
            g.drawImage(img, 0, 0, img.getWidth(), img.getHeight(), null);
            // set font
            g.setFont(new Font("Monospaced", Font.BOLD, 20));
            g.setColor(Color.BLACK);
            // create new text offset to accomodate long text
            int xOffset = 10;
            // Drawn at a fixed 10 px from the left. A caption wider than the barcode image is
            // clipped at the right edge.
            g.drawString(IDReceptuGroups, xOffset, img.getHeight() + 16);
            g.dispose();

            // If anything in this block throws, no barcode file exists afterwards, because the old
            // one was already deleted.
            ImageIO.write(barcode, "jpg", ck);
        } catch (Exception e) {
            FullReplyDialog.printSystemError("System: Nebyl vytvořen čárový kód ",
                    e.toString(), false);
        }

    }

    
    /**
     * Method for saving the response message from ČSSZ
     * Message is saved to the file in ./COMMUNICATE_FOLDER/XMLNAME_response.xml
     *
     * @param messageXML XMLMassage containing the xml message
     */
    public static void ulozOdpoved(XMLMessage messageXML) {
        // xml file for saving all messages and responses
        try {
            File odpoved = new File(Identity.COMMUNICATE_FILE + "/" + messageXML.getXMLName() + "_response.xml");

            // Deleted before parsing, so a response that fails to parse leaves no response file at
            // all.
            if (odpoved.exists()) {
                odpoved.delete();
            }

            // enable XML parser to parse utf-8
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness keeps the response's prefixes and namespace URIs intact when it
            // is written back.
            dbf.setNamespaceAware(true);
            // do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // save utf-8 sttring to inputstream
            InputSource is = new InputSource(new ByteArrayInputStream(messageXML.getMessage().getBytes("utf-8")));
            is.setEncoding("utf-8");
            // parse inputstream to document object
            Document doc = dbf.newDocumentBuilder().parse(is);

            // save xml document tree to file as utf-8
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // The JDK transformer indents by 0 by default, so without this INDENT only adds line
            // breaks.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
            DOMSource sourceXML = new DOMSource(doc);
            StreamResult result = new StreamResult(odpoved);
            transformer.transform(sourceXML, result);

        } catch (Exception ex) {
            FullReplyDialog.printSystemError("Chyba při ukládání zprávy od ČSSZ - volejte správce",
                    ex.toString(), false);
        }
    }
}
