/*
 * Contract for objects that serialize their own state to a byte array.
 */
package unnamed;

public interface ByteEncodable {
    public abstract byte[] toBytes();
};
