package com.solrofen.cipher.claro;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ClaroCipherTest {

    @Test
    public void decryptDeshaceEncrypt() {
        // Holds the range edges '~' and '!', plus a space and é (0xE9), which lie outside '!'..'~'
        // and must pass unchanged.
        byte[] plano = "CODMSG=22&VALOR=10.00 ~!\u00e9".getBytes(ISO_8859_1);
        byte[] cifrado = ClaroCipher.encrypt(plano, "0A9z");
        // each of '!'..'~' shifts by its key character's code, the rest stays: the length is kept
        assertEquals("s2}i%*vNbg1]|2-YaqgL` Y=\u00e9", new String(cifrado, ISO_8859_1));
        assertArrayEquals(plano, ClaroCipher.decrypt(cifrado, "0A9z"));
    }
}
