/*
 * Turns an otpauth URI into a one-time-password profile and produces codes from it. The
 * constructor does all the parsing and checking: type, then issuer and account from the path, then
 * the query parameters, then the secret, algorithm and numbers. Any problem ends the constructor
 * with TokenUriInvalidException. After that, generateCodes asks CalculaCodigo for a code and wraps
 * it with its validity window in a TokenCode. For HOTP each call also raises the counter, so the
 * profile changes every time a code is made.
 */
package norvivex.ltc;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

// Perfil OTP leido de una cadena otpauth://{totp|hotp}/[Emisor:]cuenta?secret=BASE32&issuer=..&algorithm=..&digits=..&period=..&counter=..
// Codigos segun RFC 4226 (HOTP) y RFC 6238 (TOTP). Solo campos simples: se guarda con Gson dentro de Perfil (GrabaPerfiles).
public class Token {

    /**
     * Every rejection in the constructor and its helpers, including bad encoding, numbers or
     * algorithm, arrives as this one exception with a short reason text.
     */
    public static class TokenUriInvalidException extends Exception {
        public TokenUriInvalidException(String mensaje) {
            super(mensaje);
        }
    }

    String tipo;
    String emisor;
    String label;
    byte[] secreto;
    String algoritmo;
    int digitos;
    int periodo;
    long contador;

    public Token(String uri) throws TokenUriInvalidException {

        if (uri == null || !uri.toLowerCase(Locale.ROOT).startsWith("otpauth://")) {
            throw new TokenUriInvalidException("esquema no valido");
        }

        String resto = uri.substring(10);
        String consulta = "";
        // Only the first '?' splits path from query. With no '?' the query stays empty and no
        // secret is found, so parsing fails further down.
        int q = resto.indexOf('?');
        if (q >= 0) {
            consulta = resto.substring(q + 1);
            resto = resto.substring(0, q);
        }

        int barra = resto.indexOf('/');
        // The type runs up to the first slash and is lowercased, so "TOTP/Ex:ana" gives "totp".
        tipo = (barra < 0 ? resto : resto.substring(0, barra)).toLowerCase(Locale.ROOT);
        if (!tipo.equals("totp") && !tipo.equals("hotp")) {
            throw new TokenUriInvalidException("tipo no valido: " + tipo);
        }

        // The path is decoded before it is split on ':', so an encoded "%3A" also separates issuer
        // from account. For example "Ex%3Aana" gives issuer "Ex" and label "ana". Without a colon
        // the index is -1, and substring(0) keeps the whole path as the label.
        String ruta = barra < 0 ? "" : Decodifica(resto.substring(barra + 1));
        int dospuntos = ruta.indexOf(':');
        emisor = dospuntos < 0 ? "" : ruta.substring(0, dospuntos).trim();
        label = ruta.substring(dospuntos + 1).trim();
        if (label.length() == 0) {
            throw new TokenUriInvalidException("falta la cuenta");
        }

        HashMap<String, String> parametros = new HashMap<>();
        // Keys are lowercased and a repeated key keeps its last value. Pairs without '=' or with
        // an empty key are skipped.
        for (String par : consulta.split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) {
                parametros.put(par.substring(0, igual).toLowerCase(Locale.ROOT), Decodifica(par.substring(igual + 1)));
            }
        }

        String issuer = parametros.get("issuer");
        // A non-blank issuer parameter overrides the issuer taken from the path prefix.
        if (issuer != null && issuer.trim().length() > 0) {
            emisor = issuer.trim();
        }

        secreto = DecodificaBase32(parametros.get("secret"));

        String algo = parametros.get("algorithm");
        // "sha256" becomes "HmacSHA256". The getInstance call only checks that the JCA provides
        // it, so an unknown algorithm fails here and not later when a code is computed.
        algoritmo = "Hmac" + (algo == null ? "SHA1" : algo.toUpperCase(Locale.ROOT));
        try {
            Mac.getInstance(algoritmo);
        } catch (Exception e) {
            throw new TokenUriInvalidException("algoritmo no valido: " + algo);
        }

