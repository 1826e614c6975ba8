/*
 * Locates application resources by normalized absolute path in an in-memory index and opens them
 * either directly from the JAR or as a byte range inside one packed file. An instance is an
 * InputStream that skips to an offset in another stream and then exposes only a fixed number of
 * bytes. loadImage and openResource share the same path normalization and index search, but
 * loadImage rethrows every failure unchecked while openResource returns null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceLoader extends InputStream {
    /** Index: per packed entry (offset, length) chars, then entries NUL path kind NUL; kind 1 = plain resource. */
    private static final String INDEX = "\0/att.png\1\0/keys.png\1\0/paperclip.png\1\0/star.png\1\0/read.png\1"
            + "\0/unread.png\1\0/read_attachment.png\1\0/unread_attachment.png\1\0/login.png\1\0/update.png\1"
            + "\0/call.png\1\0/gm_sm.png\1\0/text.txt\1\0";
    private static final String PACK = "/res.pack";

    private InputStream stream;
    /**
     * Window size and bytes read so far; read and available both depend on the pair.
     */
    private int length;
    private int position;

    @Override
    public int available() {
        // Counts only the bytes left in the window, not in the underlying stream.
        return this.length - this.position;
    }

    @Override
    public int read() throws IOException {
        int current = this.position;
        if(current < this.length) {
            this.position = current + 1;
            // position advances even if the underlying stream returns -1 early.
            return this.stream.read();
        }
        return -1;
    }

    public ResourceLoader(InputStream source, int offset, int length) throws IOException {
        this.length = length;
        this.stream = source;

        // Skip to the start of the entry
        while(offset > 0) {
            // skip may move fewer bytes than asked, so the loop repeats until the whole offset is
            // consumed.
            offset = (int)((long)offset - source.skip((long)offset));
        }
    }

    @Override
    public void close() throws IOException {
        // Closes the shared underlying stream, not just this window.
        this.stream.close();
    }

    public static Image loadImage(String path) {
        try {
            if(path.length() != 0) {
                // Relative paths are made absolute at the root, unlike openResource, which
                // resolves them against the owner's package.
                if(path.charAt(0) != '/') {
                    path = "/".concat(path);
                }

                path = path.replace('\\', '/');

                int index;
                // Removes "/./" segments, e.g. "/a/./b.png" becomes "/a/b.png".
                while((index = path.indexOf("/./")) != -1) {
                    path = path.substring(0, index).concat(path.substring(index + 2));
                }

                // Each "/../" drops the segment before it, so "/img/../att.png" becomes
                // "/att.png"; one that reaches the root fails with IOException.
                while((index = path.indexOf("/../")) != -1) {
                    if(index == 0) {
                        throw new IOException();
                    }

                    String head = path.substring(0, index);
                    path = head.substring(0, head.lastIndexOf('/')).concat(path.substring(index + 3));
                }
            }

            int pathLength = path.length();
            int pos = 0;

            while(true) {
                // The search starts at index 1, so a preceding char always exists to test for NUL.
                pos = INDEX.indexOf(path, pos + 1);
                if(pos == -1) {
                    throw new IOException();
                }

                // A hit counts only when a NUL precedes it and a NUL follows its kind char, so
                // "/read" does not match inside "/read.png".
                if(INDEX.charAt(pos - 1) == 0) {
                    pos += pathLength;
                    if(INDEX.charAt(pos + 1) == 0) {
                        char kind = INDEX.charAt(pos);
                        // Kind 1 is a plain JAR resource loaded by path.
                        if(kind == 1) {
                            return Image.createImage(path);
                        }

                        // Other kinds select a pair of chars holding the offset and length of the
                        // image bytes in PACK, e.g. kind 3 reads chars 2 and 3.
                        int slot = kind - 2 << 1;
                        DataInputStream input = new DataInputStream(path.getClass().getResourceAsStream(PACK));
                        input.skipBytes(INDEX.charAt(slot));
                        char size = INDEX.charAt(slot + 1);
                        byte[] data = new byte[size];
                        input.readFully(data);
                        input.close();

                        return Image.createImage(data, 0, size);
                    }
                }
            }
        } catch(Throwable thrown) {
            // Any failure, including an entry not found, leaves as the original throwable without
            // being declared.
            throw sneakyThrow(thrown);
        }
    }

    public static InputStream openResource(Class owner, String path) {
        if(path.length() != 0) {
            if(path.charAt(0) != '/') {
                String className = owner.getName();
                int lastDot = className.lastIndexOf('.');
                // Relative paths resolve against the owner's package: owner a.b.C and "x.png" give
                // "/a/b/x.png"; in the default package lastDot is -1, giving "/x.png".
                path = "/".concat(className.substring(0, lastDot + 1).replace('.', '/')).concat(path);
            }

            path = path.replace('\\', '/');

            int index;
            while((index = path.indexOf("/./")) != -1) {
                path = path.substring(0, index).concat(path.substring(index + 2));
            }

            while((index = path.indexOf("/../")) != -1) {
                if(index == 0) {
                    // A "/../" that climbs past the root yields null instead of throwing.
                    return null;
                }

                String head = path.substring(0, index);
                path = head.substring(0, head.lastIndexOf('/')).concat(path.substring(index + 3));
            }
        }

        int pathLength = path.length();
        int pos = 0;

        while((pos = INDEX.indexOf(path, pos + 1)) != -1) {
            if(INDEX.charAt(pos - 1) == 0) {
                pos += pathLength;
                if(INDEX.charAt(pos + 1) == 0) {
                    char kind = INDEX.charAt(pos);
                    if(kind != 1) {
                        int slot = kind - 2 << 1;
                        InputStream archive = owner.getResourceAsStream(PACK);

                        try {
                            // The returned stream starts at the entry's offset and ends after its
                            // length.
                            return new ResourceLoader(archive, INDEX.charAt(slot), INDEX.charAt(slot + 1));
                        } catch(IOException e) {
                            // A failed skip abandons the search, so the method returns null.
                            break;
                        }
                    }

                    return owner.getResourceAsStream(path);
                }
            }
        }

        // No exact entry match yields null.
        return null;
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so a checked exception passes through without a throws
        // clause; the method never returns normally, letting callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
