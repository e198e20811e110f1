/*
 * Pairs an integer status with one ResultPassDetails result, fields package-private.
 */
package norvivex.ltc;

public class RespuestaDetallesPkPass {
    int status;
    ResultPassDetails result;
}
