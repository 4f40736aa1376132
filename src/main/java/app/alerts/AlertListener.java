/*
 * Callback that receives one alert as eleven values: six strings, two doubles, a boolean, a float
 * and a long.
 */
package app.alerts;

public interface AlertListener {
    void onAlert(String status, String name, String id, String shortMsg, String longMsg, String value,
            double start, double end, boolean available, float azm, long score);
}
