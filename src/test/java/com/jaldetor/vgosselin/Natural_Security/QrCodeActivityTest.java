/*
 * Tests the one-time-password QR screen that MainActivity opens for the page's /qrcode route,
 * checking which code the image holds and what happens to the stored codes. open() follows the
 * route, builds QrCodeActivity from the intent MainActivity started, and idles so background work
 * finishes. shown() reads the ImageView's bitmap back through ZXing, so each assertion is on the
 * decoded text rather than on app internals. Each test starts from a fresh signup, with the
 * activity's static flag and the dialog shadow reset.
 */
package com.jaldetor.vgosselin.Natural_Security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import jaldetor.jaldetor.com.amanshs3lib.Utils.OTPManager;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;

/** Job 4: the one-time-password QR code, opened from the page as MainActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class QrCodeActivityTest {

    /**
     * Signed-up main screen; tests reopen the QR screen from it with open().
     */
    private MainActivity main;

    @Before
    public void signUp() throws Exception {
        // The static flag keeps its value between tests, so it is cleared before each one.
        ReflectionHelpers.setStaticField(QrCodeActivity.class, "AlreadyCreate", false);
        // Clears the previous test's dialogs, so dialogTitle() sees only dialogs this test opened.
        ShadowDialog.reset();
        main = AccountSteps.signedUp("alice", "1234");
    }

    /** The page's /qrcode route opens the screen through MainActivity's listener. */
    private QrCodeActivity open() {
        AccountSteps.route(main, "/qrcode");
        // setup() runs create, start and resume on the activity built from the intent MainActivity
        // just started.
        QrCodeActivity qr = Robolectric.buildActivity(QrCodeActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Lets the activity's background work, such as the revocation checked in the first test,
        // finish before any assertion.
        AppHost.idle();
        return qr;
    }

    private static JSONArray otps() {
        return OTPManager.getOTPData(AppHost.context());
    }

    private static String url(String otp) {
        // The text the QR image should hold for a code: MainActivity.QrAdress followed by
        // OTPManager's payload for that code and the user "alice".
        return MainActivity.QrAdress + OTPManager.FormatQrCodeOTP(otp, "alice");
    }

    /** The text the QR image on screen holds. */
    private static String shown(QrCodeActivity qr) throws Exception {
        Bitmap image = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.QrCode_imageView)).getDrawable()).getBitmap();
        // getPixels fills one int per pixel, row by row, with a stride equal to the bitmap width,
        // which is the layout RGBLuminanceSource expects.
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        // HybridBinarizer turns the luminance into black and white before QRCodeReader decodes it;
        // decode throws if no QR code is found, so a blank image fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
    }

    private static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown since the last reset.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    @Test
    public void showsFirstUnusedOtpThenRevokesIt() throws Exception {
        String first = otps().getJSONObject(0).getString("otp");
        QrCodeActivity qr = open();
        assertEquals(url(first), shown(qr));
        // revoked on the server (an unknown code would be refused), then removed here
        assertEquals(9, otps().length());
        assertFalse(otps().toString().contains(first));
    }

    /** The length byte of the sesame counts its bytes: "é" takes two. */
    @Test
    public void qrPayloadOfAnAccentedSesameCountsItsBytes() throws Exception {
        // The percent-encoded sesame signs up as "Zoé.Otp", whose UTF-8 form is 8 bytes for 7
        // characters.
        main = AccountSteps.signedUp("Zo%C3%A9.Otp", "1234");
        String otp = otps().getJSONObject(0).getString("otp");
        byte[] sesame = "Zoé.Otp".getBytes(StandardCharsets.UTF_8);
        // The payload is the Base64 text after the QrAdress prefix, decoded back to bytes.
        byte[] payload = Base64.getDecoder().decode(shown(open()).substring(MainActivity.QrAdress.length()));
        assertEquals(sesame.length, payload[2]);
        assertArrayEquals(sesame, Arrays.copyOfRange(payload, 3, 3 + sesame.length));
        // The byte after the sesame gives the code length as half the OTP string's length.
        assertEquals(otp.length() / 2, payload[3 + sesame.length]);
        // The total is 4 bytes plus the sesame and the code. For example, a 16-character OTP gives
        // 4 + 8 + 8 = 20 bytes.
        assertEquals(4 + sesame.length + otp.length() / 2, payload.length);
    }

    @Test
    public void expiredDialogWhenAllUsedRevokedDialogWhenDatePassed() throws Exception {
        // Clicking the text view ten times uses up every stored code, which leaves the list at
        // "[]".
        for (int i = 0; i < 10; i++) {
            open().findViewById(R.id.QrCode_textview).performClick();
        }
        assertEquals("[]", otps().toString());
        // The last click doesn't show the empty-list dialog; only the next open() does.
        assertNotEquals(main.getString(R.string.builder_title_otp), dialogTitle());
        open();
        assertEquals(main.getString(R.string.builder_title_otp), dialogTitle());

        // A revocation date in the past makes the screen show the expired title instead.
        Utils.saveSharedSetting(AppHost.context(), "OTP_Revoc_Date", "2020-01-01T00:00:00.000Z");
        open();
        assertEquals(main.getString(R.string.builder_title_otp_expired), dialogTitle());
        // Clears the earlier expired dialog, so the next assertion reads only the dialog from this
        // open().
        ShadowDialog.reset();
        Utils.saveSharedSetting(AppHost.context(), "OTP_Revoc_Date", "2099-01-01");  // no time
        open();
        assertEquals(main.getString(R.string.builder_title_otp_expired), dialogTitle());
    }

    @Test
    public void newCodeAfterOtpRenewal() throws Exception {
        JSONArray old = otps();
        QrCodeActivity qr = open();
        String before = shown(qr);

        // A token push renews the codes while the same screen stays up; shown(qr) then reads the
        // redrawn image without reopening.
        AccountSteps.push(AppHost.server.push("alice", "push_type_token"));

        String after = shown(qr);
        assertTrue(after, after.startsWith(MainActivity.QrAdress) && !after.equals(before));
        // No old code may be shown any more, nor remain in storage.
        for (int i = 0; i < old.length(); i++) {
            assertFalse(after.equals(url(old.getJSONObject(i).getString("otp"))));
            assertFalse(otps().toString().contains(old.getJSONObject(i).getString("otp")));
        }
        assertEquals(9, otps().length());
    }
}
