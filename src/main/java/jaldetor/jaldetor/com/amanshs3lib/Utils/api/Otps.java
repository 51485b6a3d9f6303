/*
 * Serves the one-time codes kept by OTPManager: it counts the still-valid ones and formats the
 * first unused one with the stored user_sesame value. It also renders any text as a QR bitmap on a
 * background thread. After each render, the used codes are posted to the server for revocation,
 * and they are removed locally only if the answer has no "error" key. Then the bitmap goes to the
 * single static listener.
 */
package jaldetor.jaldetor.com.amanshs3lib.Utils.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import jaldetor.jaldetor.com.amanshs3lib.Utils.OTPManager;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Request.RequestHandler;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;

public class Otps {

    private Context context;
    /**
     * This is static and shared by all instances; the last listener set is the only one called.
     */
    private static OnResultGenerateQrCode mListenerGenerateQrCode;

    /* Interface in order to return value via callback */
    public static void setmListenerGenerateQrCode(OnResultGenerateQrCode eventListener) {
        mListenerGenerateQrCode = eventListener;
    }

    private static Otps instance = null;

    /**
     * Only the first call creates the object, and later calls ignore their context.
     */
    public static Otps getInstance(Context context) {
        if (instance == null) {
            Log.d("Static", "instanciation Enrolment");
            instance = new Otps(context);
        }
        return instance;
    }

    public Otps(Context _context) {
        context = _context;
    }

    /* Return the number of current valid otps */
    public int count() {
        return OTPManager.numberOtpStillValid(OTPManager.getOTPData(context), context);
    }

    /* Return the first valid non used otps */
    public String firstOTPValid() {
        return OTPManager.FormatQrCodeOTP(OTPManager.GetFirstOTPNotUsed(OTPManager.getOTPData(context), context), Utils.readSharedSetting(context, "user_sesame", ""));
    }

    public void generateQRCodeWithUrl(String url) {
        // The text is encoded as given; the revocation request is sent later from onPostExecute,
        // whatever the text was.
        new GenerateQrCodeAsyncTask().execute(url);
    }

    //Generate the qrCode in async
    private class GenerateQrCodeAsyncTask extends AsyncTask<Object, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Object... params) {
            String Data = (String) params[0];
            Map<EncodeHintType, ErrorCorrectionLevel> hints = new HashMap<>();
            // Level L is the lowest QR error-correction level, which gives the fewest modules for
            // a given text.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            BitMatrix bitMatrix = null;
            Bitmap bitmap = null;
            try {
                // 150 by 150 is the requested size, and the loops below use the matrix's own width
                // and height.
                bitMatrix = qrCodeWriter.encode(Data, BarcodeFormat.QR_CODE, 150, 150, hints);
                int width = bitMatrix.getWidth();
                int height = bitMatrix.getHeight();
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < height; y++) {
                        // Each module is copied one pixel at a time: set bits become black and
                        // clear bits white, so the bitmap matches the matrix exactly.
                        bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                    }
                }
            } catch (WriterException e) {
                e.printStackTrace();
                // When encoding fails, the listener later receives null instead of a bitmap.
                bitmap = null;
            }
            return bitmap;
        }

        //call callback method
        @Override
        protected void onPostExecute(Bitmap image) {
            super.onPostExecute(image);
            JSONObject Data = new JSONObject();
            try {
                Data.put("function", "AMANSHS3RevocOtp");
                Data.put("serialId", Utils.readSharedSetting(context, "user_serial", ""));
                Data.put("otps", OTPManager.getOptArrayUsed(OTPManager.getOTPData(context), context));
            } catch (JSONException e) {
                e.printStackTrace();
                // Returning here skips both the revocation request and the listener call, so the
                // caller gets no bitmap for this render.
                return;
            }
            // The revocation is started before the listener runs, and its answer arrives later on
            // its own task.
            new RevocOtpAsyncTask().execute(Utils.readSharedSetting(context, "adress_request", ""), Data, context);
            if (mListenerGenerateQrCode != null) {
                mListenerGenerateQrCode.ProcessResult(image);
            }
        }
    }

    /* Post the revoc of OTP Async */
    public class RevocOtpAsyncTask extends AsyncTask<Object, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Object... params) {
            return RequestHandler.Send_to_server(params[0], params[1], params[2]);
        }

        //Manage the Response
        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);

            try {
                // A null response throws here and is caught below, so the used codes stay stored
                // when no answer came back.
                if (!response.has("error")) {
                    OTPManager.removeOptArrayUsed(OTPManager.getOTPData(context), context);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /* Interface for callback feedback */
    public interface OnResultGenerateQrCode {
        void ProcessResult(Bitmap qrBitmap);
    }

}
