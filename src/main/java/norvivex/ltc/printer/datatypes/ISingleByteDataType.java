/*
 * One-byte values, kept at index 0 of their byte-array form.
 */
package norvivex.ltc.printer.datatypes;

public interface ISingleByteDataType extends IFixedLengthDataType {
    int NUMBER_OF_BYTES = 1;
    int INDEX_IN_BYTE_ARRAY = 0;

    void setData(byte data);

    byte getAsByte();
}
