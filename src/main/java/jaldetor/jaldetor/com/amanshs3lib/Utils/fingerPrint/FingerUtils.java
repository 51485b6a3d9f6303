/*
 * Reports whether fingerprint login can be used on this device. It checks, in this order, for
 * Android M or later, a secure lock screen, the USE_FINGERPRINT permission and at least one
 * enrolled fingerprint. The first check that fails logs its reason and leaves the result false;
 * only when every check passes is the result true.
 */
package jaldetor.jaldetor.com.amanshs3lib.Utils.fingerPrint;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

public class FingerUtils {
    /**
     * NewApi lint is suppressed because the M-only services are reached only after the SDK check.
     */
    @SuppressLint("NewApi")
    public static boolean testFingerPrintSettings(Context context) {
        boolean result = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            Log.d("fingerPrint","This Android version does not support fingerprint authentication.");
        }
        else
        {

            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);

            if (keyguardManager == null || !keyguardManager.isKeyguardSecure()) {

                Log.d("fingerPrint","User hasn't enabled Lock Screen");
            }
            else
            {
                // Checked before fingerprintManager is used, because hasEnrolledFingerprints needs
                // this permission.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                    Log.d("fingerPrint","User hasn't granted permission to use Fingerprint");
                }
                else
                {
                    if(fingerprintManager == null || !fingerprintManager.hasEnrolledFingerprints())
                    {
                        Log.d("fingerPrint","User hasn't registered any fingerprints");
                    }
                    else
                    {
                        Log.d("fingerPrint","Fingerprint authentication is set.\n");
                        result = true;
                    }

                }


            }

        }

        return result;
    }
}
