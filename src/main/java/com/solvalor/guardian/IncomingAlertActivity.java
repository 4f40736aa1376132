/*
 * Shows a full-screen incoming alert whose kind, time, sender, link and position are all read from
 * shared preferences, and sounds a siren on the alarm stream. onCreate fills the views, raises the
 * alarm volume, starts a looping bundled sound (or falls back to the system alarm or ringtone),
 * vibrates, and posts a timeout task for SIREN_MAX_MS later. A second task is posted five seconds
 * in by startTracking. The close button, the back key and onDestroy each stop the siren; close and
 * back also cancel notification 2001. The map, call and WhatsApp buttons act on the saved link,
 * coordinates and sender number.
 */
package com.solvalor.guardian;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.location.Address;
import android.location.Geocoder;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.alerts.ActivityWindowHelper;
import app.alerts.AlertPlayer;
import app.alerts.GuardHelper;
import app.alerts.IncomingAlertTask;
import app.alerts.LabeledText;
import app.alerts.Localizer;
import app.alerts.RingtoneLooper;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Full-screen alert for an incoming alert. It shows the kind, the time, the sender
 * and the location, offers map, call and WhatsApp buttons, and plays a siren that is
 * stopped after 90 seconds.
 */
public class IncomingAlertActivity extends Activity {

    private TextView kindView, timeView, senderView;
    private Button btnMap;
    /** The address that the last geocoder lookup found, "" when none. */
    private String place = "";
    /** The coordinates that place was found for, "" until an address is found. */
    private String placeFor = "";
    /**
     * Holds the audio manager, vibrator, media player or ringtone, and the alarm volume read
     * before it was raised.
     */
    public final AlertPlayer siren;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted SIREN_MAX_MS after onCreate starts the siren; removed on close and in onDestroy so it
     * cannot fire after the screen is gone.
     */
    private final Runnable sirenTimeout = new IncomingAlertTask(this, 0);
    private static final long SIREN_MAX_MS = 90_000;

