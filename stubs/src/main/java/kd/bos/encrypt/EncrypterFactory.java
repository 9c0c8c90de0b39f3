// Stand-in for the platform: the encrypter, a reversible encoding (a mark and Base64); null stays null.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class EncrypterFactory {

    private static final String MARK = "{enc}";

    private static final Encrypter ENCRYPTER = new Encrypter() {
        public String encode(String text) {
            if (text == null || isEncrypted(text)) {
                return text;
            }
            return MARK + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
        }

        public String decode(String text) {
            if (!isEncrypted(text)) {
                return text;
            }
            return new String(Base64.getDecoder().decode(text.substring(MARK.length())), StandardCharsets.UTF_8);
        }

        public boolean isEncrypted(String text) {
            return text != null && text.startsWith(MARK);
        }
    };

    public static Encrypter getEncrypter() {
        return ENCRYPTER;
    }
}
