package unnamed;

import java.util.Hashtable;

/**
 * Failure log.
 *
 */
public final class ErrorLog { 

    static {
        System.currentTimeMillis();
        new Hashtable();
    }
    
    private static final Object lock = new Object();
    private static String lastError = null;

    /**
     * Add an exception to the error log, which is kept to 300 characters.
     * 
     * @param context String identifying some detail regarding the failure
     * @param e the exception
     */
    public static void logError(String context, Exception e) {
        String error = context + ": " + e.toString();
        if (error != null) {
            synchronized (lock) {
                if (lastError != null) {
                    lastError += "\n" + error;
                } else {
                    lastError = error;
                }
                if (lastError.length() > 300) {
                    lastError = lastError.substring(0, 300);
                }
            }
        }
    }
}