    public IncomingAlertActivity() {
        siren = new AlertPlayer();
        siren.savedVolume = -1; // no alarm volume saved yet
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        Localizer.setLanguage(GuardHelper.getLanguageCode(this));
        setContentView(R.layout.activity_incoming);
        Localizer.translateView(findViewById(android.R.id.content));
        setTitle(Localizer.translate(String.valueOf(getTitle())));
        if (Build.VERSION.SDK_INT >= 27) {
            ActivityWindowHelper.showWhenLockedIncoming(this);
            ActivityWindowHelper.turnScreenOnIncoming(this);
        } else {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The "test" extra only reveals the test note; the rest of the screen behaves as for a
        // real alert.
        if (getIntent() != null && getIntent().getBooleanExtra("test", false)) {
            findViewById(R.id.inTestNote).setVisibility(View.VISIBLE);
        }

        kindView = findViewById(R.id.inKind);
        timeView = findViewById(R.id.inTime);
        senderView = findViewById(R.id.inSender);
        btnMap = findViewById(R.id.inMap);
        btnMap.setOnClickListener(v -> openMap());

        // The location box is filled before the delayed task is scheduled, so it shows something
        // before the five-second task first runs.
        renderWhere();
        startTracking();

        findViewById(R.id.inCall).setOnClickListener(v -> callSender());
        findViewById(R.id.inWhatsapp).setOnClickListener(v -> whatsappSender());
        // Removes the pending timeout before stopping the siren; a failure to reach the
        // notification manager is ignored so the screen still closes.
        findViewById(R.id.inClose).setOnClickListener(v -> {
            handler.removeCallbacks(sirenTimeout);
            siren.stopAlert();
            try {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nm != null) nm.cancel(2001);
            } catch (Exception ignored) {}
            finish();
        });

        render();

        // Raise the alarm stream to full volume, remembering the old level.
        siren.stopAlert();
        // Stored on siren so the AlertPlayer has the manager and vibrator when it is later asked
        // to stop.
        siren.audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        siren.vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        AudioManager audio = siren.audio;
        if (audio != null) {
            try {
                // If reading or setting the volume throws, savedVolume keeps the -1 set in the
                // constructor.
                siren.savedVolume = audio.getStreamVolume(AudioManager.STREAM_ALARM);
                siren.audio.setStreamVolume(AudioManager.STREAM_ALARM,
                        siren.audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
            } catch (Exception ignored) {}
        }
        // Loop the sound chosen in Settings, or the bundled siren, on the alarm stream; fall back to
        // the default alarm (or ringtone) sound.
        String chosenSound = GuardHelper.prefs(this).getString("alert_sound", "");
        try {
            // Any failure in this block, including a null descriptor from openRawResourceFd, drops
            // to the ringtone fallback below.
            MediaPlayer player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            if (!chosenSound.isEmpty()) {
                player.setDataSource(this, Uri.parse(chosenSound));
            } else {
                AssetFileDescriptor fd = getResources().openRawResourceFd(R.raw.siren);
                if (fd == null) throw new IllegalStateException("siren resource missing");
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer allows the caller to close the descriptor as soon as setDataSource
                // returns.
                fd.close();
            }
            player.setLooping(true);
            player.setVolume(1f, 1f);
            player.prepare();
            player.start();
            siren.player = player;
        } catch (Exception e) {
            try {
                // If there is no default alarm sound, the default ringtone URI is used instead.
                Uri alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                Ringtone ringtone = RingtoneManager.getRingtone(this,
                        alarm == null ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE) : alarm);
                siren.ringtone = ringtone;
                if (ringtone != null) {
                    try { ringtone.setStreamType(AudioManager.STREAM_ALARM); } catch (Exception ignored) {}
                    // Ringtone looping exists only from API 28, so on older versions the fallback
                    // sound plays once.
                    if (Build.VERSION.SDK_INT >= 28) RingtoneLooper.enableLooping(siren.ringtone);
                    siren.ringtone.play();
                }
            } catch (Exception ignored) {}
        }
        // Vibration, the active flag and the timeout are set whichever sound path succeeded, even
        // if neither did.
        siren.vibrate(true);
        AlertPlayer.alertActive = true;
        handler.postDelayed(sirenTimeout, SIREN_MAX_MS);
    }

    /** Schedules the location refresh task five seconds from now. */
    private void startTracking() {
        // The task is built with the second mode value and runs once after 5000 ms unless it
        // reposts itself.
        handler.postDelayed(new IncomingAlertTask(this, 1), 5000);
    }

