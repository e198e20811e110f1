package norvivex.ltc.printer.utils;

public class PhoneData {

    // identificador de tarjeta: 16 caracteres hex (guid del usuario rellenado con ceros)
    public static String ANDROID_ID_AS_HEX_STRING;
    public static String BLUETOOTH_MAC_ADDRESS;

    // los 8 bytes del identificador rellenados por la izquierda con ceros hasta un bloque de 16 bytes
    public static byte[] getExtendedAndroidIdAsBytes() {
        return Converter.ConcatArrays(new byte[8], Converter.HexStringToByteArray(ANDROID_ID_AS_HEX_STRING));
    }
}
