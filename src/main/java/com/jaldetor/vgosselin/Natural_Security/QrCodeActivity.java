/*
 * Shows a QR code whose URL is MainActivity.QrAdress followed by the first unused OTP formatted
 * with the user's sesame; QrCodeGenerator builds the bitmap off the main thread and returns it
 * through a static listener. onResume decides each time the screen appears whether to build a
 * code, show an expired or finished state with a dialog, or close; the static AlreadyCreate flag
 * carries that decision across instances. A connectivity change starts a two-step server exchange:
 * GetAleaAsyncTask fetches a random value, then its result is signed with Utils.Cypher_Rsa and
 * sent by VerifyCustomerAsyncTask. An OTP renewal callback rebuilds the code the same way onResume
 * does.
 */
package com.jaldetor.vgosselin.Natural_Security;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldetor.vgosselin.Natural_Security.Utils.ConnectivityBroadcastReceiver;
import com.jaldetor.vgosselin.Natural_Security.Utils.QrCodeGenerator;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import jaldetor.jaldetor.com.amanshs3lib.Utils.OTPManager;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Request.RequestHandler;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Request.RequestNewToken;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;

public class QrCodeActivity extends AppCompatActivity {


    /** The first time we create the QrCode , we create an attribute saying we use open this activity
     *  we then need to be able to see. If we re-open this activity, we create a new QrCode.
     *  However, if we come back in this activity from another, we cannot create a new QrCode.
     */
    private static Boolean AlreadyCreate = false;

