/*
 * Static byte-array helpers: joining arrays, parsing hex strings and reading unsigned big-endian
 * integers.
 */
package norvivex.ltc.printer.utils;

public class Converter {

    /**
     * With no arguments the result is an empty array. A null element throws NullPointerException
     * when its length is read.
     */
    public static byte[] ConcatArrays(byte[]... arrays) {
        int total = 0;
        for (byte[] a : arrays) {
            total += a.length;
        }
        byte[] salida = new byte[total];
        int pos = 0;
        for (byte[] a : arrays) {
            System.arraycopy(a, 0, salida, pos, a.length);
            pos += a.length;
        }
        return salida;
    }

    // "01" -> {1}, "0001" -> {0,1}
    public static byte[] HexStringToByteArray(String s) {
        // An odd last character is ignored, so "123" gives {0x12}. Non-hex pairs throw
        // NumberFormatException.
        byte[] salida = new byte[s.length() / 2];
        for (int i = 0; i < salida.length; i++) {
            salida[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return salida;
    }

    // big-endian, sin signo
    public static int convertByteArrayToInt(byte[] bytes) {
        // {0x01, 0x02} gives 258. Beyond 4 bytes the earliest bytes are shifted out, and 4 bytes
        // with the top bit set give a negative int.
        int valor = 0;
        for (byte b : bytes) {
            valor = (valor << 8) | (b & 0xff);
        }
        return valor;
    }
}
