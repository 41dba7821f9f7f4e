package unnamed;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric cipher of UDP voice payloads. The key is the Base64 text of the 16-byte key the
 * server sends in the TCP SSL handshake; it is used as an AES-128 key in counter mode, with the
 * nonce zero-padded to the 16-byte counter block, so a payload keeps its length.
 */
public final class PacketCipher {

    private PacketCipher() {
    }

    public static byte[] encrypt(byte[] data, byte[] key, byte[] nonce) {
        return apply(Cipher.ENCRYPT_MODE, data, key, nonce);
    }

    public static byte[] decrypt(byte[] data, byte[] key, byte[] nonce) {
        return apply(Cipher.DECRYPT_MODE, data, key, nonce);
    }

    private static byte[] apply(int mode, byte[] data, byte[] key, byte[] nonce) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            // The decoded key length picks the AES size: 16 bytes gives AES-128, and a length
            // other than 16, 24 or 32 is rejected as IllegalStateException.
            cipher.init(mode, new SecretKeySpec(Base64.decode(key, Base64.DEFAULT), "AES"),
                    new IvParameterSpec(Arrays.copyOf(nonce, 16)));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
