/*
 * Immutable pairing record (kind, code, name and phone) whose code, name and phone are never null.
 */
package app.alerts;

public final class PhoneRecord {
    public final String kind;
    public final String code;
    public final String name;
    public final String phone;
    public final boolean active;

    public PhoneRecord(String kind, String code, String name, String phone, boolean active) {
        this.kind = kind;
        // A null code, name or phone becomes an empty string, but kind is stored as given and may
        // stay null.
        this.code = code == null ? "" : code;
        this.name = name == null ? "" : name;
        this.phone = phone == null ? "" : phone;
        this.active = active;
    }

    /**
     * Returns a new record with all text fields empty and active false.
     */
    public static PhoneRecord empty() {
        return new PhoneRecord("", "", "", "", false);
    }
}
