/*
 * Stand-in for the maker's cipher: AES from javax.crypto in CTR mode, keyed from the guard key's
 * bytes, so any length encodes in place. Every call starts the stream anew.
 */
package pl.bralelix.encrypt;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Rijndael {

    private final SecretKeySpec key;

    private Rijndael(byte[] keyBytes) throws InvalidKeyException {
        try {
            this.key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(keyBytes), 16), "AES");
        } catch (GeneralSecurityException ex) {
            throw new InvalidKeyException(ex);
        }
    }

    public static Rijndael createETHM_1(byte[] guardKey) throws InvalidKeyException {
        return new Rijndael(guardKey);
    }

    public void encode(byte[] data, int offset, int length) {
        apply(Cipher.ENCRYPT_MODE, data, offset, length);
    }

    public void decode(byte[] data, int offset, int length) {
        apply(Cipher.DECRYPT_MODE, data, offset, length);
    }

    private void apply(int mode, byte[] data, int offset, int length) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(mode, key, new IvParameterSpec(new byte[16]));
            byte[] out = cipher.doFinal(data, offset, length);
            System.arraycopy(out, 0, data, offset, length);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
