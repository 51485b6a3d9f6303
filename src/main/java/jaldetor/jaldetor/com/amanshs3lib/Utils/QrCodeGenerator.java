/*
 * Renders a text payload as a QR code bitmap on a worker thread, then reports used OTPs to a
 * server and hands the bitmap to a listener. A caller builds it with the payload and a Context and
 * runs execute with the request address as the first parameter. After drawing, the UI-thread step
 * posts a revocation request. When the reply has no "error" key, used OTP entries are dropped from
 * storage.
 */
package jaldetor.jaldetor.com.amanshs3lib.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;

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

import jaldetor.jaldetor.com.amanshs3lib.Utils.Request.RequestHandler;

public class QrCodeGenerator extends AsyncTask<Object,Void,Bitmap> {

    public interface OnGenerateQrCodeListener {
        public void onGenerateState(Bitmap response);
    }

    /**
     * Static, so one listener serves every instance and the last one set wins. Set it before
     * execute or the bitmap is dropped.
     */
    private static OnGenerateQrCodeListener mListenerGenerateQrCode;

    public static void setmListenerGenerateQrCode(OnGenerateQrCodeListener eventListener)
    {
        mListenerGenerateQrCode = eventListener;
    }

    private String Data;
    private String ReqAdress;
    private Context context;


    public QrCodeGenerator(String _data, Context _context){
        Data = _data;
        context = _context;
    }

    @Override
    protected Bitmap doInBackground(Object... params) {

        // Kept for onPostExecute, which passes it on to the revocation task.
        ReqAdress = (String)params[0];

        Map<EncodeHintType, ErrorCorrectionLevel> hints = new HashMap<>();

        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);

        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        try {

            // Low error correction leaves more room for data. The size actually produced is read
            // back from the matrix below instead of assuming 150.
            BitMatrix bitMatrix = qrCodeWriter.encode(Data, BarcodeFormat.QR_CODE,150,150,hints);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }

            return bmp;
        } catch (WriterException e) {
            e.printStackTrace();
        }



        // When encoding fails the task yields null, and onPostExecute still sends the revocation
        // request and passes null to the listener.
        return null;
    }




    @Override
    protected void onPostExecute(Bitmap response) {

        JSONObject Data = new JSONObject();
        try {
            Data.put("function","AMANSHS3RevocOtp");
            Data.put("serialId",Utils.readSharedSetting(context,Preferences.PREF_USER_SERIAL,""));
            Data.put("otps",OTPManager.getOptArrayUsed(OTPManager.getOTPData(context), context));
        } catch (JSONException e) {
            e.printStackTrace();
            // A failure while building the request skips both the request and the listener call.
            return;
        }


        RevocOtpAsyncTask revocAsyncTask = new RevocOtpAsyncTask();
        revocAsyncTask.execute(ReqAdress,Data,context);

        if (mListenerGenerateQrCode != null)
            mListenerGenerateQrCode.onGenerateState(response);
    }




    public class RevocOtpAsyncTask extends AsyncTask<Object, Void, JSONObject>
    {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        // automatically done on worker thread (separate from UI thread)
        @Override
        protected JSONObject doInBackground(Object... params) {
            return RequestHandler.Send_to_server(params[0], params[1], params[2]);
        }
        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            try {

                // A null response throws here and is caught, so used OTPs stay stored until a
                // later report succeeds.
                if(!response.has("error")){
                    OTPManager.removeOptArrayUsed(OTPManager.getOTPData(context), context);
                }

            }catch (Exception e){
                e.printStackTrace();
            }


        }
    }

}
