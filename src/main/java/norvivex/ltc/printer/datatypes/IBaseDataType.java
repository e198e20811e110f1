/*
 * Common contract: a value's byte count and its byte representation.
 */
package norvivex.ltc.printer.datatypes;

public interface IBaseDataType {
    int getNumberOfBytes();
    byte[] getAsByteArray();
}