    /**
     * The timeout is not removed here; finishing leads to onDestroy, which removes it.
     */
    @Override public void onBackPressed() {
        siren.stopAlert();
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(2001);
        } catch (Exception ignored) {}
        super.onBackPressed();
    }

    @Override public void onDestroy() {
        handler.removeCallbacks(sirenTimeout);
        siren.stopAlert();
        super.onDestroy();
    }

    /**
     * The sender name is looked up in order: the saved "in_name", then the watched list, then the
     * followers list excluding this device; the first matching phone wins.
     */
    public final void render() {
        SharedPreferences p = GuardHelper.prefs(this);
        String kind = p.getString("in_kind", "");
        String timeText = GuardHelper.formatIncomingTime(GuardHelper.prefs(this).getString("in_time", ""));
        String sender = GuardHelper.getInSender(this);
        String link = GuardHelper.prefs(this).getString("in_link", "");

        kindView.setText(GuardHelper.alertKindLabel(kind));
        // An empty parsed time shows a fixed "not recorded" text instead of a prefix with nothing
        // after it.
        timeView.setText(timeText.isEmpty() ? Localizer.translate("الوقت مش متسجل في الرسالة") : Localizer.translate("وقت الحادثة: ") + timeText);
        // Prefer the saved sender name; fall back to matching the number against the saved contact lists.
        String senderName = p.getString("in_name", "");
        if (senderName.isEmpty()) {
            for (LabeledText f : GuardHelper.parseFollowers(GuardHelper.getWatched(this))) {
                if (GuardHelper.isSamePhone(f.subtitle, sender, "")) { senderName = f.title; break; }
            }
        }
        if (senderName.isEmpty()) {
            for (LabeledText f : GuardHelper.getFollowersExcludingSelf(this)) {
                if (GuardHelper.isSamePhone(f.subtitle, sender, "")) { senderName = f.title; break; }
            }
        }
        // No sender gives an empty line; a sender with no matched name shows a prefix plus the
        // number; otherwise "name - number".
        senderView.setText(sender.isEmpty()
                ? ""
                : (senderName.isEmpty()
                        ? Localizer.translate("الرقم اللي بعت الإنذار: ") + sender
                        : senderName + " - " + sender));

        // The map button is disabled only when there is neither a saved link nor saved coordinates.
        boolean noPlace = link.isEmpty() && coords() == null;
        btnMap.setEnabled(!noPlace);
        btnMap.setText(Localizer.translate(noPlace ? "الموقع مش متاح في الرسالة" : "إظهار الموقع"));
        // (the live coordinates box is filled by renderWhere())
    }

    /** Exact saved coordinates if we have them, else parse a lat,lon pair out of the link. */
    private double[] coords() {
        // Coordinates are stored as raw double bits in longs; the default 0L decodes to 0.0, so a
        // fix of exactly 0,0 counts as "none saved" and falls through to the link.
        double lat = Double.longBitsToDouble(GuardHelper.prefs(this).getLong("in_lat_bits", 0L));
        double lon = Double.longBitsToDouble(GuardHelper.prefs(this).getLong("in_lon_bits", 0L));
        if (lat != 0.0 || lon != 0.0) return new double[]{lat, lon};
        String link = GuardHelper.prefs(this).getString("in_link", "");
        if (link == null) return null;
        // Both parts need a decimal point: "q=30.0444,31.2357" gives {30.0444, 31.2357}, but
        // "30,31" does not match and returns null.
        Matcher m = Pattern.compile("(-?\\d+\\.\\d+)\\s*,\\s*(-?\\d+\\.\\d+)").matcher(link);
        if (!m.find()) return null;
        try { return new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))}; }
        catch (Exception e) { return null; }
    }

    private void openMap() {
        double[] c = coords();
        String link = GuardHelper.prefs(this).getString("in_link", "");
        if (c != null) {
            // geo URI built from the coordinates
            String label = Uri.encode(Localizer.translate("موقع الحادثة"));
            // With coordinates {30.0444, 31.2357} this gives
            // "geo:30.0444,31.2357?q=30.0444,31.2357(label)", so a map app drops a labelled pin;
            // the saved link is used only when no coordinates exist.
            link = "geo:" + c[0] + "," + c[1] + "?q=" + c[0] + "," + c[1] + "(" + label + ")";
        }
        if (link == null || link.isEmpty()) {
            Toast.makeText(this, Localizer.translate("الرسالة وصلت من غير موقع."), Toast.LENGTH_LONG).show();
            return;
        }
        // Any failure to start a viewer, including no app handling the URI, only shows a toast.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))); }
        catch (Exception e) { Toast.makeText(this, Localizer.translate("مقدرتش أفتح الخريطة"), Toast.LENGTH_LONG).show(); }
    }

    /**
     * Shows the nearest address (if the geocoder finds one) and the coordinates with
     * the accuracy, the approximate flag and the age of the fix.
     */
    public final void renderWhere() {
        TextView placeView = findViewById(R.id.inWhere);
        // Returns quietly when the layout has no inWhere view.
        if (placeView == null) return;
        double[] c = coords();
        if (c == null) {
            placeView.setText(Localizer.translate("آخر موقع معروف غير متاح."));
            return;
        }

        // Example: {30.04440, 31.23570} with accuracy 12 becomes "30.04440, 31.23570  ±12 "
        // followed by the unit; Locale.US keeps the decimal point a dot.
        String coordText = String.format(Locale.US, "%.5f, %.5f", c[0], c[1]);
        float acc = GuardHelper.prefs(this).getFloat("in_acc", 0f);
        if (acc > 0f) coordText += String.format(Locale.US, "  ±%.0f ", acc) + Localizer.translate("متر");
        if (GuardHelper.prefs(this).getBoolean("in_approx", false)) coordText += "  " + Localizer.translate("(تقريبي)");
        long fixAt = GuardHelper.prefs(this).getLong("in_fix_at", 0L);
        if (fixAt > 0L) {
            // Example: a fix 150000 ms old gives 2 minutes; under one minute shows the "now" text,
            // and a fix time in the future is clamped to 0.
            long minutes = Math.max(0L, (System.currentTimeMillis() - fixAt) / 60000L);
            coordText += minutes < 1L ? "  " + Localizer.translate("(دلوقتي)") : "  " + Localizer.translate("من ") + minutes + Localizer.translate(" دقيقة");
        }

        // The address, when found, goes on its own line above the coordinate line. The geocoder may
        // wait on the network, so it is asked on a background thread; until it answers, the
        // address from the last lookup stays above the new coordinate line.
        placeView.setText(place.isEmpty() ? coordText : place + "\n" + coordText);
        placeView.setTag(coordText); // the coordinate line without the address
        // An address already found for these coordinates is not asked for again on each refresh.
        String at = c[0] + "," + c[1];
        if (at.equals(placeFor)) return;
        String line = coordText;
        new Thread(() -> {
            String found = addressOf(c[0], c[1]);
            runOnUiThread(() -> {
                place = found;
                placeFor = found.isEmpty() ? "" : at;
                placeView.setText(found.isEmpty() ? line : found + "\n" + line);
            });
        }).start();
    }

    private String addressOf(double la, double lo) {
        try {
            // Only the single closest result is requested; any geocoder error or empty result
            // gives "".
            List<Address> list = new Geocoder(this, Locale.getDefault()).getFromLocation(la, lo, 1);
            if (list == null || list.isEmpty()) return "";
            Address a = list.get(0);
            StringBuilder line = new StringBuilder();
            // getMaxAddressLineIndex is -1 when there are no lines, so the loop is skipped and ""
            // is returned; otherwise lines are joined with ", ".
            for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                if (line.length() > 0) line.append(", ");
                line.append(a.getAddressLine(i));
            }
            return line.toString();
        } catch (Exception e) { return ""; }
    }

    private void callSender() {
        String number = GuardHelper.getInSender(this);
        Intent dial = GuardHelper.buildDialIntent(number);
        if (dial == null) { Toast.makeText(this, Localizer.translate("مفيش رقم للاتصال"), Toast.LENGTH_LONG).show(); return; }
        // Only ActivityNotFoundException is caught here, unlike callNow in the countdown screen,
        // which catches any exception.
        try { startActivity(dial); }
        catch (ActivityNotFoundException e) { Toast.makeText(this, Localizer.translate("مقدرتش أفتح لوحة الاتصال"), Toast.LENGTH_LONG).show(); }
    }

    private void whatsappSender() {
        String number = GuardHelper.getInSender(this);
        // A null or blank sender stops with a toast; otherwise a fixed reply text is sent and only
        // the result is logged.
        if (number == null || number.trim().isEmpty()) {
            Toast.makeText(this, Localizer.translate("مفيش رقم للواتساب"), Toast.LENGTH_LONG).show();
            return;
        }
        String msg = Localizer.translate("وصلني تنبيه الحارس إنك عملت حادثة. أنا في الطريق.");
        String result = GuardHelper.sendWhatsapp(this, number, msg);
        GuardHelper.logEvent(this, Localizer.translate("واتساب من شاشة التنبيه: ") + result);
    }
}
