/*
 * Encodes a string as a QR code bitmap on a background thread. On the main thread it then sends
 * the used OTP list to the server for revocation and passes the bitmap to the listener. The
 * revocation runs in an inner task, which removes the used OTPs locally when the reply has no
 * "error" key. The listener is static, so every instance reports to whichever listener was set
 * last.
 */
package com.jaldetor.vgosselin.Natural_Security.Utils;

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
import com.jaldetor.vgosselin.Natural_Security.MainActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import jaldetor.jaldetor.com.amanshs3lib.Utils.OTPManager;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Request.RequestHandler;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;

public class QrCodeGenerator extends AsyncTask<Void, Void, Bitmap> {

    private String Data;
    private Context Context;
    /**
     * Static and shared by all instances; setting a new listener replaces the previous one.
     */
    private static OnGenerateQrCodeListener mListenerGenerateQrCode;

    public interface OnGenerateQrCodeListener {
        void onGenerateState(Bitmap bitmap);
    }

    public static void setListenerGenerateQrCode(OnGenerateQrCodeListener eventListener) {
        mListenerGenerateQrCode = eventListener;
    }


    public QrCodeGenerator(String _data, Context _context) {
        Data = _data;
        Context = _context;
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {

        Map<EncodeHintType, ErrorCorrectionLevel> hintMap = new HashMap<EncodeHintType, ErrorCorrectionLevel>();
        // Level L is the lowest error correction, leaving the most room for data at a given size.
        hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        Bitmap bmp;
        try {
            // The 150 by 150 size is a request; the bitmap takes its real width and height from
            // the matrix.
            BitMatrix bitMatrix = qrCodeWriter.encode(Data, BarcodeFormat.QR_CODE, 150, 150, hintMap);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            // RGB_565 has no alpha channel, which is enough for pure black and white pixels.
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        } catch (WriterException e) {
            e.printStackTrace();
            // A null bitmap still reaches onPostExecute, so revocation is sent and the listener
            // receives null.
            return null;
        }
        return bmp;
    }

    @Override
    protected void onPostExecute(Bitmap response) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("function", "AMANSHS3RevocOtp");
            jsonObject.put("serialId", Utils.readSharedSetting(Context, "user_serial", ""));
            jsonObject.put("otps", OTPManager.getOptArrayUsed(OTPManager.getOTPData(Context),Context));
        } catch (JSONException e) {
            e.printStackTrace();
            // If the payload can't be built, neither the revocation nor the listener call happens.
            return;
        }

        // The address, payload and context are passed in the order that doInBackground reads them
        // from objects[0] to objects[2].
        new RevocOtpAsyncTask().execute(MainActivity.ReqAdress, jsonObject, Context);

        if (mListenerGenerateQrCode != null) {
            mListenerGenerateQrCode.onGenerateState(response);
        }
    }


    public class RevocOtpAsyncTask extends AsyncTask<Object, Void, JSONObject> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected JSONObject doInBackground(Object... objects) {
            return RequestHandler.Send_to_server(objects[0], objects[1], objects[2]);
        }

        @Override
        protected void onPostExecute(JSONObject response) {

            super.onPostExecute(response);

            try {
                // A null response throws here and is caught below, so the local OTPs are kept.
                if(!response.has("error")){
                    OTPManager.removeOptArrayUsed(OTPManager.getOTPData(Context),Context);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



}
