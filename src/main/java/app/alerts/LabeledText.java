/*
 * Title and subtitle pair, trimmed and never null, joined into one line for display.
 */
package app.alerts;

public final class LabeledText {
    public final String title;
    public final String subtitle;

    public LabeledText(String title, String subtitle) {
        this.title = title == null ? "" : title.trim();
        this.subtitle = subtitle == null ? "" : subtitle.trim();
    }

    public final String displayText() {
        // An empty title yields just the subtitle. A title of "Home" with an empty subtitle yields
        // "Home - ".
        if (title.isEmpty()) return subtitle;
        return title + " - " + subtitle;
    }
}
