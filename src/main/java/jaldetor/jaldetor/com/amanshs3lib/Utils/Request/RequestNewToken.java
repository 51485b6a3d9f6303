/*
 * Renews the stored token and OTP data for the page shown in a WebView, in two server round trips.
 * getNewToken marks "auth_finish" as "false", builds an AMANSHS3PushResponse request with the
 * caller's requestId and posts it to the sendCommand address. PostGetNewTokenAsyncTask stores any
 * OTPs, updates the smart token through the Command library when the user is enrolled, then posts
 * a second request carrying the server's requestId. PostConfirmNewTokenAsyncTask then answers the
 * page with a pushResponse message. "auth_finish" is set back to "true" on the handled exits, so
 * it acts as a busy flag, and failures reach the page through CaseException.
 */
package jaldetor.jaldetor.com.amanshs3lib.Utils.Request;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;

import com.jaldetor.blelibrary.BleUtils.Command;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import jaldetor.jaldetor.com.amanshs3lib.R;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Logger;
import jaldetor.jaldetor.com.amanshs3lib.Utils.OTPManager;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;

public class RequestNewToken {
		
    private String ReqAdress;
    private Context context;

    /**
     * Static, so one listener is shared by every instance; each setmListenerRenewOtp call replaces
     * the previous one, and passing null turns the callback off.
     */
    private static OnOTPRenewListener mListenerRenewOtp;
	
	public static final String TAG = "App";
	private String requestId;
	/**
	 * Set by getNewToken and read in PostGetNewTokenAsyncTask.onPostExecute, so getNewToken must
	 * have run before that task's reply is handled.
	 */
	private Command command;	
	private WebView savedWebView;
	
	/**
	 * Listener pour prevenir que les OTP sont bien renouvelés
	 */
	public interface OnOTPRenewListener {
		public abstract void OnOTPRenew();
	}	
		
	public static void setmListenerRenewOtp(OnOTPRenewListener eventlistener) {
		mListenerRenewOtp = eventlistener;				
	}
	
	public RequestNewToken(String requestId_ ,Context context_ ,WebView SavedWebView){
		
		this.requestId=requestId_;
		this.savedWebView = SavedWebView;
		this.context = context_;
		
		ReqAdress = Utils.readSharedSetting(this.context, "adress_request", "");
		// For a stored address A this becomes A/<lge string>/v1/smartphone/sendCommand, and both
		// tasks post here; an empty setting leaves a path starting with "/".
		ReqAdress = ReqAdress + "/" + context.getString(R.string.lge) + "/v1/smartphone/sendCommand";
	}	
	
	public void getNewToken()
	{
		// Marks the exchange as running; the handled exits below reset it to "true", and on the
		// success path that happens only once the confirm reply arrives.
		Utils.saveSharedSetting(this.context, "auth_finish", "false");
		
		String sesame = Utils.readSharedSetting(context, "user_sesame", "");
		Calendar cal = Calendar.getInstance();
		// Current time as epoch milliseconds, written as a decimal string.
		String Timestamp = Long.toString(cal.getTime().getTime());					
		JSONObject auth = new JSONObject();
		
		// A failure here is reported to the page and ends the exchange before the request is sent.
		try {
			command = Command.getInstance(context,sesame);
		} catch (Exception e) {
			e.printStackTrace();
			CaseException("pushResponse");
			Utils.saveSharedSetting(this.context, "auth_finish", "true");
			return;
		}
		
		try {
			auth.put("function","AMANSHS3PushResponse");
			auth.put("requestId",this.requestId);			
			auth.put("timestamp", Timestamp);
		} catch (JSONException e) {
			e.printStackTrace();
			CaseException("pushResponse");
			Utils.saveSharedSetting(this.context, "auth_finish", "true");
			return;
		}				
			
		// doInBackground reads these by index: address, body, context.
		new PostGetNewTokenAsyncTask().execute(this.ReqAdress, auth, this.context);
	}	
			
	private class PostGetNewTokenAsyncTask extends AsyncTask<Object, Void, JSONObject> {
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
		}
		

		@Override
		protected JSONObject doInBackground(Object... params) {
			// Runs off the main thread; the reply, or null, is handed to onPostExecute on the main
			// thread.
			return RequestHandler.Send_to_server(params[0], params[1], params[2]);
		}

