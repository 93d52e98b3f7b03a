package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the platform's stored-secret encoding: a plain, reversible marker encoding
 * (a prefix and Base64). Text without the prefix is taken as plain.
 */
public class Encrypters {

    private static final String MARK = "{enc}";

    private Encrypters() {
    }

    public static String encode(String text) {
        return MARK + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static boolean isEncrypted(String text) {
        return text != null && text.startsWith(MARK);
    }

    public static String decode(String text) {
        if (!isEncrypted(text)) {
            return text;
        }
        return new String(Base64.getDecoder().decode(text.substring(MARK.length())), StandardCharsets.UTF_8);
    }
}
