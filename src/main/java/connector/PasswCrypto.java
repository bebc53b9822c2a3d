/*
 * Encrypts and decrypts passwords with an AES key kept in a key store file, where both the file
 * and the key entry are locked by KEY_STORE_PASSW. createKeystore must have written that file
 * first. encryptPassw and decryptPassw each reload the key through loadKey, so KEY_STORE_PASSW has
 * to be set beforehand and has to hold the same value for both directions. The encrypted form is
 * Base64 of a random 12-byte IV followed by the GCM ciphertext and its tag.
 */
package connector;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Šifrování hesel uložených v setup.xml. Klíč AES je v úložišti ./SystemXML/Store,
 * chráněném heslem lékaře (KEY_STORE_PASSW).
 */
public class PasswCrypto {
    
    /**
     * Heslo úložiště klíčů - musí být nastaveno před každým voláním této třídy
     */
    public static String KEY_STORE_PASSW;
    private static final String STORE = "./SystemXML/Store";
    private static final String KEY_ALIAS = "passwKey";
    private static final String CIPHER = "AES/GCM/NoPadding";
    /**
     * GCM nonce length in bytes; decryptPassw relies on the same value to split the IV off the
     * decoded data.
     */
    private static final int IV_LENGTH = 12;
    
    /**
     * Vytvoří nové úložiště s novým klíčem AES (přepíše staré)
     */
    public static void createKeystore() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null) starts an empty store instead of reading the file, so any existing Store and
        // its key are replaced on write.
        store.load(null);
        store.setKeyEntry(KEY_ALIAS, generator.generateKey(), KEY_STORE_PASSW.toCharArray(), null);
        try (FileOutputStream fos = new FileOutputStream(STORE)) {
            store.store(fos, KEY_STORE_PASSW.toCharArray());
        }
    }
    
    /**
     * Zašifruje heslo
     * 
     * @param passw - heslo
     * @return zašifrované heslo v Base64 (náhodný inicializační vektor + šifra)
     */
    public static String encryptPassw(String passw) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV per call means encrypting the same password twice gives different
        // output.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, loadKey(), new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(passw.getBytes(StandardCharsets.UTF_8));
        // Layout example: a 5-byte password gives 5 ciphertext bytes plus a 16-byte tag from
        // doFinal, so 12 + 21 = 33 bytes go to Base64.
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
    }
    
    /**
     * Dešifruje heslo. Při chybném hesle úložiště vypíše chybu.
     * 
     * @param passw - zašifrované heslo v Base64
     * @return heslo, null pokud jej nelze dešifrovat
     */
    public static String decryptPassw(String passw) {
        try {
            byte[] data = Base64.getDecoder().decode(passw);
            Cipher cipher = Cipher.getInstance(CIPHER);
            // The first IV_LENGTH bytes are the IV and the rest is ciphertext plus tag, mirroring
            // encryptPassw's layout.
            cipher.init(Cipher.DECRYPT_MODE, loadKey(), new GCMParameterSpec(128, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A wrong store password, invalid Base64 or a failed GCM tag check all end here and
            // are reported the same way.
            FullReplyDialog.printSystemError("Chybné heslo nebo poškozené úložiště hesel (./SystemXML/Store)", e.toString(), false);
            return null;
        }
    }
    
    /**
     * Načte klíč AES z úložiště
     */
    private static Key loadKey() throws Exception {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream fis = new FileInputStream(STORE)) {
            // Loading fails when KEY_STORE_PASSW is not the store's password; that exception
            // reaches the caller of loadKey.
            store.load(fis, KEY_STORE_PASSW.toCharArray());
        }
        return store.getKey(KEY_ALIAS, KEY_STORE_PASSW.toCharArray());
    }
}
