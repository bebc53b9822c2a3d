/*
 * Rebuilds the trust store for the ČSSZ SSL certificate and can confirm this to the user. It does
 * so only when PasswCrypto.KEY_STORE_PASSW equals the value Identity.getPasswStore returns.
 */
package connector;

/**
 * Změna SSL certifikátu ČSSZ - nové úložiště ./cert/CSSZstoreSSL z ./cert/DigiCert.cer
 */
public class ChangeCert {
    
    /**
     * Po ověření hesla lékaře vytvoří nové úložiště SSL certifikátu ČSSZ
     * 
     * @param print - vypsat potvrzení uživateli
     */
    public static void change(boolean print) {
        Identity doctor = new Identity();
        // On a mismatch nothing is rebuilt and no confirmation is printed by this method.
        if (PasswCrypto.KEY_STORE_PASSW.equals(doctor.getPasswStore())) {
            SetupConnector.createTrustStore();
            if (print) {
                // Ignored when createTrustStore has already shown an error.
                FullReplyDialog.printSystemReply("SSL certifikát ČSSZ byl nastaven (./cert/" + SetupConnector.SSL_STORE_NAME + ")");
            }
        }
    }
}
