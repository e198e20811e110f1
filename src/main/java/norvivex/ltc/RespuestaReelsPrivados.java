/*
 * Holds a response status code and a list of ReelPrivado results.
 */
package norvivex.ltc;

import java.util.List;

public class RespuestaReelsPrivados {
    int status;
    List<ReelPrivado> result;
}
