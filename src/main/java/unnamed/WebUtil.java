package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Storage and URL encoding utilities.
 */
public final class WebUtil {

	/**
	 * Registered platform instances.
	 */
	private static final Vector platforms = new Vector();

	/**
	 * Hexadecimal digits used for percent-encoding.
	 */
	private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
     
    /**
     * Flushes the record storage.
     */
    public static void flush() {
        getStorage().flush();
    }

    /**
     * Registers the given platform instance.
     * 
     * @param listener instance to register
     */
    public static void register(Config listener) {
        platforms.addElement(listener);
    }

    /**
     * Deletes the file with the given name.
     * 
     * @param name name of the file to delete 
     * @return whether a file with the given name existed
     */
    public static boolean delete(String name) {
        return getStorage().delete(name);
    }

    /** Deletes a stored file (a legacy store, or the saved upgrade notice). */
    public static boolean deleteStore(String name) {
        return delete(name);
    }

    /**
     * Reads a file as an array of bytes.
     * 
     * @param name name of the file to open 
     * @return byte array of the file
     */
    public static byte[] readAll(String name) {
        return getStorage().readAll(name);
    }

    /**
     * Opens a file encapsulated in a data input.
     * 
     * @param name name of the file to open 
     * @return data input with file contents, or null if there are none
     */
    public static DataInput openInput(String name) {
        byte[] bytes = getStorage().readAll(name);
        if (bytes != null) {
            return new DataInputStream(new ByteArrayInputStream(bytes));
        } else {
            return null;
        }
    }

    public static DataInput openStream(String name) {
        return openInput(name);
    }

    /**
     * Skips a certain number of bytes from a data input.
     * 
     * @param input data input to skip from
     * @param count number of bytes to skip 
     * @throws IOException thrown on failure in reading the given data input
     */
    public static void skipBytes(DataInput input, int count) throws IOException {
        // Negative counts are rejected and zero reads nothing. The buffer holds at most 2048 bytes
        // and is reused, so large skips are read in chunks.
        if (count < 0) {
            throw new IndexOutOfBoundsException();
        }
        byte[] buffer = new byte[Math.min(2048, count)];
        while (count > 0) {
            int toSkip = Math.min(count, buffer.length);
            count -= toSkip;
            input.readFully(buffer, 0, toSkip);
        }
    }
    
    /**
     * Returns the storage of the current platform.
     * 
     * @return current storage
     */
    private static Storage getStorage() {
        return Config.getInstance().getStorage();
    }
    
    /**
     * Encodes a string for use in a URL using UTF-8.
     * 
     * @param data string to encode 
     * @return encoded string for use in a URL
     */
    public static String urlEncode(String data) {
        // Two passes: the first only measures the UTF-8 length, and the second fills an array of
        // exactly that size.
        byte[] temp = new byte[utf8Encode(data, null, 0)];
        utf8Encode(data, temp, 0);
        int count = temp.length;
        StringBuffer sb = new StringBuffer(count);

        for (int i = 0; i < count; i++) {
            // Bytes are signed, so non-ASCII ones are negative here. The masks in the escape below
            // still give the right digits, e.g. 0xC3 becomes "%C3".
            int b = temp[i];
            // Letters, digits and - _ . ! ~ * ' ( ) pass through, where 40 and 41 are the
            // parentheses. A space becomes "+", so "a b" gives "a+b", and "é" gives "%C3%A9".
            if ('A' <= b && b <= 'Z'
                    || 'a' <= b && b <= 'z'
                    || '0' <= b && b <= '9'
                    || b=='-' || b=='_' || b=='.' || b=='!' || b=='~' || b=='*' || b=='\'' || b==40 || b==41) {
                sb.append((char) b);
            } else if (b == ' ') {
                sb.append('+');
            } else {
                sb.append('%');
                sb.append(HEX_DIGITS[(b >> 4) & 0x0F]);
                sb.append(HEX_DIGITS[b & 0x0F]);
            }
        }

        return sb.toString();
    }

    /**
     * Encodes a string as UTF-8, or only measures it when the buffer is null.
     * 
     * @param s string to encode
     * @param buffer target buffer, or null
     * @param start index in the buffer to start at
     * @return index after the last encoded byte
     */
    private static int utf8Encode(String s, byte[] buffer, int start) {
        int count = s.length();
        int at = start;

        for (int i = 0; i < count; i++) {
            int c = s.charAt(i);

            // If highly likely a surrogate pair, combine it.
            if (0xD800 <= c && c <= 0xDFFF && i + 1 < count) {
                int d = s.charAt(i + 1);
                if (((d & 0xFC00) ^ (c & 0xFC00)) == 0x400) {
                    ++i;
                    // Swaps so d holds the high surrogate. For example, D83D DE00 gives 0x10000 +
                    // (0x3D << 10) + 0x200 = 0x1F600, written as F0 9F 98 80.
                    if ((d & 0xFC00) != 0xD800) {
                        int t = c;
                        c = d;
                        d = t;
                    }
                    c = 0x10000 + ((d & 0x3FF) << 10) + (c & 0x3FF);
                }
            }

            // With a null buffer only the count advances, which the measuring pass relies on.
            if (c <= 0x7F) {
                if (buffer != null) {
                    buffer[at] = (byte) c;
                }
                ++at;
            } else if (c <= 0x7FF) {
                if (buffer != null) {
                    buffer[at+0] = (byte) (0xC0 | (0x1F & (c >> 6)));
                    buffer[at+1] = (byte) (0x80 | (0x3F & (c >> 0)));
                }
                at += 2;
            } else if (c <= 0xFFFF) {
                if (buffer != null) {
                    buffer[at+0] = (byte) (0xE0 | (0x0F & (c >> 12)));
                    buffer[at+1] = (byte) (0x80 | (0x3F & (c >> 6)));
                    buffer[at+2] = (byte) (0x80 | (0x3F & (c >> 0)));
                }
                at += 3;
            } else {
                if (buffer != null) {
                    buffer[at+0] = (byte) (0xF0 | (0x07 & (c >> 18)));
                    buffer[at+1] = (byte) (0x80 | (0x3F & (c >> 12)));
                    buffer[at+2] = (byte) (0x80 | (0x3F & (c >> 6)));
                    buffer[at+3] = (byte) (0x80 | (0x3F & (c >> 0)));
                }
                at += 4;
            }
        }

        return at;
    }
}
