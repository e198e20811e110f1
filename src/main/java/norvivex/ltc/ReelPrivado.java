/*
 * Package-visible data holder pairing a name, integer type, stats id and element list.
 */
package norvivex.ltc;

import java.util.List;

public class ReelPrivado {
    String idStats;
    String reel_name;
    List<ElementoReel> buttons;
    int reel_type;
}
