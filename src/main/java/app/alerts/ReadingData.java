/*
 * Mutable holder of four values, all false or zero until assigned.
 */
package app.alerts;

public final class ReadingData {
    public boolean enabled;
    public float threshold;
    public int count;
    public long timestamp;
}
