package unnamed;

public interface Storage {
    void flush();

    boolean exists(String key);

    int getLength(String key);

    void remove(String key);

    int appendBytes(byte[] data, String key);

    int writeBytesTo(byte[] data, String key);

    byte[] readBytes(String key);

    byte[] readAll(String key);

    boolean write(String key, byte[] data);

    String[] listKeys(String prefix);
}
