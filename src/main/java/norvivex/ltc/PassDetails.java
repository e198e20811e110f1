/*
 * A plain holder for one label, key and value string triple.
 */
package norvivex.ltc;

public class PassDetails {
    String label;
    String key;
    String value;
}
