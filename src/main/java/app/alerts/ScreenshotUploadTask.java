/*
 * Prepares a picked image and uploads it as a new Firestore document, then reports the outcome on
 * the UI thread. run loads a scaled bitmap and shrinks its JPEG encoding until the Base64 text
 * fits in 600,000 characters. If a cloud token exists, it posts the image with the name, phone and
 * time. It records the success time in preferences and hands the result to TransferResultUpdater.
 */
package app.alerts;

import android.app.Activity;
import android.net.Uri;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

import org.json.JSONObject;

public final class ScreenshotUploadTask implements Runnable {
    public final Activity activity;
    public final Uri imageUri;
    public final String name;
    public final String phone;
    public final TextView statusView;
    public final Button button;
    public final ImageView preview;

    public ScreenshotUploadTask(Activity activity, Uri imageUri, String name, String phone, TextView statusView,
            Button button, ImageView preview) {
        this.activity = activity;
        this.imageUri = imageUri;
        this.name = name;
        this.phone = phone;
        this.statusView = statusView;
        this.button = button;
        this.preview = preview;
    }

    @Override
    public void run() {
        String b64 = null;
        boolean ok = false;
        try {
            android.graphics.Bitmap bmp = GuardHelper.loadScaledBitmap(activity, imageUri);
            if (bmp != null) {
                // Lower the JPEG quality until the encoded image fits; else halve the size once.
                int[] qs = {60, 50, 40, 30, 20};
                for (int q : qs) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, q, bos);
                    String e = android.util.Base64.encodeToString(bos.toByteArray(), android.util.Base64.NO_WRAP);
                    // Base64 turns every 3 bytes into 4 characters, so the limit allows a JPEG of
                    // at most 450,000 bytes. A 300,000-byte encoding gives 400,000 characters and
                    // is accepted at quality 60.
                    if (e.length() <= 600_000) { b64 = e; bmp.recycle(); break; }
                }
                if (b64 == null) {
                    // Halving a 1080 by 2400 bitmap gives 540 by 1200. Math.max keeps a 1-pixel
                    // side at 1 instead of 0.
                    android.graphics.Bitmap s = android.graphics.Bitmap.createScaledBitmap(bmp,
                        Math.max(1, bmp.getWidth() / 2), Math.max(1, bmp.getHeight() / 2), true);
                    // Frees the full-size pixels before compressing the smaller copy, which is
                    // then freed too.
                    bmp.recycle(); bmp = s;
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 40, bos);
                    bmp.recycle();
                    String e = android.util.Base64.encodeToString(bos.toByteArray(), android.util.Base64.NO_WRAP);
                    // If even the halved image at quality 40 is too large, b64 stays null and no
                    // upload is made.
                    b64 = e.length() <= 600_000 ? e : null;
                }
            }
        } catch (Exception ignored) {}
        if (b64 != null && !b64.isEmpty()) {
            String token = GuardHelper.getCloudToken(activity);
            // Without a token nothing is sent, and ok stays false.
            if (!token.isEmpty()) {
                // A random UUID with its dashes removed is 32 hex characters, and it names the new
                // document.
                String docId = UUID.randomUUID().toString().replace("-", "");
                try {
                    JSONObject fields = new JSONObject();
                    fields.put("name", GuardHelper.toFirestoreString(name));
                    fields.put("phone", GuardHelper.toFirestoreString(phone));
                    fields.put("at", GuardHelper.toFirestoreInt(System.currentTimeMillis()));
                    fields.put("status", GuardHelper.toFirestoreString("new"));
                    fields.put("mimeType", GuardHelper.toFirestoreString("image/jpeg"));
                    fields.put("screenshot_b64", GuardHelper.toFirestoreString(b64));
                    JSONObject body = new JSONObject();
                    body.put("fields", fields);
                    String u = "https://firestore.googleapis.com/v1/projects/YOUR_PROJECT_ID/databases/(default)/documents/transfers?documentId="
                            + docId;
                    JSONObject r = GuardHelper.requestJson(u, "POST", body.toString(), token);
                    // Success means the code field of the result is exactly 200. Any other code,
                    // or an exception, counts as failure.
                    ok = r.optInt("code") == 200;
                } catch (Exception ignored) {
                    ok = false;
                }
            }
        }
        // proof_at is written only after a confirmed upload.
        if (ok) GuardHelper.prefs(activity).edit().putLong("proof_at", System.currentTimeMillis()).apply();
        // Views are touched only through runOnUiThread, so run may execute on a background thread.
        activity.runOnUiThread(new TransferResultUpdater(statusView, ok, button, preview, activity));
    }
}
