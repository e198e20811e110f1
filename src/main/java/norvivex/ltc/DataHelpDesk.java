/*
 * One help desk entry: text fields plus an integer sort value.
 */
package norvivex.ltc;

public class DataHelpDesk {
    public String id;
    public String path;
    public String description;
    public int sort;
    public String icono;


}
