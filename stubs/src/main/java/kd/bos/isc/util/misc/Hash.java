// Stand-in for the platform: a short hash of a text (16 hex digits of murmur3).
package kd.bos.isc.util.misc;

import java.nio.charset.StandardCharsets;

import com.google.common.hash.Hashing;

public class Hash {

    public static String mur16(String text) {
        return Hashing.murmur3_128().hashString(text == null ? "" : text, StandardCharsets.UTF_8).toString().substring(0, 16);
    }
}
