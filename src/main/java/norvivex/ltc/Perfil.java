/*
 * Holds a string with a Token and the codes that token generates on construction.
 */
package norvivex.ltc;

public class Perfil {
    String cadena;

    Token token;
    TokenCode tokenCode;

    Perfil(String cadena, Token token)
    {
        this.cadena=cadena;
        this.token=token;

        tokenCode = token.generateCodes();
    }
}
