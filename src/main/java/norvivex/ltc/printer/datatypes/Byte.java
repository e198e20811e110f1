/*
 * Concrete single-byte type; its string parsing is inherited from SingleByteDataType.
 */
package norvivex.ltc.printer.datatypes;

public class Byte extends SingleByteDataType {
    public Byte(String data) {
        super(data);
    }
}
