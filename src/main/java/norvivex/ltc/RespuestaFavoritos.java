/*
 * Holds a response status code together with a single Favoritos result.
 */
package norvivex.ltc;

public class RespuestaFavoritos {
    int status;
    Favoritos result;
}
