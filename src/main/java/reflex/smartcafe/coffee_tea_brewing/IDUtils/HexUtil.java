package reflex.smartcafe.coffee_tea_brewing.IDUtils;

public class HexUtil {

    /**
     * "CA10" gives {0xCA, 0x10}. Two hex digits make one byte; case does not matter.
     */
    public static byte[] hexStringToBytes(String hexString) {
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