    /**
     * Registers callbacks through static setters on QrCodeGenerator, ConnectivityBroadcastReceiver
     * and RequestNewToken; each callback captures this activity and its views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);
        final TextView QrCode_TextView = (TextView) findViewById(R.id.QrCode_textview);
        final ImageView QrCode_img = (ImageView) findViewById(R.id.QrCode_imageView);

        // Back to the main Activity
        QrCode_TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // AlreadyCreate is static, so it is cleared before leaving; the next time this
                // screen opens, onResume then builds a fresh code.
                AlreadyCreate = false;
                finish();
            }
        });

        // The generator hands the finished bitmap to this callback, which puts it in the image
        // view found above.
        QrCodeGenerator.setListenerGenerateQrCode(new QrCodeGenerator.OnGenerateQrCodeListener() {
            @Override
            public void onGenerateState(Bitmap img) {
                QrCode_img.setImageBitmap(img);
            }
        });

        ConnectivityBroadcastReceiver.setConnectionStatusListener(new ConnectivityBroadcastReceiver.OnConnectionStatusListener() {
            @Override
            public void onConnectionStateChanged() {
                // Boolean.valueOf is true only for "true" in any case; the "true" default means an
                // unset flag counts as first use, so no request is sent.
                if (!Boolean.valueOf(Utils.readSharedSetting(QrCodeActivity.this, "user_first_time", "true"))){
                    JSONObject Data = new JSONObject();
                    try {
                        Data.put("function", "AMANSHS3GetAlea");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Parameters are address, JSON body and context, in the index order that
                    // doInBackground reads them.
                    new QrCodeActivity.GetAleaAsyncTask().execute(MainActivity.ReqAdress, Data, getBaseContext());
                }
            }
        });

        RequestNewToken.setmListenerRenewOtp(new RequestNewToken.OnOTPRenewListener() {

            @Override
            public void OnOTPRenew() {
                // After a renewal the screen returns to its normal title and hides the expired
                // image before the code is rebuilt.
                ImageView QrCode_expired = (ImageView) findViewById(R.id.qrcode_expired);
                TextView ToolBar_Textview = (TextView) findViewById(R.id.ToolBarTextview);
                TextView QrCode_TextView = (TextView) findViewById(R.id.QrCode_text_view);

                ToolBar_Textview.setText(R.string.OTP_toolbar);
                QrCode_TextView.setText(R.string.OTP_title);
                QrCode_expired.setVisibility(View.INVISIBLE);

                // The first OTP not yet used is taken from the stored OTP data and combined with
                // the sesame, which defaults to empty when unset.
                String Data = OTPManager.FormatQrCodeOTP(OTPManager.GetFirstOTPNotUsed(OTPManager.getOTPData(getApplicationContext()), getApplicationContext()), Utils.readSharedSetting(getApplicationContext(), "user_sesame", ""));

                String url = MainActivity.QrAdress;
                // The URL is joined before the null check, but it is only used when Data is not
                // null.
                url = url + Data;

                if (Data != null) {
                    // Call to QrCode generator (Async Task)
                    new QrCodeGenerator(url, getApplicationContext()).execute();
                    // Marks the code as built so the next onResume does not build another one.
                    AlreadyCreate = true;
                }
            }
        });
    }

    /*
    * When we come back in this activity, everything will be recreated by this
    * function.
    */
    @Override
    protected void onResume() {
        // Each branch below calls super.onResume before leaving, as Android requires; the views
        // are reset first so a previous expired state does not linger.
        ImageView QrCode_expired = (ImageView) findViewById(R.id.qrcode_expired);
        TextView ToolBar_Textview = (TextView) findViewById(R.id.ToolBarTextview);
        TextView QrCode_TextView = (TextView) findViewById(R.id.QrCode_text_view);

        ToolBar_Textview.setText(R.string.OTP_toolbar);
        QrCode_TextView.setText(R.string.OTP_title);
        QrCode_expired.setVisibility(View.INVISIBLE);

        // With a code already built and zero valid OTPs, the screen stays; with any other count
        // the flag is cleared and the activity finishes, so the next open starts fresh.
        if (AlreadyCreate) {
            int validOtp = OTPManager.numberOtpStillValid(OTPManager.getOTPData(getApplicationContext()), getBaseContext());
            if (validOtp == 0) { super.onResume(); }
            else {
                AlreadyCreate = false;
                finish();
                super.onResume();
            }
        }
        else {
            // Codes are built only after first use is over and the account is activated; otherwise
            // the activity finishes.
            if (!Boolean.valueOf(Utils.readSharedSetting(getApplicationContext(), "user_first_time", "true")) && Boolean.valueOf(Utils.readSharedSetting(getApplicationContext(), "account_activated", "false"))) {
                // test if otp expired
                int validOtp = OTPManager.numberOtpStillValid(OTPManager.getOTPData(getApplicationContext()), getApplicationContext());
                // numberOtpStillValid is 0 as well once the revocation date has passed: stored
                // OTPs (always saved with their date) then get the revocation dialog below.
                if (validOtp == 0 && (OTPManager.getOTPData(getApplicationContext()) == null || isRevocationDateValid(getApplicationContext()))) {
                    // Here the OTPs are used up rather than revoked: no stored data, or a
                    // revocation date not yet passed, with zero valid OTPs.
                    ToolBar_Textview.setText(R.string.OTP_toolbar_expired);
                    QrCode_TextView.setText("");
                    QrCode_expired.setVisibility(View.VISIBLE);
                    // The expired view stays on screen, and returning here skips QR generation.
                    FinishedOTPList(QrCodeActivity.this);
                    super.onResume();
                    return ;
                }

                // test if revocation date valid
                if (!isRevocationDateValid(getApplicationContext())) {
                        // Reached when the revocation date has passed or cannot be read, even if
                        // OTPs remain; the expired dialog is shown instead of the finished one.
                        ToolBar_Textview.setText(R.string.OTP_toolbar_expired);
                        QrCode_TextView.setText("");
                        QrCode_expired.setVisibility(View.VISIBLE);
                        ExpiredOTPList(QrCodeActivity.this);
                        super.onResume();
                        return ;
                }

                // Same construction as in the renewal callback: first unused OTP plus sesame,
                // appended to the QR address.
                String Data = OTPManager.FormatQrCodeOTP(OTPManager.GetFirstOTPNotUsed(OTPManager.getOTPData(getApplicationContext()), getApplicationContext()), Utils.readSharedSetting(getApplicationContext(), "user_sesame", ""));

                String url = MainActivity.QrAdress;
                url = url + Data;

                if (Data != null) {
                    // Call to QrCode generator (Async Task)
                    new QrCodeGenerator(url, getApplicationContext()).execute();
                    AlreadyCreate = true;
                }
            }
            else {
                // Not yet set up or not activated: nothing to show.
                finish();
            }
            super.onResume();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key leaves only the text view click, or a finish in onResume, as ways
        // out; other keys are handled normally.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The OK listener is empty; AlertDialog dismisses itself on a button click, so pressing OK
     * just closes the dialog.
     */
    private void FinishedOTPList(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.builder_title_otp);
        builder.setMessage(R.string.builder_message_otp);

        String positiveText = context.getString(R.string.builder_ok_otp);
        builder.setPositiveButton(positiveText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Same dialog shape as FinishedOTPList, with the revoked-list texts.
     */
    private void ExpiredOTPList(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.builder_title_otp_expired);
        builder.setMessage(R.string.builder_message_otp_expired);

        String positiveText = context.getString(R.string.builder_ok_otp_expired);
        builder.setPositiveButton(positiveText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Checks that the current date is not after the stored revocation date.
     */
    private boolean isRevocationDateValid(Context context) {
        String RevocationDate = Utils.readSharedSetting(getApplicationContext(), "OTP_Revoc_Date", "");
        // Starts false, so any exception, from an unset or short setting or an unparsable date,
        // leaves the date not valid.
        boolean Valid = false;

        try {
            // The stored date must hold at least 23 characters: 10 for the date, 1 for 'T' and 12
            // for the time with milliseconds, as in the format below. Anything after that, such as
            // a zone suffix, is cut off before parsing; a shorter date counts as not valid.
            String Revoc = RevocationDate.substring(0, 23);
            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Calendar cal = Calendar.getInstance();
            // The current time is formatted and parsed again so that both dates have the same
            // millisecond precision and are read in UTC, the zone of the stored date's "Z".
            String currentTime = timeFormat.format(cal.getTime()).substring(0, 23);

            Date Current = timeFormat.parse(currentTime);
            Date Revocation = timeFormat.parse(Revoc);

            // compareTo returns 0 for equal times, so the exact revocation millisecond still
            // counts as valid; one millisecond later gives 1 and false.
            if (Current.compareTo(Revocation) <= 0) {
                Valid = true;
            }
        }
        catch (Exception e) {
            // The trace is logged and the method falls through to return false.
            e.printStackTrace();
        }
        return Valid;
    }

    //Async Task to send verify customer
    public class VerifyCustomerAsyncTask extends AsyncTask<Object, Void, JSONObject> {
        Context contextVerify;
        @Override
        protected JSONObject doInBackground(Object... params) {
            contextVerify = (Context) params[2];
            // Runs off the main thread; Send_to_server gets the address, body and context as
            // passed to execute.
            return RequestHandler.Send_to_server(params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
        }
    }

    // Async task to send request GetAlea
    public class GetAleaAsyncTask extends AsyncTask<Object, Void, JSONObject>{
        Context contextAlea;
        @Override
        protected JSONObject doInBackground(Object... params) {
            // The context is kept in a field because onPostExecute, on the main thread, needs it
            // to read settings and package info.
            contextAlea = (Context) params[2];
            return RequestHandler.Send_to_server(params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);

            // Only a response with a random value continues; without one no verify request is
            // sent.
            if (response != null && response.has("random")) {
                // collect data about client
                String model = "";
                String versionRelease = "";
                try {
                    // Device model and OS release are sent to the server; on failure they stay
                    // empty strings.
                    model = Build.MODEL;
                    versionRelease = String.valueOf(Build.VERSION.RELEASE);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                String versionName = "";
                String versionCode = "";
                try {
                    // Reads this app's own package; if it is not found, both version strings stay
                    // empty.
                    PackageInfo packageInfo = contextAlea.getPackageManager().getPackageInfo(contextAlea.getPackageName(), 0);
                    versionName = packageInfo.versionName;
                    versionCode = Integer.toString(packageInfo.versionCode);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                JSONObject Data = new JSONObject();
                String Token = Utils.readSharedSetting(contextAlea, "token_push", "");
                String previous_Token = Utils.readSharedSetting(contextAlea, "previous_token_push", "");
                try {
                    String Sesame = Utils.readSharedSetting(contextAlea, "user_sesame", "");
                    // Signed text is the lowercased sesame, the random value, the previous push
                    // token and, only when renewal is flagged, the new token; for example sesame
                    // "AB", random "r1", previous "p" without renewal gives "abr1p".
                    String dataToSign = Sesame.toLowerCase();
                    dataToSign = dataToSign + response.getString("random"); // add alea
                    dataToSign = dataToSign + previous_Token;
                    if (Boolean.valueOf(Utils.readSharedSetting(contextAlea, "token_reNew", "false"))) {
                        dataToSign = dataToSign + Token;
                        // The new token goes in the body only when it is part of the signed text.
                        Data.put("newToken", Token);
                    }
                    Data.put("function", "AMANSHS3VerifyCutsomerSign");
                    // A missing requestId or random value makes getString throw; the catch below
                    // logs it, and Data keeps only the fields put before the failure.
                    Data.put("requestId", response.getString("requestId"));
                    Data.put("model", model);
                    Data.put("version", versionRelease);
                    // Sends how many stored OTPs are still valid, counted the same way onResume
                    // counts them.
                    Data.put("otpCount", OTPManager.numberOtpStillValid(OTPManager.getOTPData(contextAlea), contextAlea));
                    Data.put("serialId", Utils.readSharedSetting(contextAlea, "user_serial", ""));

                    // get app version
                    Data.put("appVersion", versionName + " (" + versionCode + ")");

                    // NO_WRAP keeps the Base64 signature on one line with no line breaks.
                    Data.put("signature", Base64.encodeToString(Utils.Cypher_Rsa(contextAlea, dataToSign), Base64.NO_WRAP));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Sent whatever the catch above left in Data, with parameters in the same order as
                // the GetAlea request.
                new QrCodeActivity.VerifyCustomerAsyncTask().execute(MainActivity.ReqAdress, Data, contextAlea);
            }
        }
    }
}
