package jaldetor.jaldetor.com.amanshs3lib.Utils;

import android.content.Context;
import android.util.Base64;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OTPManager{


    /**
     * Wraps each OTP string as {"otp":...,"used":false}. This replaces the whole stored list and
     * the revocation date. A list that is not a JSON array throws, and nothing is saved.
     */
    public static void saveRawOTPData(String OTPList,String RevocationDate,Context context) throws JSONException {
        String otp;



        JSONArray jArray = null;
        try {
            jArray = new JSONArray(OTPList);
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }


        JSONArray FormattedOtpList = new JSONArray();
        for (int i=0; i < jArray.length(); i++)
        {
            try {

                otp = jArray.getString(i);

                JSONObject otpsolo = new JSONObject();
                otpsolo.put("otp",otp);
                otpsolo.put("used",false);




                FormattedOtpList.put(otpsolo);



            } catch (JSONException e) {
                e.printStackTrace();
            }
        }




        Utils.saveSharedSetting(context,Preferences.OTP_RAW_DATA, FormattedOtpList.toString());
        Utils.saveSharedSetting(context, Preferences.OTP_REVOCATION_DATE, RevocationDate);
    }

    /**
     * Returns null when the stored text does not parse as a JSON array.
     */
    public static JSONArray getOTPData(Context _context){
        JSONArray array = null;
        try {
            array = new JSONArray(Utils.readSharedSetting(_context, Preferences.OTP_RAW_DATA, ""));
        } catch (JSONException e) {
        }

        return array;
    }

    /**
     * Marks the first unused OTP as used and stamps it. It then moves the entry to the end, so
     * unused entries stay in front, and persists the array. Returns null when none is left or the
     * array is null.
     */
    public static String GetFirstOTPNotUsed(JSONArray jsonArray, Context context){
        if(jsonArray != null){
            try {
                for (int i=0; i < jsonArray.length(); i++)
                {
                    JSONObject otp = jsonArray.getJSONObject(i);
                    if (otp.getBoolean("used") == false){
                        otp.remove("used");
                        otp.put("used",true);



                        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS zzz");
                        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Calendar cal = Calendar.getInstance();
                        // The time is formatted in UTC. The first 23 characters are exactly
                        // yyyy-MM-dd'T'HH:mm:ss.SSS (10 + 1 + 12). This drops the zone name before
                        // "Z" is appended.
                        String usedDate = timeFormat.format(cal.getTime()).substring(0, 23);


                        usedDate = usedDate + "Z";

                        otp.put("date",usedDate);

                        jsonArray.remove(i);
                        jsonArray.put(otp);



                        Utils.saveSharedSetting(context, Preferences.OTP_RAW_DATA, jsonArray.toString());
                        return otp.getString("otp");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;

    }

    /**
     * Counts unused entries. The result is 0 once the revocation date has passed, when the array
     * is null, or when an entry is malformed.
     */
    public static int numberOtpStillValid(JSONArray jsonArray, Context context){
        if(jsonArray != null){
            int count = 0 ;
            try {
                for (int i=0; i < jsonArray.length(); i++)
                {
                    JSONObject otp = jsonArray.getJSONObject(i);
                    if (otp.getBoolean("used") == false){
                        count++;
                    }
                }


                if (isRevocationDateValid(context))
                    return count;
                else
                    return 0;


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;

    }
    /**
     * Builds {"code","date"} for each used entry. A single malformed entry or a missing "date"
     * makes the whole result null.
     */
    public static JSONArray getOptArrayUsed(JSONArray jsonArray, Context context){

        if (jsonArray != null){
            JSONArray optArrayUsed = new JSONArray();

            try {


                for (int i=0; i < jsonArray.length(); i++){
                    JSONObject otp = jsonArray.getJSONObject(i);
                    if (otp.getBoolean("used") == true){

                        JSONObject usedOtp = new JSONObject();
                        usedOtp.put("code",otp.getString("otp"));
                        usedOtp.put("date",otp.getString("date"));


                        optArrayUsed.put(usedOtp);

                    }
                }



            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

            return optArrayUsed;
        }else{
            return null;
        }
    }

    /**
     * Expects a non-null array. The array is saved after every removal.
     */
    public static void  removeOptArrayUsed(JSONArray jsonArray,Context context){
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject otp = jsonArray.getJSONObject(i);
                if (otp.getBoolean("used") == true) {
                    jsonArray.remove(i);
                    // stay on this index, the next element has shifted into it
                    i--;
                    Utils.saveSharedSetting(context, Preferences.OTP_RAW_DATA, jsonArray.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


    }

    public static String FormatQrCodeOTP(String OTp, String userSesame){
        String encodedStringData;

        if (OTp == null)
            return null;
        else{
            // Layout: tag, sesame length, sesame bytes, OTP byte length, OTP bytes. Example: an
            // 8-char sesame and OTP "0A1B2C" give a0 02 08 <8 bytes> 03 0a 1b 2c, which is 15
            // bytes and 20 Base64 characters.
            byte[] tag = {(byte)0xa0,(byte)0x02};
            // toByteArray gives a minimal two's-complement form: one byte for lengths 0..127, two
            // bytes (leading 0x00) for 128..255.
            byte[] sesame = userSesame.getBytes();
            byte[] sesameSize = BigInteger.valueOf(sesame.length).toByteArray();
            // Two hex digits make one OTP byte, so the length prefix is half the string length.
            byte[] otpSize = BigInteger.valueOf(OTp.length()/2).toByteArray();
            byte[] otp = getByteArrayOtp(OTp);

            byte[] sesameFormat = concatByte(sesameSize,sesame);
            byte[] otpFormat = concatByte(otpSize, otp);

            byte[] tagAndSesame = concatByte(tag, sesameFormat);

            byte[] completeOtp = concatByte(tagAndSesame,otpFormat);
            encodedStringData = Base64.encodeToString(completeOtp, Base64.NO_WRAP);
        }

        return encodedStringData;
    }


    public static boolean isRevocationDateValid(Context context){

        boolean valid = false;
        String RevocationDate = Utils.readSharedSetting(context, Preferences.OTP_REVOCATION_DATE,"");

        try {
            // A stored value shorter than 23 characters throws here and counts as not valid.
            String Revoc = RevocationDate.substring(0,23);
            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Calendar cal = Calendar.getInstance();
            String currentTime = timeFormat.format(cal.getTime()).substring(0, 23);


            Date Current = timeFormat.parse(currentTime);
            Date Revocation = timeFormat.parse(Revoc);

            // Both times are read as UTC, the zone of the stored date's "Z" suffix, which is
            // ignored. Equal times still count as valid.
            if(Current.compareTo(Revocation) <= 0 )
                valid = true;
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        return valid;
    }

    /**
     * Concat two byte array together
     * @param a first byte array
     * @param b second byte array
     * @return concat of the two Byte array
     */
    private static  byte[] concatByte(byte[] a,byte[] b){
        int aLen = a.length;
        int bLen = b.length;

        byte[] c= new byte[aLen+bLen];

        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);


        return c;
    }

    private static byte[] getByteArrayOtp(String _OTP){
        return TD_str2hex(_OTP);
    }

    private static byte TD_char2hex(char c){

        if  ((c >= '0') && (c <= '9')) return (byte)(c - '0');

        if  ((c >= 'a') && (c <= 'f')) return (byte)(c - 'a' + 10);

        if  ((c >= 'A') && (c <= 'F')) return (byte)(c - 'A' + 10);

        // Any character that is not a hex digit counts as 0.
        return  0;

    }

    private static byte[] TD_str2hex(String str){

        byte[] OTP= new byte[(str.length()+1)/2];

        // Each pair of characters becomes one byte, high nibble first: "a5" gives 0xA5. The string
        // must hold an even number of hex digits.
        for (int i=0;i<OTP.length;i++) OTP[i]= (byte)(((TD_char2hex(str.charAt(i*2)) & 0x0F) << 4) |	(TD_char2hex(str.charAt(i*2+1)) & 0x0F));

        return OTP;

    }





}
