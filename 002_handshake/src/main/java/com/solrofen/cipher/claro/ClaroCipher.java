package com.solrofen.cipher.claro;

/**
 * Cifrado de las tramas de Claro: sustitucion con llave sobre los 94 caracteres visibles
 * de ASCII ('!' a '~'). Cada caracter se desplaza dentro de ese rango segun el codigo del
 * caracter de la llave en su posicion (la llave se repite sobre el texto); los demas bytes
 * pasan sin cambio, asi que el largo del texto se conserva.
 */
public class ClaroCipher {

    private static final int PRIMERO = '!';
    private static final int RANGO = 94;

    public static byte[] encrypt(byte[] data, String key) {
        return desplazar(data, key, 1);
    }

    public static byte[] decrypt(byte[] data, String key) {
        return desplazar(data, key, -1);
    }

    private static byte[] desplazar(byte[] data, String key, int sentido) {
        byte[] resultado = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // Masking gives 0..255, so bytes above 0x7F stay outside the range instead of turning
            // negative.
            int c = data[i] & 0xFF;
            if (c >= PRIMERO && c < PRIMERO + RANGO) {
                // The key position counts every byte, including the ones passed through unchanged.
                int desplazamiento = sentido * key.charAt(i % key.length());
                // floorMod keeps decrypt's negative sum in 0..93: '!' (33) with key '0' (48)
                // encrypts to 33 + 48 = 81, 'Q', which decrypts back to 33.
                c = PRIMERO + Math.floorMod(c - PRIMERO + desplazamiento, RANGO);
            }
            resultado[i] = (byte) c;
        }
        return resultado;
    }
}
