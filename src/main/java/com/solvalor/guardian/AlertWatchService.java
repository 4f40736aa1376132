/*
 * Keeps the receiver phone listening for alerts. onCreate turns the service into a foreground
 * service with a low-importance ongoing notification, sets the static running flag and the running
 * pref, and registers a default-network callback. onStartCommand creates one single-thread
 * scheduler with two AlertWatchTask jobs of kinds 0 and 1, run at fixed delays of POLL_SECONDS and
 * STATUS_SECONDS. Cloud results pass through handleCloudAlert, which de-duplicates by incident id,
 * and the status text flows back to notification 1002 through handleStatus. onDestroy reverses all
 * of this and marks the cloud listener as not live.
 */
package com.solvalor.guardian;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.alerts.AlertForwarder;
import app.alerts.AlertWatchTask;
import app.alerts.GuardHelper;
import app.alerts.Localizer;
import app.alerts.NetworkAvailableCallback;
import app.alerts.SettingsButtonTask;

/**
 * Foreground service of the "receiver" phone. It polls the cloud for alerts sent to this phone
 * (every 15 seconds and whenever the network comes back), shows each new one on
 * IncomingAlertActivity once, deletes it from the cloud, and checks for a new activation code.
 */
public class AlertWatchService extends Service {
    /**
     * The same id must be used when creating the channel and when building the notification, or
     * the notification has no channel.
     */
    static final String CHANNEL = "guard_watch";
    /**
     * Fixed delay: the gap is counted from the end of one run, so a slow poll pushes the next one
     * back instead of overlapping it.
     */
    static final long POLL_SECONDS = 15;
    static final long STATUS_SECONDS = 60;

    /**
     * Static and volatile so any thread sees it. It is set in onCreate and cleared first in
     * onDestroy, which makes a late handleStatus do nothing.
     */
    public static volatile boolean running;

    /**
     * Main-looper handler used to move work from the scheduler thread onto the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ScheduledExecutorService scheduler;
    /**
     * Kept so onDestroy can unregister the same instance that was registered.
     */
    private NetworkAvailableCallback networkCallback;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        Localizer.applyContextLanguage(this);
        // The channel must exist before startForeground posts on it.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, Localizer.translate("متابعة التنبيهات"), NotificationManager.IMPORTANCE_LOW));
        // Id 1002 is reused by handleStatus, so a status update replaces this notification instead
        // of adding a second one.
        startForeground(1002, buildNotification(Localizer.translate("متابعة التنبيهات شغالة")));
        running = true;
        GuardHelper.setRunning(this, true);
        GuardHelper.logEvent(this, Localizer.translate("متابعة التنبيهات اشتغلت"));
        networkCallback = new NetworkAvailableCallback(this);
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        // With no ConnectivityManager nothing is registered and only the timed polls run.
        if (cm != null) cm.registerDefaultNetworkCallback(networkCallback);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand can run many times, once per start request or sticky restart. The null
        // check schedules the two jobs only once, and an initial delay of 0 runs both at once.
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduler.scheduleWithFixedDelay(new AlertWatchTask(this, 0), 0, POLL_SECONDS, TimeUnit.SECONDS);
            scheduler.scheduleWithFixedDelay(new AlertWatchTask(this, 1), 0, STATUS_SECONDS, TimeUnit.SECONDS);
        }
        // The intent is never read here, so the null intent of a sticky restart is harmless.
        return START_STICKY;
    }

    @Override public void onDestroy() {
        running = false;
        // shutdownNow interrupts a running poll and drops the pending runs.
        if (scheduler != null) scheduler.shutdownNow();
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        // Unregistering a callback that was never registered throws, as it does when cm was null
        // in onCreate, so that case is swallowed.
        try { if (cm != null) cm.unregisterNetworkCallback(networkCallback); } catch (Exception ignored) {}
        GuardHelper.setRunning(this, false);
        // Cleared so cloudState reports "not connected" once the service is gone.
        GuardHelper.prefs(this).edit().putBoolean("listener_live", false).apply();
        super.onDestroy();
    }

    private Notification buildNotification(String text) {
        return new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(Localizer.translate("متابعة التنبيهات")).setContentText(text).setOngoing(true).build();
    }

    /** One poll of the alerts addressed to this phone. */
    public static void pollCounterparty(AlertWatchService service) {
        // Runs on the scheduler thread; pollAlerts is given an AlertForwarder of kind 0 bound to
        // this service.
        GuardHelper.pollAlerts(service, new AlertForwarder(service, 0));
    }

    /** Checks for an activation code and puts the cloud state on the notification. */
    public static void pollCounterpartyStatus(AlertWatchService service) {
        GuardHelper.checkActivationCode(service);
        // The waiting count comes from the stored poll_count, not from this call.
        String text = cloudState(service, GuardHelper.prefs(service).getInt("poll_count", 0));
        // Posted to the main handler because SettingsButtonTask touches UI and this runs on the
        // scheduler thread.
        service.handler.post(new SettingsButtonTask(service, text, 2));
    }

    /** The cloud listener's state as the screens and the notification show it. */
    public static String cloudState(Context c, int waiting) {
        // A stored error overrides everything else. With cloud_err "timeout" the result is the
        // translated error prefix plus "timeout". With no error, listener_live true and waiting 3,
        // it is the connected prefix plus "3".
        String err = GuardHelper.prefs(c).getString("cloud_err", "");
        if (!err.isEmpty()) return Localizer.translate("مشكلة في السحابة: ") + err;
        return GuardHelper.prefs(c).getBoolean("listener_live", false)
                ? Localizer.translate("متصل بالسحابة - تنبيهات مستنية: ") + waiting
                : Localizer.translate("مش متصل بالسحابة");
    }

    public static void handleStatus(AlertWatchService service, String text) {
        // After onDestroy this stops a late status from reposting the notification of a stopped
        // service.
        if (!running) return;
        NotificationManager nm = service.getSystemService(NotificationManager.class);
        if (nm != null) nm.notify(1002, service.buildNotification(text));
    }

    /** An alert found after the network came back. */
    public void onAlert(String id, String from, String name, String kind, String time, String map,
            double lat, double lon, boolean approx, float acc, long fixAt) {
        handleCloudAlert(this, id, from, name, kind, time, map, lat, lon, approx, acc, fixAt);
    }

    /**
     * Handles one alert from the cloud: an incident already seen is only deleted; a new one is
     * saved, shown and then deleted.
     */
    public static synchronized void handleCloudAlert(AlertWatchService service, String id, String from, String name, String kind,
            String time, String map, double lat, double lon, boolean approx, float acc, long fixAt) {
        // This phone's number is the address passed to deleteAlert.
        String me = GuardHelper.getMyPhone(service);
        // Static synchronized, so two threads handling the same id cannot both pass this check and
        // show the alert twice.
        if (!GuardHelper.getSeenIncidents(service).contains(id)) {
            GuardHelper.rememberIncident(service, id);
            GuardHelper.saveIncomingAlert(service, from, time, map, kind, id, name, lat, lon, approx, acc, fixAt);
            GuardHelper.logEvent(service, Localizer.translate("تنبيه حادثة من ") + from + " - " + GuardHelper.alertKindLabel(kind));
            // Posted because showing the alert is UI work and this method can run off the main
            // thread.
            service.handler.post(() -> GuardHelper.showIncomingAlert(service));
        }
        // Runs in both branches, so an incident already seen is still removed from the cloud when
        // it is delivered again.
        GuardHelper.deleteAlert(service, id, me);
    }
}
