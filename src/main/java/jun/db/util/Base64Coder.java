/*
 * Decodes Base64 characters to bytes with the JDK's basic decoder.
 */
package jun.db.util;

import java.util.Base64;

public class Base64Coder {
    public static byte[] decode(char[] in) {
        return Base64.getDecoder().decode(new String(in));
    }
}
