/*
 * Static entry points, each starting one background request task and passing url, the JSON body
 * and the Context as the task's three execute arguments. The overloads without a WebView use tasks
 * from Services, Transactions, Account and Parameters. The overloads taking a WebView first store
 * it with RequestJs.setSavedWebView and then start the matching RequestJs task. GetSecretAnswers
 * and SetSecretAnswers are the exception: they store the WebView and then delegate to the
 * Account-based overloads. A new task is built per call because an AsyncTask instance can run only
 * once, and execute must be called from the main thread. All methods return void, so replies are
 * handled by the tasks.
 */
package jaldetor.jaldetor.com.amanshs3lib.Utils.Request;

import android.content.Context;
import android.webkit.WebView;

import org.json.JSONObject;

import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;
import jaldetor.jaldetor.com.amanshs3lib.Utils.api.Account;
import jaldetor.jaldetor.com.amanshs3lib.Utils.api.Parameters;
import jaldetor.jaldetor.com.amanshs3lib.Utils.api.Services;
import jaldetor.jaldetor.com.amanshs3lib.Utils.api.Transactions;

/**
 * Has no fields; apart from reading settings, the only shared state it touches is whatever
 * RequestJs.setSavedWebView keeps.
 */
public class RequestPointer {

	
	//#######################################
	//#########   Services             ################
	//#######################################	
	public static void Pairing(String url,JSONObject obj,Context context){
		// url is passed on as the first task argument, where the Authenticate and OAuthenticate
		// forms pass a stored address instead.
		Services.PostPairAsyncTask Pair = new Services.PostPairAsyncTask();
		Pair.execute(url, obj, context);
	}
	public static void OAuthenticate(String url,JSONObject obj,Context context){
		// url is ignored here. The URL is "adress_server" plus
		// "/api/1.0/app/customers/oauth2/auth", and an empty setting yields only that path.
		String Url_OAuth = Utils.readSharedSetting(context, "adress_server", "");
        Url_OAuth = Url_OAuth + "/api/1.0/app/customers/oauth2/auth" ;
		
		Services.PostOAuthenticateAsyncTask oAuth = new Services.PostOAuthenticateAsyncTask();
		oAuth.execute(Url_OAuth, obj, context);
	}	
	public static void Authenticate(String url,JSONObject obj,Context context){
		Services.PostAuthenticateAsyncTask Auth = new Services.PostAuthenticateAsyncTask();
        // url is ignored. The task gets "adress_request" as stored, with no path appended.
        Auth.execute(Utils.readSharedSetting(context, "adress_request", ""), obj, context);
	}
	/**
	 * Unlike OAuthenticate and Authenticate, passes the caller's url through unchanged.
	 */
	public static void Unpair(String url,JSONObject obj,Context context){
		Services.PostUnpairAsyncTask Unpair = new Services.PostUnpairAsyncTask();
		Unpair.execute(url, obj,context);
	}
	
	//#######################################
	//#########   Transactions             ################
	//#######################################	
	public static void Transactions(String url,JSONObject obj,Context context){
		// Transactions and Transaction differ only in the task class, PostGetTransactionsAsyncTask
		// versus PostGetTransactionAsyncTask; url and body are forwarded as given.
		Transactions.PostGetTransactionsAsyncTask getTrans = new Transactions.PostGetTransactionsAsyncTask();
		getTrans.execute(url, obj,context);
	}
	public static void Transaction(String url,JSONObject obj,Context context){
		Transactions.PostGetTransactionAsyncTask getTrans = new Transactions.PostGetTransactionAsyncTask();
		getTrans.execute(url, obj,context);
	}

	
	//#######################################
	//#########   Account Infos            ################
	//##########                                           ################
	//#######################################	
	public static void ChangePin(String url,JSONObject obj,Context context){
		// The Account tasks here receive only url, body and context; none of them gets a WebView
		// from this class.
		Account.PostChangePinAsyncTask changePin = new Account.PostChangePinAsyncTask();
		changePin.execute(url, obj,context);
	}
	
