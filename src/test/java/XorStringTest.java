/*
 * Checks that XorEncryptor with key 97 changes the text, that XorDecryptor restores it, and that
 * XorCipher and XorCodec yield the same ciphertext.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class XorStringTest {

    @Test
    public void encryptedTextComesBackAndAllEncryptorsAgree() {
        String text = "Server Administrator: apache-tomcat 9.0.85";
        String secret = XorEncryptor.encrypt(text, 97);
        assertNotEquals(text, secret);
        assertEquals(text, XorDecryptor.decrypt(secret, 97));
        assertEquals(secret, XorCipher.cipher(97, text));
        assertEquals(secret, XorCodec.codec(97, text));
    }
}
