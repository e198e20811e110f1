/*
 * Holds a response status code and a list of ElementoReel results.
 */
package norvivex.ltc;

import java.util.List;

public class RespuestaReel {
    int status;
    List<ElementoReel> result;
}
