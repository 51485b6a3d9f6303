/*
 * Runs one fingerprint scan through FingerprintManager and forwards its outcome to the listener.
 * startAuth makes a new CancellationSignal and passes this object as the callback. Errors and
 * unmatched fingers both reach the listener as authenticationFailed with a text, and success
 * reaches it with the result. cancel stops the running scan through the stored signal.
 */
package jaldetor.jaldetor.com.amanshs3lib.Utils.fingerPrint;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

/**
 * Runs one fingerprint authentication and reports its outcome to the listener.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerPrintHandler extends FingerprintManager.AuthenticationCallback {

    public interface FingerprintHandlerListener {
        void authenticationFailed(String errorMessage);

        void authenticationSucceeded(FingerprintManager.AuthenticationResult result);
    }

    private final FingerprintHandlerListener listener;
    private CancellationSignal cancellationSignal;

    public FingerPrintHandler(FingerprintHandlerListener listener) {
        this.listener = listener;
    }

    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
        cancellationSignal = new CancellationSignal();
        // Flags are 0, and the null handler sends the callbacks to the main thread's looper.
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    public void cancel() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            // Clearing the field makes a second cancel() do nothing until startAuth runs again.
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        listener.authenticationFailed(String.valueOf(errString));
    }

    @Override
    public void onAuthenticationFailed() {
        // This is called for a finger that was read but not matched while the scan goes on, so the
        // listener may hear it more than once per startAuth.
        listener.authenticationFailed("fingerprint not recognised");
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        listener.authenticationSucceeded(result);
    }
}
