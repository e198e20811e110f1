/*
 * Adds setters that replace the value from a string or raw bytes.
 */
package norvivex.ltc.printer.datatypes;

public interface IFixedLengthDataType extends IBaseDataType {
    void setData(String data);

    void setData(byte[] data);
}
