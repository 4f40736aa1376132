/*
 * Watches the accelerometer on the user phone and turns a detection into an alert. onCreate starts
 * the foreground notification and registers at game rate. onSensorChanged feeds the crash and
 * shake detectors and ignores readings while a countdown or an alert is active. detected() sets
 * the kind and countdown, posts tick every second and opens CountdownActivity. When the count
 * reaches zero, sendAlert sends stage 0, and track resends every two minutes with the next stage
 * until ACTION_STOP_TRACKING or destruction clears alertActive. ACTION_CANCEL ends a countdown.
 */
package com.solvalor.guardian;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;

import app.alerts.GuardHelper;
import app.alerts.Localizer;
import app.alerts.ReadingData;

/**
 * Foreground service of the "user" phone. It reads the accelerometer and detects a crash (a strong
 * hit followed by a sudden stop) or a call for help (three strong shakes within two seconds), then
 * counts down on CountdownActivity. When nobody cancels, it sends the alert by SMS and to the cloud
 * to every recipient and keeps sending the location until tracking is stopped.
 */
public class GuardService extends Service implements SensorEventListener {
    public static final String ACTION_CANCEL = "com.solvalor.guardian.action.CANCEL";
    public static final String ACTION_STOP_TRACKING = "com.solvalor.guardian.action.STOP_TRACKING";
    static final String CHANNEL = "guard_service";
    /**
     * 120000 ms, two minutes between location resends.
     */
    static final long TRACK_EVERY_MS = 120_000;
    static final float G = SensorManager.GRAVITY_EARTH;

