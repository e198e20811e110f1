/*
 * Holds one text value per language code; every field is package-private.
 */
package norvivex.ltc;

public class ContenidoLenguaje {
    String es;
    String en;
    String de;
    String cs;
    String pl;
    String sk;
    String pt;
    String ru;
    String ja;
    String zh;
    String tr;
}
