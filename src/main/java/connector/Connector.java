/*
 * Reads the command-line arguments, picks one of four functions by the first argument and hands
 * the rest to the setup, certificate or sending code. Every function except setENeschopenky first
 * needs ./SystemXML/setup.xml and ./SystemXML/Store to exist, then checks its own argument count.
 * For the functions that take a password, the password is put into the static
 * PasswCrypto.KEY_STORE_PASSW before an Identity is built, because the Identity constructor
 * decrypts the stored passwords through PasswCrypto. Each rejected call ends in
 * FullReplyDialog.printSystemError.
 */
package connector;

import java.io.File;
import java.util.Arrays;

/**
 * Zajišťuje spuštění aplikace - zpracování parametrů + zobrazení počáteční hlášky
 */
public class Connector {
    
    /**
     * Hlavní metoda - zpracování parametrů pro funkce
     * - "setENeschopenky" - nastavení připojení konektoru
     * - "changeENeschopenky" - změna hesla připojení konektoru
     * - "setCertSSL" - změna SSL certifikátu
     * - "sendXML" - odeslání XML do systému ČSSZ
     */
    public static void main(String[] args) {
        File setup = new File("./SystemXML/setup.xml");
        File store = new File("./SystemXML/Store");
            // Accepts one to eight arguments. An empty array, or nine or more, goes straight to
            // the error at the end, and each function then demands its exact count.
            if ((args.length > 0) && (args.length < 9)) {
                String function = args[0];
                switch (function) {
                    //Odeslání XML do systému ČSSZ
                    case "sendXML":
                        if (setup.exists() && store.exists()) {
                            // Exactly four values: the function name, the XML name, the endpoint
                            // and the password.
                            if (args.length == 4) {
                                String XMLName = args[1];
                                String endpoint = args[2];
                                String password = args[3];
                                // Set before anything can fail, so that a later printSystemError
                                // saves its record as <XML name>_err.xml instead of
                                // system_err.xml.
                                FullReplyDialog.SENDED_FILE_NAME = XMLName;
                                PasswCrypto.KEY_STORE_PASSW = password;
                                //Doktor
                                Identity doctor = new Identity();
                                // The argument must equal the decrypted store password read from
                                // setup. On a mismatch this method shows nothing and returns.
                                if (password.equals(doctor.getPasswStore())) {
                                    // The wait dialog stays open until FullReplyDialog shows a
                                    // reply and closes it.
                                    WaitDialog.printWait();
                                    //Pokud neexistuje Truststore pro SSL komunikaci, je vygenerován
                                    File storeSSL = new File("./cert/" + SetupConnector.SSL_STORE_NAME);
                                    // The truststore has to exist before setProperties configures
                                    // the connection from the doctor's data.
                                    if (!storeSSL.exists()) {
                                        SetupConnector.createTrustStore();
                                    }
                                    SetupConnector.setProperties(doctor);
                                    XMLMessage xml = new XMLMessage(XMLName, XMLLoader.loadXML(XMLName));
                                    WSDLConnection.sendXML(doctor, xml.getMessage(), endpoint);
                                }
                            } else {
                                FullReplyDialog.printSystemError("Špatné volání aplikace", "Chybný počet argumentů", false);
                            }
                        } else {
                            FullReplyDialog.printSystemError("Aplikace není nastavena", "Jako první musí být zavolána funkce setENeschopenky", false);
                        }
                        break; 
                    //Nastavení konektoru
                    case "setENeschopenky":
                        // With eight arguments, the seven values after the function name
                        // (copyOfRange(args, 1, 8)) go to createSetupXML. Any other count calls
                        // setConnector(false, null) instead.
                        if (args.length == 8) {
                            SetupConnector.createSetupXML(Arrays.copyOfRange(args, 1, args.length));
                        } else {
                            SetupConnector.setConnector(false, null);
                        }
                        break;
                    //Změna hesla konektoru
                    case "changeENeschopenky":
                        if (setup.exists() && store.exists()) {
                            if (args.length == 2) {
                                String password = args[1];
                                PasswCrypto.KEY_STORE_PASSW = password;                           
                                //Doktor
                                Identity doctor = new Identity();
                                if (password.equals(doctor.getPasswStore())) {                              
                                    // Reached only after the password matches. Unlike the call in
                                    // setENeschopenky, it passes true and the loaded Identity.
                                    SetupConnector.setConnector(true, doctor);
                                }
                            } else {
                                FullReplyDialog.printSystemError("Špatné volání aplikace", "Chybný počet argumentů", false);
                            }
                        } else {
                            FullReplyDialog.printSystemError("Aplikace není nastavena", "Jako první musí být zavolána funkce setENeschopenky", false);
                        }                                                 
                        break;
                    //Změna SSL certifikátu konektoru
                    case "setCertSSL":
                        if (setup.exists() && store.exists()) {
                            if (args.length == 2) {
                                String passw = args[1];
                                PasswCrypto.KEY_STORE_PASSW = passw;  
                                // Storing the password is all this branch does before
                                // ChangeCert.change(true).
                                ChangeCert.change(true);
                            } else {
                                FullReplyDialog.printSystemError("Špatné volání aplikace", "Chybný počet argumentů", false);
                            }
                        } else {
                            FullReplyDialog.printSystemError("Aplikace není nastavena", "Jako první musí být zavolána funkce setENeschopenky", false);
                        }
                        break;
                    default:
                        // Reached for any first argument other than the four names. The switch
                        // compares case-sensitively, so "sendxml" also lands here.
                        FullReplyDialog.printSystemError("Daná funkce neexistuje",
                                "Aktuálně funguje pouze příkaz \"sendXML\", \"setENeschopenky\", \"changeENeschopenky\" a \"setCertSSL\"", false);
                }
            }
            else {
                FullReplyDialog.printSystemError("Špatné volání aplikace", "Chybný počet argumentů", false);
            }           
    }
    
}
