/*
 * Encrypts and decrypts small session blobs with AES-GCM bound to caller-supplied associated data.
 * Each blob is framed as a 4-byte header, then the cipher's IV, then the ciphertext. open needs
 * the same key and aad given to seal, otherwise doFinal throws on the tag check.
 */
package fr.alveren.pilot;

import java.io.IOException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SessionCipher {
    // Sealed layout: "NYS" magic, version byte, 12-byte IV, then ciphertext with GCM tag.
    static byte[] seal(byte[] plaintext, SecretKey key, byte[] aad) throws Exception {
        if (plaintext.length > 8192) throw new IOException("Session size");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key);
        c.updateAAD(aad);
        // The provider generates the IV. Only 12 bytes fit the fixed layout, so any other length
        // is refused.
        byte[] iv = c.getIV();
        if (iv.length != 12) throw new IOException("IV size");
        byte[] encrypted = c.doFinal(plaintext);
        byte[] sealed = new byte[4 + 12 + encrypted.length];
        sealed[0] = 'N';
        sealed[1] = 'Y';
        sealed[2] = 'S';
        sealed[3] = 1;
        System.arraycopy(iv, 0, sealed, 4, 12);
        System.arraycopy(encrypted, 0, sealed, 16, encrypted.length);
        Arrays.fill(encrypted, (byte) 0);
        return sealed;
    }

    static byte[] open(byte[] sealed, SecretKey key, byte[] aad) throws Exception {
        // 32 is the 16 bytes of header and IV plus the 16-byte tag, the size of a sealed empty
        // plaintext.
        if (sealed.length < 32 || sealed.length > 16384 || sealed[0] != 'N' || sealed[1] != 'Y' || sealed[2] != 'S' || sealed[3] != 1) throw new IOException("Session format");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // 128-bit tag; the IV is read in place from bytes 4 to 15.
        c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, sealed, 4, 12));
        c.updateAAD(aad);
        byte[] clear = c.doFinal(sealed, 16, sealed.length - 16);
        if (clear.length > 8192) {
            Arrays.fill(clear, (byte) 0);
            throw new IOException("Session size");
        }
        return clear;
    }
}
