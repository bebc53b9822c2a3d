package connector;

/**
 * Odpověď ze systému ČSSZ - Ošetřuje též vrácené "vnitřní" odpovědi systému při chybě
 */
public class Reply {
    
    XMLMessage message;  
    
    /**
     * Automaticky spouští metodu vypsání obsahu odpovědi
     * 
     * @param zprava - odpověď systému ČSSZ
     */
    public Reply(XMLMessage zprava){
        // Constructing a Reply is enough to store and display it.
        this.message = zprava;
        print();
    }
    
    /**
     * Vypíše obsah odpovědi uživateli podle stavu odpovědi - 
     * výpis chyb, případných varování či krátký výpis úspěchu volání.
     */
    private void print(){
        // The answer is saved before any dialog, whether or not it is a fault.
        SavePrescription.ulozOdpoved(message);
        // A fault takes priority over a warning. With neither, fullReply() chooses between the
        // full listing and the saved prescription data with the short success dialog.
        if(message.getFault()){                       
            FullReplyDialog.printCSSZFault(message.getHlavickaStatus(), message.getAplikacniStatus(), message.getHlavickaChyba(), message.getAplikacniStatusChyba(), message.getAplikacniStatusVarovani());
        } else {                        
            if(message.getWarning()){
                FullReplyDialog.printCSSZWarn(message.getAplikacniStatusVarovani());
            }
            else if(fullReply()){
                FullReplyDialog.printCSSZReply(message);
            }
            else{
                SavePrescription.ulozUdaje(message);
                ShortReplyDialog.printShortReply("Zpráva byla úspěšně odeslána");
            }
        }     
    }
    
    /**
     * Pro vrácené odpovědi od systému ČSSZ loguje (vypisuje) jejich plné znění
     * 
     * @return true, pokud je nutné odpověď vypsat plně
     */
    private boolean fullReply(){
        boolean full = true;
        if (!message.getFault()) {
            if (!message.getWarning()) {
                // Only these three root elements, with no fault and no warning, give false.
                if (message.getRootElement().equalsIgnoreCase("ZalozeniPredpisuOdpoved") || (message.getRootElement().equalsIgnoreCase("ZruseniPredpisuOdpoved")) || (message.getRootElement().equalsIgnoreCase("ZmenaPredpisuOdpoved"))) {
                    full = false;
                }               
            }
        }
        return full;
    }
}
