/*
 * Holds two string lists, buttons and contacts, with no logic.
 */
package norvivex.ltc;

import java.util.List;

public class Favoritos {

    List<String> buttons;
    List<String> contacts;
}
