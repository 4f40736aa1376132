/*
 * Immutable contact entry whose name, phone and note are never null.
 */
package app.alerts;

public final class PhoneRecord {
    public final String key;
    public final String name;
    public final String phone;
    public final String note;
    public final boolean active;

    public PhoneRecord(String key, String name, String phone, String note, boolean active) {
        this.key = key;
        // A null name, phone or note becomes an empty string, but key is stored as given and may
        // stay null.
        this.name = name == null ? "" : name;
        this.phone = phone == null ? "" : phone;
        this.note = note == null ? "" : note;
        this.active = active;
    }

    /**
     * Returns a new record with all text fields empty and active false.
     */
    public static PhoneRecord empty() {
        return new PhoneRecord("", "", "", "", false);
    }
}
