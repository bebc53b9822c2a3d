/*
 * Reads an XML file whole as UTF-8 text. It picks the fixed setup path for the name "setup" and
 * otherwise a file in the communication folder, and reports any read failure before returning
 * null.
 */
package connector;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Načítání XML souborů - nastavení konektoru a zprávy z komunikačního adresáře
 */
public class XMLLoader {
    
    /**
     * Načte XML soubor jako text v kódování UTF-8
     * - "setup" - nastavení konektoru ./SystemXML/setup.xml
     * - jiný název - zpráva z komunikačního adresáře (název.xml)
     * 
     * @param name - název XML souboru bez přípony
     * @return text XML, null pokud soubor nelze načíst (chyba je vypsána)
     */
    public static String loadXML(String name) {
        // Example: name "R1" with COMMUNICATE_FILE "/data/comm" reads /data/comm/R1.xml.
        String path = name.equals("setup") ? "./SystemXML/setup.xml" : Identity.COMMUNICATE_FILE + "/" + name + ".xml";
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            FullReplyDialog.printSystemError("Nepodařilo se načíst XML soubor " + path, e.toString(), false);
            return null;
        }
    }
}