		@Override
		protected void onPostExecute(JSONObject response) {
			super.onPostExecute(response);
			Logger PushLogger = new Logger(context);
			
			// A null reply ends the exchange here, with no confirm: the page gets the error and
			// "auth_finish" is set back to "true".
			if (response != null) {

				try {
					
					if(response.has("otps")){
						Log.d("LIB","otps received");
				
						// Both settings are cleared before saving; if "revocationDate" is missing,
						// getString throws after this point and the catch below reports the error
						// with both OTP settings left empty.
						Utils.saveSharedSetting(context, "OTP_Data", "");
						Utils.saveSharedSetting(context, "OTP_Revoc_Date", "");
						
						OTPManager.saveRawOTPData(response.getString("otps"),response.getString("revocationDate"),context);
						
						PushLogger.append("#renew", "Otp renew");
						
						if(mListenerRenewOtp != null) { mListenerRenewOtp.OnOTPRenew(); }
					}
							
					// Checked after the OTP block, so OTPs in a reply that also carries an error
					// are still saved and the listener still fires, but no confirm is sent.
					if(response.has("error")){		
						PushLogger.append("#renew", "error onGetNewToken response : "+response.getString("error"));
						Utils.saveSharedSetting(context, "auth_finish", "true");
						return;
					}
					
					// For an enrolled user, a missing "token", "mask" or "oldToken" throws
					// JSONException and ends in CaseException; for other users the reply goes
					// straight to the confirm step.
					if(Boolean.valueOf(Utils.readSharedSetting(context, "User_Enrolled", "false"))){
						String Token = response.getString("token");
						String Mask =  response.getString("mask");
						String OldToken = response.getString("oldToken");
						
						if(response.has("proof")){
							PushLogger.append("#renew", "getNewToken response has proof");
							Utils.saveSharedSetting(context, "alea_proof", response.getString("proof"));
						}
						
						// Equal tokens end the exchange without updating the library or sending
						// the confirm, and drop any proof saved just above.
						if(Token.equals(OldToken)){
							//TODO tokens egaux => return success
							Utils.saveSharedSetting(context, "auth_finish", "true");
							Utils.deleteSharedKey(context, "alea_proof");
							return;
						}
						
						// The three hex strings are passed as byte arrays: old token first, then
						// the new token, then the mask.
						command.Library.LibCryptoWpd_updateSmartToken(Utils.hexStringToByteArray(OldToken),
								Utils.hexStringToByteArray(Token),
								Utils.hexStringToByteArray(Mask));
						PushLogger.append("#renew", "LibCryptoWpd_updateSmartToken");
					}						
				} catch (JSONException e) {
					e.printStackTrace();
					CaseException("pushResponse");
					Utils.saveSharedSetting(context, "auth_finish", "true");
					return;
				}
				
				
				Calendar cal = Calendar.getInstance();
				String Timestamp = Long.toString(cal.getTime().getTime());					
				JSONObject auth = new JSONObject();
				
				try {
					auth.put("function", "AMANSHS3PushResponse");
					// Uses the requestId from the reply, not the one given to the constructor; a
					// reply without it ends in CaseException.
					auth.put("requestId", response.getString("requestId"));			
					auth.put("timestamp", Timestamp);
					
				} catch (JSONException e) {
					e.printStackTrace();
					CaseException("pushResponse");
					Utils.saveSharedSetting(context, "auth_finish", "true");
					return;
				}				
					
				new PostConfirmNewTokenAsyncTask().execute(ReqAdress, auth, context);
			
			} else {
				CaseException("pushResponse");
				Utils.saveSharedSetting(context, "auth_finish", "true");
			}
	
		}

	}
			
	private class PostConfirmNewTokenAsyncTask extends AsyncTask<Object, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Object... params) {
			return RequestHandler.Send_to_server(params[0], params[1], params[2]);
		}

		@Override
		protected void onPostExecute(JSONObject response) {
			super.onPostExecute(response);
			// Set first, so the flag is reset even when building Data fails below.
			Utils.saveSharedSetting(context, "auth_finish", "true");
			Logger PushLogger = new Logger(context);
			PushLogger.append("#renew", "reponse ConfirmNewToken");
			
			JSONObject Data = new JSONObject();
			try {
				Data.put("command", "pushResponse");
				Data.put("type", "push_type_token");
				Data.put("silent", false);		
			}catch (JSONException e) {
				e.printStackTrace();
				CaseException("pushResponse");
				return;
			}
			
			// Only the stored proof depends on the reply; the page gets the same message for a
			// null reply, an error reply or a success.
			if(response != null && !response.has("error")){
				PushLogger.append("#renew", "no error , delete proof");
				Utils.deleteSharedKey(context, "alea_proof");	
			}
			
			// Data's JSON text is inlined as an object literal in the executeResponse call that
			// the WebView runs.
			final String javascript = "javascript: window.naturalSecurity.executeResponse("+Data.toString()+")";
            savedWebView.loadUrl(javascript);			
		}		

	}	
		
	/**
	 * Sends a request-building failure, or a missing first reply, to the page through
	 * executeResponse. Callers here always pass "pushResponse".
	 */
	private void CaseException(String Command){
		
		// The message is a JavaScript object literal with single quotes, not strict JSON, so it is
		// only valid once evaluated as script in the page.
		String error = "{ 'command':'" + Command + "','error':'un probleme est survenue lors de la creation de la requete' }";		
		final String javascript = "javascript: window.naturalSecurity.executeResponse("+error+")";
        savedWebView.loadUrl(javascript);
    
	}
		
}
