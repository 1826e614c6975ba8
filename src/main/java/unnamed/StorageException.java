package unnamed;

/** Unchecked storage failure carrying the storage error code (-2 full, -1 other). */
public final class StorageException extends RuntimeException {
    public final int errorCode;

    public StorageException(int errorCode) {
        super("storage error " + errorCode);
        this.errorCode = errorCode;
    }
}
