// Stand-in for the platform: encodes secrets reversibly; encoded text carries a mark.
package kd.bos.encrypt;

public interface Encrypter {

    String encode(String text);

    String decode(String text);

    boolean isEncrypted(String text);
}
