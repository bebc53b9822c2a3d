/*
 * Loads the setup XML each time an instance is constructed and copies its values into fields,
 * decrypting the two stored passwords with PasswCrypto.decryptPassw. Every new instance overwrites
 * the static NAME_SW and COMMUNICATE_FILE. FullReplyDialog reads them for the dialog title and the
 * error file directory.
 */
package connector;

/**
 * Data identifikace doktora a SW, konektoru a komunikačního souboru.
 */
public class Identity {
    
    /**
     * Starts empty, so FullReplyDialog keeps its default title until an Identity is built.
     */
    public static String NAME_SW = "";
    public static String COMMUNICATE_FILE;
    private String passwStore;
    private String nameSSLCert;
    private String passwSSLCert;
    private String fileSSLCert;
    private String broker;
    
    public Identity(){
        String xml = XMLLoader.loadXML("setup");
        NAME_SW = XMLMessage.getElementText("nameSW", xml);
        COMMUNICATE_FILE = XMLMessage.getElementText("communicateFile", xml);
        passwStore = PasswCrypto.decryptPassw(XMLMessage.getElementText("passwStore", xml));
        nameSSLCert = XMLMessage.getElementText("nameSSLCert", xml);
        passwSSLCert = PasswCrypto.decryptPassw(XMLMessage.getElementText("passwSSLCert", xml));
        fileSSLCert = XMLMessage.getElementText("fileSSLCert", xml);
        broker = XMLMessage.getElementText("broker", xml);    
    }
    
    public String getPasswStore() {
        return passwStore;
    }
    
    public String getNameSSLCert() {
        return nameSSLCert;
    }
    
    public String getPasswSSLCert() {
        return passwSSLCert;
    }
    
    public String getFileSSLCert() {
        return fileSSLCert;
    }
    
    public String getBroker() {
        return broker;
    }

}
