/*
 * Pairs an integer status with a list of Boton results; no methods.
 */
package norvivex.ltc;

import java.util.List;

public class RespuestaBotones {
    int status;
    List<Boton> result;
}
