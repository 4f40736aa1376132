/*
 * Holds the media player, ringtone, vibrator and audio manager of one alert, and stopAlert tears
 * them all down together.
 */
package app.alerts;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.os.VibrationEffect;
import android.os.Vibrator;

public final class AlertPlayer {
    /**
     * Static and volatile, so a single flag is shared across all instances and threads. stopAlert
     * clears it.
     */
    public static volatile boolean alertActive = false;
    public MediaPlayer player;
    public Ringtone ringtone;
    public Vibrator vibrator;
    public AudioManager audio;
    // Alarm volume to restore on stop; negative when nothing is to be restored.
    public int savedVolume;

    /**
     * With on true, starts a waveform of no delay, 600 ms on and 300 ms off, repeating from index
     * 0 until cancelled. With on false, it cancels. Errors are swallowed.
     */
    public final void vibrate(boolean on) {
        if (vibrator == null) return;
        try {
            if (!on) { vibrator.cancel(); return; }
            long[] pattern = new long[]{0, 600, 300};
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
        } catch (Exception ignored) {}
    }

    public final void stopAlert() {
        try {
            if (player != null) {
                if (player.isPlaying()) player.stop();
                player.release();
            }
        } catch (Exception ignored) {}
        // Set to null even when stop or release throws, so a later stopAlert does not touch a
        // released player.
        player = null;
        try { if (ringtone != null && ringtone.isPlaying()) ringtone.stop(); } catch (Exception ignored) {}
        ringtone = null;
        vibrate(false);
        if (audio != null && savedVolume >= 0) {
            try { audio.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0); } catch (Exception ignored) {}
        }
        // Set to -1 after any restore, so a second stopAlert does not reapply the volume.
        savedVolume = -1;
        alertActive = false;
    }
}
