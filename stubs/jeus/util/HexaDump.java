package jeus.util;

/** Stand-in for the utility library's hex dump. */
public class HexaDump {
    public static String dump(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(i % 16 == 0 ? String.format("%n%08x:", i) : "").append(String.format(" %02x", data[offset + i]));
        }
        return sb.toString();
    }
}