	public static void ChangeSesame(String url,JSONObject obj,Context context){
		Account.PostChangeSesameAsyncTask changeSesame = new Account.PostChangeSesameAsyncTask();
		changeSesame.execute(url, obj,context);
	}
	public static void GetSecretAnswers(String url,JSONObject obj,Context context) {
		// Same pattern as the other methods, with the task created and executed in one expression.
		new Account.getSecretQuestionsAsyncTask().execute(url,obj,context);
	}
	public static void SetSecretAnswers(String url,JSONObject obj,Context context){
		Account.setSecretQuestionsAsyncTask setSqa = new Account.setSecretQuestionsAsyncTask();
		setSqa.execute(url, obj,context);
	}
	/**
	 * CustomerInfosConfig, RegisterCustomerInfos and CustomerInfos forward unchanged to three
	 * separate Account task classes.
	 */
	public static void CustomerInfosConfig(String url,JSONObject obj,Context context){
		Account.customerInfoConfigAsyncTask CustomerConfig = new Account.customerInfoConfigAsyncTask();
		CustomerConfig.execute(url, obj,context);
	}
	public static void RegisterCustomerInfos(String url,JSONObject obj,Context context){
		Account.setCustomeInfoAsyncTask setCustomerInfo = new Account.setCustomeInfoAsyncTask();
		setCustomerInfo.execute(url, obj,context);
	}
	//customerInfos
	public static void CustomerInfos(String url,JSONObject obj,Context context){
		Account.customerInfosAsyncTask getCustomerInfo = new Account.customerInfosAsyncTask();
		getCustomerInfo.execute(url, obj,context);
	}
	
	//#######################################
	//#########   Parameters            ################
	//#######################################	
	public static void NotificationSettings(String url,JSONObject obj,Context context){
		// Last of the overloads without a WebView; the WebView overloads below reuse these names.
		Parameters.SendNotificationSettingsAsyncTask notification = new Parameters.SendNotificationSettingsAsyncTask();
		notification.execute(url, obj,context);
	}
	
	//#######################################
	//#########   Services             ################
	//##########                                           ################
	//#######################################	
	public static void Pairing(String url,JSONObject JsonObject,Context  context,WebView savedwebview){
		// Every WebView overload calls setSavedWebView before starting or delegating its task, so
		// whatever RequestJs keeps is set before execute is called.
		RequestJs.setSavedWebView(savedwebview);
		// Pairing and Authenticate use the same task class, built directly with the context and
		// WebView; only url and JsonObject differ between the two calls.
		RequestJs.ServiceConnectAuthenticateAsyncTask servicePair = new RequestJs.ServiceConnectAuthenticateAsyncTask(context,savedwebview);
		servicePair.execute(url, JsonObject,context);
	}
	/**
	 * Unlike the three-argument Authenticate, this forwards the caller's url instead of the stored
	 * "adress_request".
	 */
	public static void Authenticate(String url,JSONObject JsonObject,Context context,WebView savedwebview){
		RequestJs.setSavedWebView(savedwebview);
		RequestJs.ServiceConnectAuthenticateAsyncTask serviceAuthenticate = new RequestJs.ServiceConnectAuthenticateAsyncTask(context,savedwebview);
		serviceAuthenticate.execute(url, JsonObject,context);
	}
	public static void Unpair(String url,JSONObject JsonObject,Context context,WebView savedwebview){
		RequestJs.setSavedWebView(savedwebview);
		// This task is built with no arguments, so the WebView reaches RequestJs only through
		// setSavedWebView above; the same holds for the other no-argument RequestJs tasks below.
		RequestJs.PostUnpairAsyncTask Unpair = new RequestJs.PostUnpairAsyncTask();
		Unpair.execute(url, JsonObject,context);
	}
	//#######################################
	//#########   Transactions             ################
	//##########                                           ################
	//#######################################	
	public static void Transactions(String url,JSONObject JsonObject,Context context,WebView savedwebview){
		// Mirrors the Transactions overload without a WebView, but starts the RequestJs task
		// instead.
		RequestJs.setSavedWebView(savedwebview);
		RequestJs.PostGetTransactionsAsyncTask getTransactions = new RequestJs.PostGetTransactionsAsyncTask();
		getTransactions.execute(url, JsonObject,context);
	}
	public static void Transaction(String url,JSONObject JsonObject,Context context,WebView savedwebview){
		RequestJs.setSavedWebView(savedwebview);
		RequestJs.PostGetTransactionAsyncTask getTransaction = new RequestJs.PostGetTransactionAsyncTask();
		getTransaction.execute(url, JsonObject,context);
	}	
	
