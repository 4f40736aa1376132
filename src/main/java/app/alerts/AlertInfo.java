/*
 * Immutable fields of one parsed #HARIS# alert SMS; valid is false when the text was not one.
 */
package app.alerts;

public final class AlertInfo {
    public final boolean valid;
    public final String incidentId;
    public final String kind;
    public final String time;
    public final String mapUrl;
    public final String followerName;

    public AlertInfo(boolean valid, String incidentId, String kind, String time, String mapUrl, String followerName) {
        this.valid = valid;
        this.incidentId = incidentId;
        this.kind = kind;
        this.time = time;
        this.mapUrl = mapUrl;
        this.followerName = followerName;
    }
}