    /**
     * Public static volatile flags, so a reader on any thread sees the latest write.
     */
    public static volatile boolean countingDown;
    public static volatile boolean alertActive;
    public static volatile boolean fallMode;
    public static volatile int countdownSeconds;
    public static volatile String lastSentSummary = "";
    public static volatile String lastMapLink = "";

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Crash state: enabled once a strong hit is seen, timestamp of the hit, count of calm readings since. */
    private final ReadingData hit = new ReadingData();
    /** Shake state: enabled when shakes are watched, count of peaks, timestamp of the first peak. */
    private final ReadingData shake = new ReadingData();
    /**
     * True from a shake peak until the magnitude falls below 1.5 g, so one physical shake that
     * spans many readings counts once.
     */
    private boolean peakOpen;
    private long calmSince;
    /**
     * Starts at half of Long.MIN_VALUE so the first now - lastSaved is at least 1000 without
     * overflowing; Long.MIN_VALUE itself would overflow the subtraction.
     */
    private long lastSaved = Long.MIN_VALUE / 2;
    private String kind = "";
    private long incidentAt;
    /**
     * 0 for the first send and incremented by each track run; together with incidentAt it forms
     * the incident id.
     */
    private int stage;

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // A tick still queued after a cancel or after onDestroy stops here.
            if (!countingDown) return;
            // Pre-decrement: with 30 seconds the alert goes out on the 30th tick, about 30 s after
            // detection, because the first tick is posted one second late.
            if (--countdownSeconds <= 0) {
                sendAlert();
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final Runnable track = new Runnable() {
        @Override public void run() {
            // Stops resending once alertActive is cleared.
            if (!alertActive) return;
            stage++;
            sendToAll();
            handler.postDelayed(this, TRACK_EVERY_MS);
        }
    };

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        Localizer.applyContextLanguage(this);
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, Localizer.translate("الحماية شغالة"), NotificationManager.IMPORTANCE_LOW));
        startForeground(1001, new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(Localizer.translate("الحماية شغالة")).setOngoing(true).build());
        SensorManager sm = getSystemService(SensorManager.class);
        Sensor acc = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer the service still runs but never detects anything.
        if (acc != null) sm.registerListener(this, acc, SensorManager.SENSOR_DELAY_GAME);
        GuardHelper.setRunning(this, true);
        GuardHelper.logEvent(this, Localizer.translate("الحماية اشتغلت"));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        // A cancel only counts during a countdown; once the alert is sent, tracking has to be
        // stopped separately.
        if (ACTION_CANCEL.equals(action) && countingDown) {
            countingDown = false;
            handler.removeCallbacks(tick);
            GuardHelper.logEvent(this, Localizer.translate("اتلغى الإنذار"));
        } else if (ACTION_STOP_TRACKING.equals(action)) {
            alertActive = false;
            handler.removeCallbacks(track);
            GuardHelper.logEvent(this, Localizer.translate("وقفت متابعة الموقع"));
        }
        return START_STICKY;
    }

    @Override public void onDestroy() {
        SensorManager sm = getSystemService(SensorManager.class);
        if (sm != null) sm.unregisterListener(this);
        // Drops any pending tick and track, so nothing is sent after the service is gone.
        handler.removeCallbacksAndMessages(null);
        countingDown = false;
        alertActive = false;
        GuardHelper.setRunning(this, false);
        super.onDestroy();
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /** Crash hit in m/s²: 8 g at sensitivity 0, 3 g at sensitivity 100. */
    static float hitThreshold(int sensitivity) {
        // Sensitivity is clamped to 0..100. For example, 50 gives G × (8 − 2.5) = 5.5 g ≈ 53.9
        // m/s², and 150 is treated as 100, giving 3 g.
        return G * (8f - 5f * Math.max(0, Math.min(100, sensitivity)) / 100f);
    }

    @Override public void onSensorChanged(SensorEvent e) {
        if (countingDown || alertActive) return;
        float x = e.values[0], y = e.values[1], z = e.values[2];
        float a = (float) Math.sqrt(x * x + y * y + z * z);
        // The sensor timestamp is in nanoseconds; dividing gives milliseconds.
        long now = e.timestamp / 1_000_000L;
        // Throttled by sensor time to one write a second, but the stored value is wall-clock time.
        if (now - lastSaved >= 1000) { lastSaved = now; GuardHelper.setLastMovement(this, System.currentTimeMillis()); }
        // Prefs are read on every reading, so settings changes apply without a restart.
        hit.threshold = hitThreshold(GuardHelper.prefs(this).getInt("sensitivity", 50));
        shake.enabled = GuardHelper.prefs(this).getBoolean("shake_enabled", true);
        // A new strong hit restarts the calm wait and returns, so the same reading is never
        // counted as a shake peak.
        if (a >= hit.threshold) {
            hit.enabled = true;
            hit.timestamp = now;
            hit.count = 0;
            return;
        }
        if (hit.enabled) {
            // After the hit the phone must lie still (about 1 g) for a second; movement more than
            // three seconds after the hit ends the watch.
            if (Math.abs(a - G) < 0.2f * G) {
                // The first calm reading records calmSince. For example, with a hit at 0 ms and
                // calm from 200 ms, the crash is detected at 1200 ms.
                if (hit.count++ == 0) calmSince = now;
                if (now - calmSince >= 1000) { hit.enabled = false; detected("crash"); return; }
            } else {
                hit.count = 0;
                // A non-calm reading restarts the calm count and ends the watch once more than 3 s
                // have passed since the hit.
                if (now - hit.timestamp > 3000) hit.enabled = false;
            }
        }
        if (!shake.enabled) return;
        // 2.5 g is always below the lowest hit threshold of 3 g, so shake peaks are readings
        // between 2.5 g and the hit threshold.
        if (a >= 2.5f * G) {
            if (peakOpen) return;
            peakOpen = true;
            // The window opens at the first peak. Peaks at 0, 900 and 1800 ms trigger; peaks at 0,
            // 900 and 2100 ms do not, because the third one opens a new window with a count of 1.
            if (shake.count == 0 || now - shake.timestamp > 2000) { shake.count = 0; shake.timestamp = now; }
            if (++shake.count >= 3) { shake.count = 0; detected("shake"); }
        } else if (a < 1.5f * G) {
            // Readings between 1.5 g and 2.5 g leave peakOpen as it is, which keeps borderline
            // readings from counting as new peaks.
            peakOpen = false;
        }
    }

    private void detected(String what) {
        kind = what;
        fallMode = "crash".equals(what);
        // At least 5 seconds; a stored 0 or negative value becomes 5.
        countdownSeconds = Math.max(5, GuardHelper.prefs(this).getInt("countdown_seconds", 30));
        countingDown = true;
        GuardHelper.logEvent(this, GuardHelper.alertKindLabel(what));
        handler.postDelayed(tick, 1000);
        // A service context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        startActivity(new Intent(this, CountdownActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private void sendAlert() {
        countingDown = false;
        alertActive = true;
        // Fixed for the whole incident; only stage changes the id between sends.
        incidentAt = System.currentTimeMillis();
        stage = 0;
        sendToAll();
        handler.postDelayed(track, TRACK_EVERY_MS);
    }

    private Location lastLocation() {
        LocationManager lm = getSystemService(LocationManager.class);
        Location best = null;
        if (lm == null) return null;
        // Takes the newer of the GPS and network last-known fixes, or null when neither has one. A
        // missing permission throws SecurityException and a missing provider throws
        // IllegalArgumentException; both are skipped.
        for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (SecurityException | IllegalArgumentException ignored) {}
        }
        return best;
    }

    private void sendToAll() {
        final String id = GuardHelper.makeIncidentId(incidentAt, stage);
        final Location loc = lastLocation();
        final String msg = GuardHelper.buildLocationMessage(loc, GuardHelper.alertKindLabel(kind), id, kind, GuardHelper.getMyName(this));
        // An empty link when there is no fix. lastMapLink below is only overwritten by a non-empty
        // link, so the previous one is kept.
        final String map = loc == null ? "" : GuardHelper.buildMapsLink(loc.getLatitude(), loc.getLongitude());
        final ArrayList<String> to = GuardHelper.getAllRecipients(this);
        int sent = 0;
        // sent counts only the recipients for which sendSms returned true, giving a summary such
        // as 2/3.
        for (String phone : to) if (GuardHelper.sendSms(this, phone, msg)) sent++;
        if (!map.isEmpty()) lastMapLink = map;
        lastSentSummary = Localizer.translate("اتبعت الإنذار لـ ") + sent + "/" + to.size();
        GuardHelper.logEvent(this, lastSentSummary);
        final String time = GuardHelper.currentTimestamp();
        // kind is copied because the field can change if a later detection happens while the
        // thread runs.
        final String k = kind;
        // With auto_upload off, only SMS is sent.
        if (!GuardHelper.prefs(this).getBoolean("auto_upload", true)) return;
        // The uploads run on a separate thread, one per recipient, because sendToAll runs on the
        // main handler. Without a fix they send zeros and an empty link.
        new Thread(() -> {
            for (String phone : to) {
                GuardHelper.uploadAlert(this, id, k, time, map, loc == null ? 0 : loc.getLatitude(), loc == null ? 0 : loc.getLongitude(),
                        false, loc == null ? 0f : loc.getAccuracy(), loc == null ? 0L : loc.getTime(), phone);
            }
        }).start();
    }
}
