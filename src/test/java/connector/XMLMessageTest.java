package connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Pravidla čtení odpovědi ČSSZ: text elementu, chyba a varování
 */
class XMLMessageTest {

    private static XMLMessage reply(String hlavicka, String aplikacniStatus) {
        return new XMLMessage("R", "<x:DotazOdpoved xmlns:x=\"urn:x\"><x:Hlavicka>" + hlavicka + "</x:Hlavicka><x:AplikacniStatus>"
                + aplikacniStatus + "</x:AplikacniStatus></x:DotazOdpoved>");
    }

    @Test
    void elementTextIsEmptyForEmptyElementAndNullForMissingOne() {
        String xml = "<setup xmlns=\"urn:x\"><nameSW/><broker>https://localhost/</broker></setup>";
        assertEquals("", XMLMessage.getElementText("nameSW", xml));
        assertEquals("https://localhost/", XMLMessage.getElementText("broker", xml));
        assertNull(XMLMessage.getElementText("passwStore", xml));
        assertNull(XMLMessage.getElementText("broker", null));
    }

    @Test
    void faultIsStatusOtherThanOkOrAnyError() {
        XMLMessage ok = reply("<Status>OK</Status>", "<Status>OK</Status>");
        assertFalse(ok.getFault());
        assertFalse(ok.getWarning());
        assertEquals("DotazOdpoved", ok.getRootElement());

        assertTrue(reply("<Status>CHYBA</Status>", "<Status>OK</Status>").getFault());
        assertTrue(reply("<Status>OK</Status>", "").getFault());

        XMLMessage error = reply("<Status>OK</Status><Chyba><Kod>H1</Kod></Chyba>", "<Status>OK</Status>");
        assertTrue(error.getFault());
        assertEquals("H1", error.getHlavickaChyba().get(0).getCode());
        assertNull(error.getHlavickaChyba().get(0).getDescription());
        assertTrue(error.getAplikacniStatusChyba().isEmpty());
    }

    @Test
    void warningAloneIsNoFault() {
        XMLMessage warning = reply("<Status>OK</Status>",
                "<Status>OK</Status><Varovani><Kod>V1</Kod><Popis>Prázdný prvek</Popis></Varovani>");
        assertFalse(warning.getFault());
        assertTrue(warning.getWarning());
        assertEquals("Prázdný prvek", warning.getAplikacniStatusVarovani().get(0).getDescription());
    }
}
