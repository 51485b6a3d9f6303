/*
 * Checks the storage rules beneath the SDK: the OTP list kept by OTPManager, the Base64 QR payload
 * it formats, and the day-named log files that Logger writes. The OTP tests store a raw array with
 * a revocation date and re-read the store through getOTPData before every step, because each
 * OTPManager call rewrites it. Dates in the store use a millisecond UTC ISO form, which is checked
 * under a shifted default time zone. The log test creates extra files in the logs folder to cross
 * the count at which the folder is cleared.
 */
package jaldetor.jaldetor.com.amanshs3lib.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the SDK's jobs: the OTP store, the QR format, the log files. */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {

    /**
     * Robolectric's application context; the settings and files written through it form the store
     * that every call reads back.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private JSONArray otps() {
        // Re-reads the store on each call instead of holding one array, since the manager writes
        // its changes to storage.
        return OTPManager.getOTPData(context);
    }

    @Test
    public void firstUnusedOtpIsMarkedUsedDatedMovedLastThenRevocable() throws Exception {
        // The plain array of codes is turned into objects with an otp field and used set to false,
        // alongside a revocation date far in the future.
        OTPManager.saveRawOTPData("[\"0A1B\",\"2C3D\",\"4E5F\"]", "2999-01-01T00:00:00.000Z", context);
        // Taking the first unused code marks it used, gives it a date and moves it last, so the
        // order becomes 2C3D, 4E5F, 0A1B.
        assertEquals("0A1B", OTPManager.GetFirstOTPNotUsed(otps(), context));
        assertEquals("2C3D", otps().getJSONObject(0).getString("otp"));
        assertEquals("0A1B", otps().getJSONObject(2).getString("otp"));
        assertTrue(otps().getJSONObject(2).getBoolean("used"));
        assertEquals("2C3D", OTPManager.GetFirstOTPNotUsed(otps(), context));
        // After the second call the order is 4E5F, 0A1B, 2C3D with two codes used, so only one is
        // still valid.
        assertEquals(1, OTPManager.numberOtpStillValid(otps(), context));

        // The used array lists each used entry's code and date in store order: 0A1B first, then
        // 2C3D.
        JSONArray used = OTPManager.getOptArrayUsed(otps(), context);
        assertEquals("0A1B", used.getJSONObject(0).getString("code"));
        assertTrue(used.getJSONObject(1).getString("date").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
        // Removing the used entries leaves only the untouched code, which never received a date
        // field.
        OTPManager.removeOptArrayUsed(otps(), context);
        assertEquals("[{\"otp\":\"4E5F\",\"used\":false}]", otps().toString());
        assertEquals("4E5F", OTPManager.GetFirstOTPNotUsed(otps(), context));
        // With every code used, the call returns null.
        assertNull(OTPManager.GetFirstOTPNotUsed(otps(), context));
    }

    @Test
    public void noOtpCountsOnceTheRevocationDateHasPassed() throws Exception {
        OTPManager.saveRawOTPData("[\"0A1B\",\"2C3D\"]", "2000-01-01T00:00:00.000Z", context);
        // Once the revocation date has passed, no code counts even though none has been used.
        // Saving again with a future date counts both.
        assertEquals(0, OTPManager.numberOtpStillValid(otps(), context));
        OTPManager.saveRawOTPData("[\"0A1B\",\"2C3D\"]", "2999-01-01T00:00:00.000Z", context);
        assertEquals(2, OTPManager.numberOtpStillValid(otps(), context));
    }

    /** A date without milliseconds counts no OTP; a list that is not an array is refused, the store kept. */
    @Test
    public void unreadableServerTextCountsNoOtpOrIsRefused() throws Exception {
        // A date without milliseconds makes the count zero rather than throwing.
        OTPManager.saveRawOTPData("[\"0A1B\"]", "2999-01-01T00:00:00Z", context);
        assertEquals(0, OTPManager.numberOtpStillValid(otps(), context));
        // A JSON object where an array is expected throws JSONException, and the previous store is
        // left as it was.
        assertThrows(JSONException.class, () -> OTPManager.saveRawOTPData("{}", "2999-01-01T00:00:00.000Z", context));
        assertEquals("[{\"otp\":\"0A1B\",\"used\":false}]", otps().toString());
    }

    /** On a phone outside UTC, the revocation date and the use date are still read and written in UTC. */
    @Test
    public void otpDatesAreUtcInAnyTimeZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Shifting the default zone by five hours would move any date read or written in local
        // time; the finally block restores the zone for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try {
            DateTimeFormatter utc = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
            // The revocation date is one hour ahead in UTC. Read as local GMT+5 time it would fall
            // four hours in the past, so a count of 1 proves the date was parsed as UTC.
            OTPManager.saveRawOTPData("[\"0A1B\"]", utc.format(Instant.now().plus(Duration.ofHours(1))), context);
            assertEquals(1, OTPManager.numberOtpStillValid(otps(), context));
            OTPManager.GetFirstOTPNotUsed(otps(), context);
            Instant used = Instant.parse(otps().getJSONObject(0).getString("date"));
            // Instant.parse accepts the Z form, and the one-minute window proves the use date was
            // written in UTC rather than five hours off.
            assertTrue(used.toString(), Duration.between(used, Instant.now()).abs().toMinutes() < 1);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void qrCodeTextIsTagSesameAndOtpBytes() {
        // Expected bytes: two leading tag bytes, the sesame length 5, its ASCII, the OTP byte
        // count 3, and then the hex code decoded pairwise regardless of case, so 2c becomes 0x2c.
        byte[] qr = Base64.decode(OTPManager.FormatQrCodeOTP("0A1B2c", "Alice"), Base64.NO_WRAP);
        assertArrayEquals(new byte[] {(byte) 0xa0, 0x02, 5, 'A', 'l', 'i', 'c', 'e', 3, 0x0a, 0x1b, 0x2c}, qr);
        // With a 130-character sesame, the length is written as the two bytes 0 and 130 instead of
        // a single byte.
        String longSesame = new String(new char[130]).replace('\0', 's');
        qr = Base64.decode(OTPManager.FormatQrCodeOTP("0A", longSesame), Base64.NO_WRAP);
        assertArrayEquals(new byte[] {(byte) 0xa0, 0x02, 0, (byte) 130}, java.util.Arrays.copyOf(qr, 4));
        // A null OTP yields null rather than a payload.
        assertNull(OTPManager.FormatQrCodeOTP(null, "Alice"));
    }

    /** One file a day, named after the serial; fifteen files clear the folder before the next line. */
    @Test
    public void logLinesGoToTheDayFileAndFifteenFilesAreCleared() throws Exception {
        // The serial stored here becomes the prefix of the log file name.
        Utils.saveSharedSetting(context, "user_serial", "S1");
        Logger logger = new Logger(context);
        // append returns the day file it wrote to, and the second line lands in the same file.
        File today = logger.append("#a", "one");
        logger.append("#b", "two");
        assertEquals("S1_" + new SimpleDateFormat("yyyy_MM_dd").format(new Date()) + ".log", today.getName());
        List<String> lines = Files.readAllLines(today.toPath());
        // Each line is a six-digit time, a dot and milliseconds, followed by the tag and the text
        // joined by a space.
        assertTrue(lines.get(1), lines.get(1).matches("\\d{6}\\.\\d{3}#b two"));

        File logs = today.getParentFile();
        // Thirteen older day files plus today's make fourteen, all of which survive the next
        // append.
        for (int day = 1; day <= 13; day++) {
            new File(logs, String.format("S1_2000_01_%02d.log", day)).createNewFile();
        }
        logger.append("#c", "three");
        assertEquals(14, Logger.getAllFile(context).size());
        // A fifteenth file makes the next append clear the folder first, leaving only today's file
        // holding the single new line.
        new File(logs, "S1_2000_01_14.log").createNewFile();
        logger.append("#d", "four");
        assertEquals(List.of(today.getName()), Logger.getAllFile(context));
        assertEquals(1, Files.readAllLines(today.toPath()).size());
    }
}
