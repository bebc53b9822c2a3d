/*
 * Holds an XML message's name and text, and answers questions about a reply's header status,
 * processing status, errors and warnings. The text is parsed on the first query and the document
 * is cached. Every lookup matches local names in any namespace and takes the first match in
 * document order. getFault and getWarning combine these lookups into a verdict on a reply, while
 * the static getElementText parses any given text on its own.
 */
package connector;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * XML zpráva - odesílaná zpráva nebo odpověď ze systému ČSSZ.
 * Odpověď má tvar XOdpoved s částmi Hlavicka a AplikacniStatus (Status, Chyba, Varovani).
 */
public class XMLMessage {
    
    private final String xmlName;
    private final String message;
    /** The parsed message, read on first use: an outgoing message is never read. */
    private Document document;
    
    /**
     * @param xmlName - název XML (bez přípony), podle něj se pojmenují soubory odpovědi
     * @param message - text XML zprávy
     */
    public XMLMessage(String xmlName, String message) {
        this.xmlName = xmlName;
        this.message = message;
    }
    
    public String getXMLName() {
        return xmlName;
    }
    
    public String getMessage() {
        return message;
    }
    
    /**
     * Vrátí text prvního elementu daného (lokálního) názvu
     * 
     * @param name - název elementu bez prefixu
     * @param xml - text XML
     * @return text elementu, "" pro prázdný element, null pokud element neexistuje
     */
    public static String getElementText(String name, String xml) {
        Document doc = parse(xml);
        if (doc == null) {
            return null;
        }
        NodeList nodes = doc.getElementsByTagNameNS("*", name);
        // getTextContent joins all descendant text, so an element with child elements returns
        // their text run together.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }
    
    /**
     * @return lokální název kořenového elementu zprávy
     */
    public String getRootElement() {
        return document().getDocumentElement().getLocalName();
    }
    
    /**
     * @return stav komunikace (Hlavicka/Status)
     */
    public String getHlavickaStatus() {
        return status("Hlavicka");
    }
    
    /**
     * @return stav zpracování žádosti (AplikacniStatus/Status)
     */
    public String getAplikacniStatus() {
        return status("AplikacniStatus");
    }
    
    public List<Result> getHlavickaChyba() {
        return results("Hlavicka", "Chyba");
    }
    
    public List<Result> getAplikacniStatusChyba() {
        return results("AplikacniStatus", "Chyba");
    }
    
    public List<Result> getAplikacniStatusVarovani() {
        return results("AplikacniStatus", "Varovani");
    }
    
    /**
     * @return true, pokud některý stav není OK nebo odpověď obsahuje chybu
     */
    public boolean getFault() {
        // A missing status counts as a fault, since null never equals "OK". For example,
        // Hlavicka/Status OK with AplikacniStatus/Status CHYBA gives true.
        return !"OK".equals(getHlavickaStatus()) || !"OK".equals(getAplikacniStatus())
                || !getHlavickaChyba().isEmpty() || !getAplikacniStatusChyba().isEmpty();
    }
    
    /**
     * @return true, pokud odpověď obsahuje varování
     */
    public boolean getWarning() {
        return !getAplikacniStatusVarovani().isEmpty();
    }
    
    /**
     * Načte XML do dokumentu (s podporou jmenných prostorů)
     * 
     * @return dokument, null pokud text není XML
     */
    private static Document parse(String xml) {
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setNamespaceAware(true);
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // Any parse failure, including a DOCTYPE declaration, yields null instead of an
            // exception.
            return dbFactory.newDocumentBuilder().parse(new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8"))));
        } catch (Exception e) {
            return null;
        }
    }
    
    private Document document() {
        if (document == null) {
            // A null result is not cached, so text that does not parse is parsed again on every
            // call.
            document = parse(message);
        }
        return document;
    }
    
    /**
     * @param part - část odpovědi (Hlavicka, AplikacniStatus)
     * @return první element dané části, null pokud chybí
     */
    private Element part(String part) {
        // The search covers the whole document, so the first element with this local name counts
        // wherever it sits.
        NodeList parts = document().getElementsByTagNameNS("*", part);
        return (Element) parts.item(0);
    }
    
    private String status(String part) {
        Element element = part(part);
        return element == null ? null : childText(element, "Status");
    }
    
    /**
     * Převede elementy Chyba či Varovani dané části odpovědi na výsledky
     */
    private List<Result> results(String part, String name) {
        List<Result> results = new ArrayList<>();
        Element element = part(part);
        if (element != null) {
            // A descendant search: Chyba or Varovani elements at any depth under the part are
            // collected, in document order.
            NodeList nodes = element.getElementsByTagNameNS("*", name);
            for (int i = 0; i < nodes.getLength(); i++) {
                Element result = (Element) nodes.item(i);
                results.add(new Result(childText(result, "Kod"), childText(result, "Popis")));
            }
        }
        return results;
    }
    
    /**
     * @return text prvního potomka daného názvu, null pokud chybí
     */
    private static String childText(Element element, String name) {
        // Despite the name, this searches all descendants, not only direct children; the first in
        // document order wins.
        NodeList nodes = element.getElementsByTagNameNS("*", name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }
}