	//#######################################
	//#########   Account Infos            ################
	//##########                                           ################
	//#######################################	
	public static void ChangePin(String url,JSONObject JsonObject,Context context,WebView savedwebview){
		// PIN and sesame changes follow the same two steps: store the WebView, then start the
		// RequestJs task.
		RequestJs.setSavedWebView(savedwebview);
		RequestJs.PostChangePinAsyncTask changePin = new RequestJs.PostChangePinAsyncTask();
		changePin.execute(url, JsonObject,context);
	}
	public static void ChangeSesame(String url,JSONObject JsonObject,Context context,WebView savedwebview){
		RequestJs.setSavedWebView(savedwebview);
		RequestJs.PostChangeSesameAsyncTask changeSesame = new RequestJs.PostChangeSesameAsyncTask();
		changeSesame.execute(url, JsonObject,context);
	}
	public static void GetSecretAnswers(String url,JSONObject JsonObject,Context context,WebView savedwebview){
		RequestJs.setSavedWebView(savedwebview);
		// Resolves to the three-argument overload, so the request runs in
		// Account.getSecretQuestionsAsyncTask and the WebView is only stored in RequestJs.
		GetSecretAnswers(url, JsonObject, context);
	}
	public static void SetSecretAnswers(String url,JSONObject JsonObject,Context context,WebView savedwebview){
		RequestJs.setSavedWebView(savedwebview);
		// Likewise runs Account.setSecretQuestionsAsyncTask rather than a RequestJs task.
		SetSecretAnswers(url, JsonObject, context);
	}
	public static void RegisterCustomerInfos(String url,JSONObject JsonObject,Context context,WebView savedwebview){
		RequestJs.setSavedWebView(savedwebview);
		// RegisterCustomerInfos, CustomerInfosConfig and CustomerInfos map to RequestJs task
		// classes with the same names as the Account ones used above.
		RequestJs.setCustomeInfoAsyncTask setCustomerInfo = new RequestJs.setCustomeInfoAsyncTask();
		setCustomerInfo.execute(url, JsonObject,context);
	}
	public static void CustomerInfosConfig(String url,JSONObject JsonObject,Context context,WebView savedwebview){
		RequestJs.setSavedWebView(savedwebview);
		RequestJs.customerInfoConfigAsyncTask CustomerConfig = new RequestJs.customerInfoConfigAsyncTask();
		CustomerConfig.execute(url, JsonObject,context);
	}
	public static void CustomerInfos(String url,JSONObject JsonObject,Context context,WebView savedwebview){
		RequestJs.setSavedWebView(savedwebview);
		RequestJs.customerInfosAsyncTask getCustomerInfo = new RequestJs.customerInfosAsyncTask();
		getCustomerInfo.execute(url, JsonObject,context);	
	}
	
	//#######################################
	//#########   Parameters            ################
	//##########                                           ################
	//#######################################	
	public static void NotificationSettings(String url,JSONObject JsonObject,Context context,WebView savedwebview){
		// Last WebView overload; it keeps the same store-then-execute order as the others.
		RequestJs.setSavedWebView(savedwebview);
		RequestJs.SendNotificationSettingsAsyncTask notification = new RequestJs.SendNotificationSettingsAsyncTask();
		notification.execute(url, JsonObject,context);	
	}
	
}