        try {
            digitos = Integer.parseInt(Valor(parametros, "digits", "6"));
            periodo = Integer.parseInt(Valor(parametros, "period", "30"));
            // Only HOTP reads a counter, and TOTP keeps 0. The period is parsed for both types
            // because generateCodes also uses it as the length of an HOTP code's validity.
            contador = tipo.equals("hotp") ? Long.parseLong(Valor(parametros, "counter", "0")) : 0;
        } catch (NumberFormatException e) {
            throw new TokenUriInvalidException("numero no valido");
        }
        // Only 6 or 8 digits pass because CalculaCodigo has a modulus for just those two lengths.
        if ((digitos != 6 && digitos != 8) || periodo <= 0) {
            throw new TokenUriInvalidException("digits o period no validos");
        }
    }

    /**
     * A missing or blank value falls back to the default, so "digits=" counts as "6".
     */
    static String Valor(HashMap<String, String> parametros, String nombre, String defecto) {
        String valor = parametros.get(nombre);
        return (valor == null || valor.trim().length() == 0) ? defecto : valor.trim();
    }

    /**
     * '+' is escaped to %2B first so that URLDecoder keeps it as a literal plus and does not turn
     * it into a space.
     */
    static String Decodifica(String texto) throws TokenUriInvalidException {
        try {
            return URLDecoder.decode(texto.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            throw new TokenUriInvalidException("codificacion no valida");
        }
    }

    static byte[] DecodificaBase32(String texto) throws TokenUriInvalidException {
        if (texto == null) {
            throw new TokenUriInvalidException("falta secret");
        }
        // Whitespace and '=' padding are removed and the text is uppercased, so "jbsw y3dp=="
        // becomes "JBSWY3DP".
        String limpio = texto.replaceAll("[\\s=]", "").toUpperCase(Locale.ROOT);
        if (limpio.length() == 0) {
            throw new TokenUriInvalidException("secret vacio");
        }
        // The output length is the whole bytes in 5 bits per character: 8 characters make 5 bytes,
        // and leftover bits under a byte are dropped.
        byte[] salida = new byte[limpio.length() * 5 / 8];
        int buffer = 0, bits = 0, n = 0;
        for (char c : limpio.toCharArray()) {
            int v = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            if (v < 0) {
                throw new TokenUriInvalidException("secret no es Base32");
            }
            // The upper bits of the buffer are never cleared. The byte cast keeps only the 8 bits
            // just above the pending ones, so overflow of the int after many characters does not
            // change the result.
            buffer = (buffer << 5) | v;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                salida[n++] = (byte) (buffer >> bits);
            }
        }
        // A single character gives only 5 bits, which is less than one byte.
        if (n == 0) {
            throw new TokenUriInvalidException("secret demasiado corto");
        }
        return salida;
    }

    // RFC 4226: HMAC del contador (8 bytes big-endian), truncado dinamico, modulo 10^digitos
    String CalculaCodigo(long mov) {
        try {
            Mac mac = Mac.getInstance(algoritmo);
            mac.init(new SecretKeySpec(secreto, algoritmo));
            byte[] datos = new byte[8];
            // Writes the counter big-endian, lowest byte at index 7. The unsigned shift makes this
            // work for negative values too.
            for (int i = 7; i >= 0; i--) {
                datos[i] = (byte) mov;
                mov >>>= 8;
            }
            byte[] hash = mac.doFinal(datos);
            // The offset is the low 4 bits of the last hash byte, 0 to 15, so off+3 reaches index
            // 18 at most.
            int off = hash[hash.length - 1] & 0x0f;
            // Masking the top bit makes bin a non-negative 31-bit number, so the remainder below
            // is never negative.
            int bin = ((hash[off] & 0x7f) << 24) | ((hash[off + 1] & 0xff) << 16) | ((hash[off + 2] & 0xff) << 8) | (hash[off + 3] & 0xff);
            int modulo = digitos == 8 ? 100000000 : 1000000;
            // Pads with zeros to the digit count, so a remainder of 42 with 6 digits becomes
            // "000042".
            return String.format(Locale.ROOT, "%0" + digitos + "d", bin % modulo);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getID() {
        // Gives "Ex:ana" when there is an issuer and just "ana" when the issuer is empty.
        return emisor.length() > 0 ? emisor + ":" + label : label;
    }

    public String getLabel() {
        return label;
    }

    public int getPeriod() {
        return periodo;
    }

    public TokenCode generateCodes() {
        return generateCodes(System.currentTimeMillis());
    }

    TokenCode generateCodes(long ahora) {
        // Multiplying by 1000L makes the product a long, so the period in milliseconds cannot
        // overflow an int.
        long p = periodo * 1000L;
        if (tipo.equals("hotp")) {
            // HOTP: el codigo del contador actual, valido un periodo; luego el contador sube
            TokenCode codigo = new TokenCode(CalculaCodigo(contador), ahora, ahora + p);
            // Each call uses up one counter value, so two calls in a row give two different codes.
            contador++;
            return codigo;
        }
        // TOTP (RFC 6238): T = floor(t / periodo), valido en [T*p, (T+1)*p)
        long t = ahora / p;
        // With a 30 s period and ahora = 65000, p = 30000, t = 2, and the window is [60000,
        // 90000).
        return new TokenCode(CalculaCodigo(t), t * p, (t + 1) * p);
    }
}
