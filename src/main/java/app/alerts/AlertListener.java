/*
 * Callback that receives one alert as eleven values: six strings, two doubles, a boolean, a float
 * and a long.
 */
package app.alerts;

public interface AlertListener {
    void onAlert(String id, String from, String name, String kind, String time, String map,
            double lat, double lon, boolean approx, float acc, long fixAt);
}
