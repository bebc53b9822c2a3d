/*
 * Immutable pair of the code and description of one error or warning from a reply. XMLMessage
 * builds these from the Kod and Popis elements, and either of those may be null when absent.
 */
package connector;

/**
 * Výsledek z odpovědi systému ČSSZ - chyba nebo varování (kód a popis)
 */
public class Result {
    
    private final String code;
    private final String description;
    
    /**
     * @param code - kód chyby či varování
     * @param description - popis, null pokud jej odpověď neuvádí
     */
    public Result(String code, String description) {
        this.code = code;
        this.description = description;
    }
    
    public String getCode() {
        return code;
    }
    
    public String getDescription() {
        return description;
    }
}
