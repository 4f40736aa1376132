/*
 * Immutable pair of a success flag and a message.
 */
package app.alerts;

public final class StatusResult {
    public final boolean ok;
    public final String message;

    public StatusResult(boolean ok, String message) {
        this.ok = ok;
        this.message = message;
    }
}
