package app.util.bytes;

/**
 * Byte conversion helpers.
 */
public final class ByteConverter {

    /**
     * Converts an int into a four byte array, least significant byte first.
     *
     * @param value value to be converted as a byte array
     */
    public static byte[] toBytes(int value) {
        byte[] result = new byte[4];
        for (int i = 0; i < 4; i++) {
            // For 0x01020304 this yields {0x04, 0x03, 0x02, 0x01}, lowest byte first.
            result[i] = (byte) ((value >> ((i * 8)) & 0xff));
        }
        return result;
    }

}
