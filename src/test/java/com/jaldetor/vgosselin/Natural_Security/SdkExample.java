/*
 * Walks the SDK end to end against the local server: it gets a MatchOnWad instance for the
 * server's base URL, sets one printing listener per call, then runs signup, login and the account,
 * services and transactions calls. After each call it idles the looper, so that call's listener
 * has printed before the next call starts. It finishes by printing the OTP count and the first
 * valid code, then stops the server.
 */
package com.jaldetor.vgosselin.Natural_Security;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jaldetor.jaldetor.com.amanshs3lib.Utils.api.Account;
import jaldetor.jaldetor.com.amanshs3lib.Utils.api.MatchOnWad;
import jaldetor.jaldetor.com.amanshs3lib.Utils.api.Services;
import jaldetor.jaldetor.com.amanshs3lib.Utils.api.Transactions;

/**
 * The SDK as a caller uses it (README: "Use the SDK"): MatchOnWad against the back-end stand-in,
 * then signup, login and a few calls, each result printed by its listener. Not part of the
 * ordinary test run.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        AppHost.startWithServer();
        Context context = AppHost.context();
        // The instance is bound to this context, the server's base URL and "fr"; its account,
        // services, transactions and otps members carry every call below.
        MatchOnWad sdk = MatchOnWad.getInstance(context, AppHost.server.baseUrl(), "fr");

        // The listeners are static setters on each API class, so they must be set before the calls
        // whose results they print.
        Account.setmListenerSignup(r -> System.out.println("signup: " + r));
        Account.setmListenerLogin(r -> System.out.println("login: " + r));
        Account.setmListenerIsReferencedSmartphone(r -> System.out.println("isReferencedSmartphone: " + r));
        Services.setmListenerList(r -> System.out.println("services: " + r));
        Services.setmListenerPair(r -> System.out.println("pair: " + r));
        Transactions.setmListenerList(r -> System.out.println("transactions: " + r));

        // The login below needs the account this signup creates on the server.
        sdk.account.signup("alice@example.com", "alice", "1234");
        AppHost.idle();
        sdk.account.login("alice", "1234");
        AppHost.idle();
        sdk.account.isReferencedSmartphone();
        AppHost.idle();
        sdk.services.list();
        AppHost.idle();
        sdk.services.pair("1", "example");
        AppHost.idle();
        sdk.transactions.list(0, false);
        AppHost.idle();
        // Reads the codes stored on the phone by the signup and login above; it makes no server
        // call.
        System.out.println("otps left: " + sdk.otps.count() + ", first as QR text: " + sdk.otps.firstOTPValid());
        AppHost.server.stop();
    }
}
