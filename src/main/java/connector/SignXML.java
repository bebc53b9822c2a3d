package connector;

import java.security.Key;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Class for signing outer XML messages for ČSSZ.
 *
 */
public class SignXML {

    /**
     * Method for signing XML message. Signing is not implemented yet.
     *
     * @param xmlString XML message in String
     * @param doctor obj containing all information about user
     * @return always "false"
     */
    public static String sign(String xmlString, Identity doctor) {
        return "false";
    }

    /**
     * Method for validate signature of xml document
     *
     * @param doc parsed xml document
     * @param publicKey public key for validating the signature
     * @return true or false
     */
    private static boolean validateSignature(
            Document doc, Key publicKey) {
        // Stays false when the signature does not validate or when any step throws.
        boolean valid = false;
        try {
            // Create a DOM XMLSignatureFactory that will be used to unmarshal the
            // document containing the XMLSignature
            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

            // Find Signature element
            NodeList nl = doc.getElementsByTagNameNS("*", "Signature");
            // Create a DOMValidateContext with the public key
            // and document context
            DOMValidateContext valCont = new DOMValidateContext(publicKey, nl.item(0));

            // Unmarshal the XMLSignature
            XMLSignature signature = fac.unmarshalXMLSignature(valCont);

            // Validate the XMLSignature
            valid = signature.validate(valCont);
        } catch (Exception ex) {
            FullReplyDialog.printSystemError("Chyba při validaci xml - volejte správce",
                    ex.toString(), false);
        }
        return valid;
    }

}
