package unnamed;

import java.util.Vector;

/**
 * A contact (id, display name, e-mail address, its entries) or one typed entry of a contact (kind, value, label).
 * The contact-details names (sourceId, kind, address, adId, parts) are set with the contact-list names
 * (id, type, key, title, detail).
 */
public final class WordBreaker {
    public String id;
    public String type;
    public String key;
    public String label;
    public String title;
    public Vector detail;
    public int count = 1;

    public String name;
    public String email;
    public Vector addresses;

    public String adId;
    public String sourceId;
    public String kind;
    public String address;
    public int byteCount;
    public byte[] iconData;
    public Vector parts;

    public WordBreaker() {
        this("", "", "", new Vector());
    }

    /** A contact row: contact id ("" for an address typed in), display name, e-mail address, entries. */
    public WordBreaker(String id, String type, String key, Vector detail) {
        this.id = sourceId = id;
        this.type = kind = name = type;
        this.key = address = email = key;
        this.title = adId = key;
        this.label = type == null ? "" : type.toLowerCase();
        this.detail = parts = addresses = detail;
    }

    /** A typed entry of a contact: kind code, value, label key (_p, _w, _o or custom text). */
    public WordBreaker(String kind, String value, String labelKey) {
        this("", kind, labelKey, null);
        this.title = adId = value;
        this.address = email = value;
        this.label = value == null ? "" : value.toLowerCase();
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** A contact known to the server (it has a contact id). */
    public boolean isSystem() {
        return !isBlank(id);
    }

    public boolean isForm() {
        return !isBlank(sourceId);
    }

    /** Identity of the contact: its id, or its address for one typed in. */
    public String getId() {
        return isBlank(id) ? key : id;
    }

    public void addPart(WordBreaker part) {
        if (parts == null) {
            detail = parts = addresses = new Vector();
        }
        parts.addElement(part);
    }

    public void collectParts(String kind, Vector out) {
        for (int i = 0; parts != null && i < parts.size(); i++) {
            WordBreaker part = (WordBreaker) parts.elementAt(i);
            if (kind.equals(part.kind)) {
                out.addElement(part);
            }
        }
    }

    public boolean hasPart(String kind) {
        Vector found = new Vector();
        collectParts(kind, found);
        return !found.isEmpty();
    }

    private String firstValue(String kind) {
        Vector found = new Vector();
        collectParts(kind, found);
        return found.isEmpty() ? "" : ((WordBreaker) found.elementAt(0)).adId;
    }

    /** Header lines of the details: the display name, the job title (kind t), the company (kind d). */
    public String getSubject() {
        return address;
    }

    public String getAddress() {
        return firstValue("t");
    }

    public String getBody() {
        return firstValue("d");
    }
}
