/*
 * Immutable outcome of reading a licence code: whether it is valid, the reason when it is not,
 * and the days it grants.
 */
package app.alerts;

public final class CodeCheck {
    public final boolean valid;
    public final String reason;
    public final int days;

    public CodeCheck(boolean valid, String reason, int days) {
        this.valid = valid;
        this.reason = reason;
        this.days = days;
    }
}
