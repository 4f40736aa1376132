/*
 * Uses a CloudStandIn server, fresh for each test, to check payment features. A payment config
 * document is fetched after MainActivity starts, and its wallet is then copied and formatted on
 * the onboarding screen. A screenshot upload is sent with the user's name and phone, and a failure
 * message appears when the cloud address points at a closed port.
 */
package com.solvalor.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import app.alerts.GuardHelper;
import cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    Application app = RuntimeEnvironment.getApplication();
    CloudStandIn cloud;

    @Before public void up() throws Exception {
        cloud = CloudStandIn.start();
        GuardHelper.setMyName(app, "Ali");
        GuardHelper.setMyPhone(app, "01001111111");
    }

    @After public void down() { cloud.stop(); }

    @Test
    public void walletFromTheCloudIsShownAndCopied() throws Exception {
        // The config uses typed-value JSON: the wallet is a stringValue and the price an
        // integerValue written as a string.
        cloud.documents.put("config/payment", new JSONObject().put("fields", new JSONObject()
                .put("wallet", new JSONObject().put("stringValue", "01012345678"))
                .put("price", new JSONObject().put("integerValue", "20"))));
        Robolectric.buildActivity(MainActivity.class).setup();
        // The fetch started by MainActivity runs asynchronously, so this polls for up to 5 s until
        // the wallet is stored.
        for (int i = 0; i < 100 && !GuardHelper.getPayWallet(app).equals("01012345678"); i++) Thread.sleep(50);
        OnboardingActivity a = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        a.findViewById(R.id.obCopyWallet).performClick();
        assertEquals("01012345678", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        // The eleven-digit wallet is formatted in groups of 3, 4 and 4.
        assertEquals("010 1234 5678", GuardHelper.getFormattedWallet(app));
        assertTrue(GuardHelper.getPayDescription(app).contains("20"));
    }

    /**
     * Serves a 40×30 PNG at a content URI, returns it as the picker's result, and presses send.
     * While the status still shows the uploading text, it polls up to 200 × 50 ms = 10 s, idling
     * the main looper each time so UI updates land. It checks that the send button is enabled
     * again and returns the final status text.
     */
    String sendScreenshot() throws Exception {
        Uri uri = Uri.parse("content://media/shot.png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The supplier creates a new stream on each call, so the image can be opened more than
        // once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        OnboardingActivity a = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        a.findViewById(R.id.obLicShot).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        a.findViewById(R.id.obLicSend).performClick();
        TextView status = a.findViewById(R.id.obShotStatus);
        for (int i = 0; i < 200 && status.getText().toString().equals("بيترفع..."); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(a.findViewById(R.id.obLicSend).isEnabled());
        return status.getText().toString();
    }

    @Test
    public void screenshotIsUploadedWithNameAndPhone() throws Exception {
        assertEquals("وصلت. هنفعّلك أول ما نتأكد من التحويل.", sendScreenshot());
        // The upload is the only document in the store, so the first value is the one just sent.
        JSONObject doc = cloud.documents.values().iterator().next();
        assertEquals("Ali", doc.getJSONObject("fields").getJSONObject("name").getString("stringValue"));
        assertEquals("01001111111", doc.getJSONObject("fields").getJSONObject("phone").getString("stringValue"));
    }

    @Test
    public void screenshotUploadFailsWhenTheCloudIsDown() throws Exception {
        // The system property points the cloud address at port 1 on loopback, so the connection
        // fails and the upload-failed message is expected.
        System.setProperty("guardian.cloud.url", "http://127.0.0.1:1");
        assertEquals("مقدرتش أرفع الصورة. اتأكد من النت وجرب تاني.", sendScreenshot());
    }
}
