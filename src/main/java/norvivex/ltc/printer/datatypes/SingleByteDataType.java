/*
 * Holds a single byte that can be set from a string, from the first element of a byte array, or
 * directly. The string and array setters both reduce their input to one byte. getAsByteArray wraps
 * that byte in a new one-element array.
 */
package norvivex.ltc.printer.datatypes;

import norvivex.ltc.printer.utils.Converter;

/**
 * Example : 0x0A or 0xA0
 */
public abstract class SingleByteDataType implements ISingleByteDataType {
    public static final int NUMBER_OF_ASCII_CHARACTERS_PER_BYTE = 1;

    protected byte data;

    public SingleByteDataType(String data){ setData(data); }

    @Override
    public void setData(String data) {
        // At least one character is required; only the first byte of the converted array is kept,
        // so the rest of a longer string is lost.
        if(data.length() < NUMBER_OF_BYTES) {
            throw new IllegalArgumentException("The string must contain at least " + NUMBER_OF_BYTES + " characters.");
        } else {
            this.data = Converter.HexStringToByteArray(data)[INDEX_IN_BYTE_ARRAY];
        }
    }

    @Override
    public void setData(byte[] data){
        if(data == null){
            throw new IllegalArgumentException("The byte[] cannot be null");
        } else {
            // Only element 0 is read, so an empty array raises ArrayIndexOutOfBoundsException.
            setData(data[INDEX_IN_BYTE_ARRAY]);
        }
    }

    @Override
    public void setData(byte data){
        this.data = data;
    }

    @Override
    public byte getAsByte(){
        return this.data;
    }

    @Override public byte[] getAsByteArray() {
        return new byte[] { getAsByte() };
    }

    @Override
    public int getNumberOfBytes(){ return NUMBER_OF_BYTES; }

    /**
     * Compares only the byte value, across subclasses.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SingleByteDataType) {
            SingleByteDataType other = (SingleByteDataType) obj;
            return this.data == other.data;
        }
        return false;
    }
}
