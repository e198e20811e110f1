/*
 * Pairs an integer status with a String message; carries no result object.
 */
package norvivex.ltc;

public class RespuestaEdicionFavoritos {
    int status;
    String message;
}
