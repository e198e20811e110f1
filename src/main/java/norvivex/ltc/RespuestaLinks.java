/*
 * Pairs a response status code with a list of message strings.
 */
package norvivex.ltc;

import java.util.List;

public class RespuestaLinks {
    public int status;
    public List<String> message;
}
