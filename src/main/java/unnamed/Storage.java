/*
 * Key-addressed byte storage: whole reads and writes, appends, length queries, prefix listing,
 * deletion and flushing.
 */
package unnamed;

public interface Storage {
    void flush();

    boolean delete(String key);

    int getLength(String key);

    void deleteAll(String key);

    int appendBytes(byte[] data, String key);

    int writeBytesTo(byte[] data, String key);

    byte[] readBytes(String key);

    byte[] readAll(String key);

    boolean write(String key, byte[] data);

    String[] listKeys(String prefix);
}
