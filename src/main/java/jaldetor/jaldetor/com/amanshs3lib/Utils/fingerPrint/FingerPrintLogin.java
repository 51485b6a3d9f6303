/*
 * Protects a password with a fingerprint-gated AES key from the Android keystore. In register mode
 * it encrypts the given password after a successful fingerprint and saves the ciphertext and IV in
 * shared settings; in login mode it decrypts the saved ciphertext and returns the password.
 * doInBackground loads the keystore, creates the key if absent and prepares a cipher in the
 * matching mode. onPostExecute then hands the cipher to FingerPrintHandler, which calls back
 * authenticationSucceeded or authenticationFailed. Results reach the static
 * OnAuthenticateFingerListener as a status of success or fail, plus a value.
 */
package jaldetor.jaldetor.com.amanshs3lib.Utils.fingerPrint;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.annotation.RequiresApi;
import android.util.Base64;
import android.util.Log;

import java.security.KeyStore;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;

/**
 * Setup runs off the UI thread through execute(); as a FingerprintHandlerListener, the class
 * receives the handler's outcome.
 */
public class FingerPrintLogin extends AsyncTask<Object, Void, Boolean> implements FingerPrintHandler.FingerprintHandlerListener {

    private static final String KEY_ALIAS = "fingerPrint_trust";
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String PREFERENCES_ENCRYPTEDKEY = "encryptedKey_trust";
    private static final String PREFERENCES_KEY_IV = "iv_trust";

    private Context mcontext;
    private final String mPassword;
    private final Boolean mRegister;

    private KeyStore keyStore;
    private Cipher cipher;
    private FingerprintManager.CryptoObject cryptoObject;

    /**
     * Set in doInBackground; it tells authenticationSucceeded whether to save the password (true)
     * or read it back (false).
     */
    private boolean encrypting;

    private final FingerPrintHandler fingerPrintHandler;
    private final FingerprintManager fingerprintManager;


    /**
     * Static, so every instance shares one listener and the latest setter wins.
     */
    private static OnAuthenticateFingerListener mListenerAuthenticateFinger;
    public interface OnAuthenticateFingerListener {
        void onAuthenticateFinger(String status,String value);
    }

    public static void setListenerAuthenticateFinger(OnAuthenticateFingerListener eventListener)
    {
        mListenerAuthenticateFinger = eventListener;
    }

    /**
     * Login mode: there is no password, so the run decrypts the stored one.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public FingerPrintLogin(Context context) {
        fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        mcontext = context;

        this.mRegister = false;
        this.mPassword = null;

        fingerPrintHandler = new FingerPrintHandler(this);
    }

    /**
     * Register mode: the given password is encrypted once a fingerprint is accepted.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public FingerPrintLogin(Context context, String password) {
        fingerprintManager = (FingerprintManager)  context.getSystemService(Context.FINGERPRINT_SERVICE);
        mcontext = context;

        this.mPassword = password;
        this.mRegister = true;


        fingerPrintHandler = new FingerPrintHandler(this);
    }


    @Override
    protected Boolean doInBackground(Object... params) {


        // Each step needs the one before it, and any failure ends the run with false.
        // createNewKey(false) keeps an existing key, so ciphertext saved earlier stays readable.
        if (!getKeyStore()) {
            return false;
        }

        if (!createNewKey(false)) {
            return false;
        }

        if (!getCipher()) {
            return false;
        }

        if (mRegister) {

            encrypting = true;

            if (!initCipher(Cipher.ENCRYPT_MODE)) {
                return false;
            }

        } else {

            encrypting = false;

            if (!initCipher(Cipher.DECRYPT_MODE)) {
                return false;
            }
        }

        if (!initCryptObject()) {
            return false;
        }

        return true;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    protected void onPostExecute(Boolean result) {

        onCancelled();

        // When setup fails, only a log entry is written; no listener is called.
        if (!result) {


            if (mRegister) {
                Log.d("fingerPrint", "fail to register");
            } else {
                Log.d("fingerPrint", "fail to authenticate");
            }

            return;
        }



        // Authentication starts only here, on the UI thread, after the cipher has been
        // initialized.
        fingerPrintHandler.startAuth(fingerprintManager, cryptoObject);

        Log.d("fingerPrint", "Authenticate using fingerprint!");

    }

    @Override
    protected void onCancelled() {

    }
    public void onCancel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerPrintHandler.cancel();
        }
    }

    @Override
    public void authenticationFailed(String errorMessage) {
        // On failure the value passed is empty.
        if (mListenerAuthenticateFinger != null ) {
            mListenerAuthenticateFinger.onAuthenticateFinger("fail","");
        }
        Log.d("fingerPrint", errorMessage);

    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void authenticationSucceeded(FingerprintManager.AuthenticationResult result) {

        Log.d("fingerPrint", "Authentication succeeded!");

        // The key requires user authentication, so the code uses the cipher from this
        // authentication result for doFinal.
        cipher = result.getCryptoObject().getCipher();

        if (encrypting) {
            // In register mode without a password, nothing is saved and no listener is called.
            if (mPassword != null) {
                encryptString(mPassword);

                if (mListenerAuthenticateFinger != null ) {
                    mListenerAuthenticateFinger.onAuthenticateFinger("success",null);
                }
            }
        } else {
            // The stored ciphertext is paired with the IV that initCipher already used for decrypt
            // mode.
            String encryptedKey = Utils.readSharedSetting(mcontext,PREFERENCES_ENCRYPTEDKEY, "");

            String password;

            try
            {
                password = decryptString(encryptedKey);
            }
            catch(Exception e)
            {

                // Any decryption failure, such as a ciphertext that does not match the key or IV,
                // is reported as fail with an empty value.
                if (mListenerAuthenticateFinger != null ) {
                    mListenerAuthenticateFinger.onAuthenticateFinger("fail","");
                }
                return;
            }

            if (mListenerAuthenticateFinger != null ) {
                mListenerAuthenticateFinger.onAuthenticateFinger("success",password);
            }

            Log.d("fingerPrint", "succes");

        }

    }

    public void encryptString(String initialText) {
        Log.d("fingerPrint", "Encrypting...");
        try {
            String encodedBytes;
            // Stored as NO_WRAP Base64; decryptString decodes with the same flag. Both sides use
            // the platform default charset for the bytes. The IV is stored with it.
            encodedBytes = Base64.encodeToString(cipher.doFinal(initialText.getBytes()), Base64.NO_WRAP);
            Utils.saveSharedSetting(mcontext, PREFERENCES_ENCRYPTEDKEY,encodedBytes);
            Utils.saveSharedSetting(mcontext, PREFERENCES_KEY_IV,
                    Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP));

            Log.d("fingerPrint", encodedBytes);
        } catch (Exception e) {
            Log.d("fingerPrint", e.getMessage());


        }
    }

    /**
     * An empty input returns an empty string without using the cipher. Otherwise the cipher must
     * already be in decrypt mode with the saved IV.
     */
    public String decryptString(String cipherText) throws BadPaddingException, IllegalBlockSizeException {
        if (cipherText.equals(""))
            return "";
        Log.d("fingerPrint", "Decrypting...");

        byte[] decodedBytes = Base64.decode(cipherText, Base64.NO_WRAP);
        return new String(cipher.doFinal(decodedBytes));
    }

