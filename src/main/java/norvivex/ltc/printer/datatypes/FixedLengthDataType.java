/*
 * Base for values with a fixed byte count, which each subclass supplies through getNumberOfBytes.
 * The value is kept as a byte array, taken either from a byte array or from a string passed to
 * Converter.HexStringToByteArray. Equality compares the stored bytes.
 */
package norvivex.ltc.printer.datatypes;

import java.util.Arrays;

import norvivex.ltc.printer.utils.Converter;

public abstract class FixedLengthDataType implements IFixedLengthDataType {
    public static final int NUMBER_OF_ASCII_CHARACTERS_PER_BYTE = 1;
    protected byte[] data;

    public FixedLengthDataType(byte[] data){
        if(data.length < getNumberOfBytes()) {
            throw new IllegalArgumentException("There must be at least " + getNumberOfBytes() + " bytes");
        }
        // Keeps exactly getNumberOfBytes bytes, so extra input is dropped; for example, UInt16
        // given {1,2,3} keeps {1,2}.
        setData(Arrays.copyOf(data, getNumberOfBytes()));
    }

    public FixedLengthDataType(String data){

        // At one character per byte, UInt16 needs at least 2 characters; this is only a minimum,
        // and the whole string is converted.
        if(data.length() < getNumberOfBytes() * NUMBER_OF_ASCII_CHARACTERS_PER_BYTE) {
            throw new IllegalArgumentException("There must be at least " + (getNumberOfBytes() * NUMBER_OF_ASCII_CHARACTERS_PER_BYTE) + " ASCII characters");
        }
        setData(data);
    }

    @Override
    public void setData(String data) {
        this.data = Converter.HexStringToByteArray(data);
    }

    @Override
    public void setData(byte[] data) { this.data = data; }

    @Override
    public byte[] getAsByteArray() {
        return this.data;
    }

    /**
     * Only the bytes are compared, so instances of different subclasses holding equal bytes are
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FixedLengthDataType) {
            FixedLengthDataType other = (FixedLengthDataType) obj;
            return Arrays.equals(this.data, other.data);
        }
        return false;
    }
}
