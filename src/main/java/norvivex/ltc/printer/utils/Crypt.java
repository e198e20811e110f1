/*
 * Wraps hex key parsing and single-call AES encryption and decryption with no padding.
 */
package norvivex.ltc.printer.utils;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

// AES sin relleno sobre bloques de 16 bytes: el lector cifra/descifra igual el reto de 16 bytes
public class Crypt {

    /**
     * 32 hex characters give a 16-byte key, which fits AES-128.
     */
    public static byte[] getAsByteArray(String hexKey) {
        return Converter.HexStringToByteArray(hexKey);
    }

    public static byte[] encryptData(byte[] datos, SecretKeySpec clave) throws GeneralSecurityException {
        // With ECB and no padding the input must be a multiple of 16 bytes, or doFinal throws.
        // Each block is handled on its own.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, clave);
        return cipher.doFinal(datos);
    }

    public static byte[] decryptData(byte[] datos, SecretKeySpec clave) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, clave);
        return cipher.doFinal(datos);
    }
}