    private boolean getKeyStore() {
        Log.d("fingerPrint", "Getting keystore...");

        try {
            keyStore = KeyStore.getInstance(KEYSTORE);
            // Loading with null initializes the Android keystore, which takes no password.
            keyStore.load(null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean createNewKey(boolean forceCreate) {
        Log.d("fingerPrint", "Creating new key...");

        try {
            if (forceCreate)
                keyStore.deleteEntry(KEY_ALIAS);

            // check if key exists if not create it
            if (!keyStore.containsAlias(KEY_ALIAS)) {

                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
                keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .setUserAuthenticationRequired(true)
                        .build());
                keyGenerator.generateKey();

                Log.d("fingerPrint", "Key created.");
            } else {

                Log.d("fingerPrint", "Key exists.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private boolean getCipher() {
        Log.d("fingerPrint", "Getting cipher...");

        try {
            // Must match the block mode and padding fixed when the key was generated, or cipher
            // init fails.
            String transformation = KeyProperties.KEY_ALGORITHM_AES + "/" +
                    KeyProperties.BLOCK_MODE_CBC + "/" +
                    KeyProperties.ENCRYPTION_PADDING_PKCS7;
            cipher = Cipher.getInstance(transformation);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean initCipher(int mode) {
        Log.d("fingerPrint", "Initializing cipher...");

        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(KEY_ALIAS, null);

            // In encrypt mode the cipher picks a fresh IV, which encryptString saves along with the
            // encrypted password so decryption can rebuild it; a registration that ends before
            // that keeps the stored pair.
            if (mode == Cipher.ENCRYPT_MODE) {
                cipher.init(mode, key);

            } else {
                // Rebuilds the IV that encryptString saved; CBC decryption needs the same IV that
                // encryption used.
                byte[] iv = Base64.decode(
                        Utils.readSharedSetting(mcontext, PREFERENCES_KEY_IV, ""),
                        Base64.NO_WRAP
                );
                IvParameterSpec spec = new IvParameterSpec(iv);
                cipher.init(mode, key, spec);
            }



            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            Log.d("fingerPrint", e.getMessage());
            createNewKey(true);
        } catch (Exception e) {
            Log.d("fingerPrint", e.getMessage());
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean initCryptObject() {
        Log.d("fingerPrint", "Initializing crypt object...");
        try {
            // Set reference to crypt object
            cryptoObject = new FingerprintManager.CryptoObject(cipher);

            return true;
        } catch (Exception e) {
            Log.d("fingerPrint", e.getMessage());
        }
        return false;
    }
}
