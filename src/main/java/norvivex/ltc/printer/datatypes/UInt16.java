/*
 * Two-byte value whose constructors rely on FixedLengthDataType checking the input against
 * NUMBER_OF_BYTES. getAsInt turns the stored bytes into an int through Converter.
 */
package norvivex.ltc.printer.datatypes;

import norvivex.ltc.printer.utils.Converter;

public class UInt16 extends FixedLengthDataType implements IBaseDataType {
    public static final int NUMBER_OF_ASCII_CHARACTERS_PER_BYTE = 1;
    public static final int NUMBER_OF_BYTES = 2;
    /**
     * 2 bytes times 1 character per byte gives 2 characters.
     */
    public static final int NUMBER_OF_CHARACTERS_ASCII = NUMBER_OF_BYTES * NUMBER_OF_ASCII_CHARACTERS_PER_BYTE;

    public UInt16(byte[] data){
        super(data);
    }

    public UInt16(String data){
        super(data);
    }

    @Override
    public int getNumberOfBytes(){ return NUMBER_OF_BYTES; }

    public int getAsInt() {
        return Converter.convertByteArrayToInt(data);
    }
}
