/*
 * Part of the back-end server's stand-in (see BackendServer): a plain stand-in for the app's
 * sign-in service, for the launcher and the tests, not a rebuild of the real server.
 */
package standin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The in-memory state of the stand-in back-end and its answer to each "function" the app posts.
 * The HTTP threads share one Backend, so every entry point is synchronized. Signup, Login and a
 * restore log the cookie session in; the calls that read or change account data need that login.
 *
 * Error codes: 5000 wrong or incomplete request, 5001 account removed or unknown (device check),
 * 5002 bad signature, 5003 wrong PIN or e-mail, 5004 login required, 5005 unknown requestId,
 * 5006 sesame unknown or taken, 5007 wrong secret answers, 5008 unknown service, transaction,
 * acceptor, serial id or OTP.
 */
final class Backend {

    private static final String CREATING = "CREATING";
    private static final String ACTIVE = "ACTIVE";
    private static final String REMOVED = "REMOVED";

    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    /** Service 1's pairing screen: the HTML that ServiceActivity shows, with its pairing button. */
    private static final String PAIRING_SCREEN = "<html><body><h1>Banque Exemple</h1>"
            + "<button onclick=\"naturalSecurity.pairingResult('1', {dataSPSP: 'banque-1'})\">Appairer</button>"
            + "</body></html>";
    private static final int OTP_COUNT = 10;
    private static final int PAGE_SIZE = 20;

    /** Secret questions offered to every account: id, text. */
    private static final String[][] QUESTIONS = {
            {"1", "Nom de votre premier animal ?"},
            {"2", "Ville de naissance de votre mère ?"},
            {"3", "Nom de votre école primaire ?"}};
    /** Customer infos an account may register: key, label. */
    private static final String[][] INFO_FIELDS = {
            {"FIRSTNAME", "Prénom"}, {"LASTNAME", "Nom"}, {"EMAIL", "E-mail"}, {"PHONE", "Téléphone"}};

    static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A cookie session; account is set once the session has logged in. */
    static final class Session {
        Account account;
    }

    private static final class Account {
        String sesame;
        String pin;
        PublicKey publicKey;
        String deviceToken;
        String serialId;
        String smartToken;
        String status;
        List<String> otps = new ArrayList<>();
        Map<String, String> infos = new LinkedHashMap<>();
        Map<String, String> answers = new LinkedHashMap<>();
        Map<String, Boolean> notifications = new LinkedHashMap<>();
        Map<String, String> paired = new LinkedHashMap<>();
        List<JSONObject> transactions = new ArrayList<>();
        /** Smart token and proof handed out by a renewal that is not confirmed yet. */
        String nextToken = "";
        String proof = "";
    }

    /**
     * A request id handed out by the server. Kinds: "token" (renewal push), "confirm" (renewal
     * confirmation), "ansd" (ANSD push), "questions" (questions then new PIN), "push" (any other
     * push), "recover" (answers then restore).
     */
    private static final class Pending {
        final String kind;
        final Account account;
        String stage;
        String token = "";

        Pending(String kind, Account account, String stage) {
            this.kind = kind;
            this.account = account;
            this.stage = stage;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final String baseUrl;
    private final String serviceUuid;
    private final String beaconUuid;
    private final Map<String, Account> bySesame = new HashMap<>();
    private final Map<String, Account> bySerial = new HashMap<>();
    private final Set<String> retiredSerials = new HashSet<>();
    private final Map<String, String> aleas = new HashMap<>();
    private final Map<String, Pending> pending = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private int logCount;
    private final String started = now();
    private int lastTransaction;

    Backend(String baseUrl) {
        this.baseUrl = baseUrl;
        String tail = hex(6).toLowerCase(Locale.ROOT);
        serviceUuid = "54440000-0000-1000-8000-" + tail;
        beaconUuid = UUID.randomUUID().toString();
    }

    // ---- sessions and pushes (used by BackendServer) ----

    synchronized Session session(String id) {
        return id == null ? null : sessions.get(id);
    }

    synchronized String newSession() {
        String id = hex(16);
        sessions.put(id, new Session());
        return id;
    }

    /** Records a push for the account and returns the data the push carries to the app. */
    synchronized JSONObject push(String sesame, String type) {
        Account a = bySesame.get(key(sesame));
        if (a == null || a.status.equals(REMOVED)) {
            throw new IllegalArgumentException("no active account for " + sesame);
        }
        String kind = switch (type) {
            case "push_type_token" -> "token";
            case "push_type_auth_ansd" -> "ansd";
            case "push_type_questions" -> "questions";
            default -> "push";
        };
        Pending p = new Pending(kind, a, kind.equals("questions") ? "signature" : "");
        p.token = hex(16);
        String requestId = register(p);
        JSONObject data = obj("type", type, "requestId", requestId);
        switch (kind) {
            case "ansd" -> with(data, "token", p.token, "label", "Paiement en ligne à confirmer",
                    "initiatingEntity", "SPS");
            case "questions" -> with(data, "token", p.token);
            case "push" -> with(data, "gcm.notification.body", "Demande de confirmation");
            default -> { }
        }
        return data;
    }

    // ---- the functions ----

    synchronized Object call(Session s, JSONObject in) throws Failure {
        String function = in.optString("function");
        return switch (function) {
            case "AMANSHS3GetEnvironment" -> obj("serviceUUID", serviceUuid, "beaconUUID", beaconUuid);
            case "AMANSHS3GetAlea" -> alea();
            case "AMANSHS3VerifyCutsomerSign" -> verifyCustomer(in);
            case "AMANSHS3Login" -> login(s, in);
            case "AMANSHS3Signup" -> signup(s, in);
            case "AMANSHS3GenerateDK" -> generateDk(s);
            case "AMANSHS3IsSesameAvailable" -> sesameAvailable(in);
            case "AMANSHS3VerifyCustomerinfos" -> resendMail(in);
            case "AMANSHS3CancelSignup" -> cancelSignup(s, in);
            case "AMANSHS3ChangePin" -> changePin(s, in);
            case "AMANSHS3ChangeSesame" -> changeSesame(s, in);
            case "AMANSHS3BlockAccount" -> blockAccount(in);
            case "AMANSHS3PushResponse" -> pushResponse(in);
            case "AMANSHS3CustomerInfos" -> obj("infos", new JSONObject(loggedIn(s).infos));
            case "AMANSHS3CustomerInfosConfig" -> infosConfig(s);
            case "AMANSHS3RegisterCustomerInfos" -> registerInfos(s, in);
            case "AMANSHS3GetSecretQuestions" -> secretQuestions(s);
            case "AMANSHS3SetSecretAnswers" -> setSecretAnswers(s, in);
            case "AMANSHS3Next" -> next(s, in);
            case "AMANSHS3RecoverAccount" -> recover(in);
            case "AMANSHS3ListServices" -> listServices(s, in);
            case "AMANSHS3Pairing" -> pairing(s, in);
            case "AMANSHS3Unpair" -> unpair(s, in);
            case "AMANSHS3Authenticate" -> authenticate(s, in);
            case "AMANSHS3OAuthenticate" -> oauthenticate(s, in);
            case "AMANSHS3GetTransactions" -> transactions(s, in);
            case "AMANSHS3GetTransaction" -> transaction(s, in);
            case "AMANSHS3NotificationSettings" -> notificationSettings(s, in);
            case "AMANSHS3RevocOtp" -> revokeOtps(in);
            case "APPHS3ListOnlineAcceptors" -> listAcceptors(in);
            case "APPHS3SelectOnlineAcceptor" -> selectAcceptor(in);
            default -> throw new Failure(5000, "Fonction inconnue : " + function);
        };
    }

    private JSONObject alea() {
        String requestId = UUID.randomUUID().toString();
        String value = hex(16);
        aleas.put(requestId, value);
        return obj("random", value, "requestId", requestId);
    }

    private JSONObject verifyCustomer(JSONObject in) throws Failure {
        String value = takeAlea(in);
        String serialId = in.optString("serialId");
        if (retiredSerials.contains(serialId)) {
            return obj("referenced", "false");
        }
        Account a = bySerial.get(serialId);
        if (a == null || a.status.equals(REMOVED)) {
            throw new Failure(5001, "Compte supprimé ou inconnu");
        }
        String newToken = in.optString("newToken");
        checkSignature(a, key(a.sesame) + value + a.deviceToken + newToken, in);
        if (!newToken.isEmpty()) {
            a.deviceToken = newToken;
        }
        if (!a.proof.isEmpty() && a.proof.equals(in.optString("proof"))) {
            applyRenewal(a);
        }
        return obj("referenced", "true", "status", a.status);
    }

    private JSONObject login(Session s, JSONObject in) throws Failure {
        String value = takeAlea(in);
        Account a = existing(need(in, "sesame"));
        checkPin(a, in.optString("pin"));
        checkSignature(a, key(a.sesame) + value + a.deviceToken, in);
        s.account = a;
        return obj("sesame", a.sesame, "serialId", a.serialId, "status", a.status);
    }

    private JSONObject signup(Session s, JSONObject in) throws Failure {
        String sesame = need(in, "sesame").trim();
        if (bySesame.containsKey(key(sesame))) {
            throw new Failure(5006, "Ce sésame est déjà utilisé");
        }
        Account a = new Account();
        a.sesame = sesame;
        a.pin = validPin(need(in, "pin"));
        a.publicKey = publicKey(need(in, "publicKey"));
        a.deviceToken = in.optString("deviceToken");
        a.serialId = newSerial();
        a.smartToken = hex(16);
        a.status = CREATING;
        bySesame.put(key(sesame), a);
        bySerial.put(a.serialId, a);
        s.account = a;
        JSONObject out = obj("sesame", a.sesame, "serialId", a.serialId, "token", a.smartToken,
                "status", a.status);
        return newOtps(a, out);
    }

    private JSONObject generateDk(Session s) throws Failure {
        Account a = loggedIn(s);
        a.status = ACTIVE;
        return obj("dk", hex(16), "alea", hex(16), "serialIdKey", hex(16));
    }

    private JSONObject sesameAvailable(JSONObject in) throws Failure {
        String sesame = need(in, "sesame").trim();
        return obj("sesame", sesame, "available", !bySesame.containsKey(key(sesame)));
    }

    private JSONObject resendMail(JSONObject in) throws Failure {
        Account a = activeBySerial(need(in, "serialId"));
        return obj("serialId", a.serialId, "status", a.status, "mailSent", a.infos.containsKey("EMAIL"));
    }

    private JSONObject cancelSignup(Session s, JSONObject in) throws Failure {
        Account a = loggedIn(s);
        if (!key(a.sesame).equals(key(need(in, "sesame")))) {
            throw new Failure(5006, "Sésame inconnu");
        }
        bySesame.remove(key(a.sesame));
        remove(a);
        s.account = null;
        return obj("sesame", a.sesame, "status", a.status);
    }

    /** With pin and newPin it changes the PIN; with only serialId it starts the questions procedure. */
    private JSONObject changePin(Session s, JSONObject in) throws Failure {
        Account a = loggedIn(s);
        if (!in.has("pin") && in.has("serialId")) {
            if (!a.serialId.equals(in.optString("serialId"))) {
                throw new Failure(5008, "Numéro de série inconnu");
            }
            return push(a.sesame, "push_type_questions");
        }
        checkPin(a, in.optString("pin"));
        a.pin = validPin(need(in, "newPin"));
        return obj("changed", true);
    }

    private JSONObject changeSesame(Session s, JSONObject in) throws Failure {
        Account a = loggedIn(s);
        String sesame = need(in, "sesame").trim();
        if (!key(sesame).equals(key(a.sesame)) && bySesame.containsKey(key(sesame))) {
            throw new Failure(5006, "Ce sésame est déjà utilisé");
        }
        bySesame.remove(key(a.sesame));
        a.sesame = sesame;
        bySesame.put(key(sesame), a);
        return obj("sesame", sesame);
    }

    private JSONObject blockAccount(JSONObject in) throws Failure {
        Account a = existing(need(in, "sesame"));
        checkPin(a, in.optString("pin"));
        String email = a.infos.get("EMAIL");
        if (email != null && !email.equalsIgnoreCase(in.optString("email").trim())) {
            throw new Failure(5003, "E-mail incorrect");
        }
        remove(a);
        return obj("sesame", a.sesame, "status", a.status);
    }

    private JSONObject pushResponse(JSONObject in) throws Failure {
        String requestId = need(in, "requestId");
        Pending p = pending(requestId);
        boolean agreed = in.optBoolean("userAgreed", false);
        JSONObject out = obj("requestId", requestId);
        switch (p.kind) {
            case "token" -> {
                Account a = p.account;
                a.nextToken = hex(16);
                a.proof = hex(16);
                pending.remove(requestId);
                String confirmId = register(new Pending("confirm", a, ""));
                with(out, "requestId", confirmId, "oldToken", a.smartToken, "token", a.nextToken,
                        "mask", xor(a.smartToken, a.nextToken), "proof", a.proof);
                return newOtps(a, out);
            }
            case "confirm" -> {
                pending.remove(requestId);
                applyRenewal(p.account);
                return with(out, "confirmed", true);
            }
            case "ansd" -> {
                if (!p.token.equals(in.optString("pushToken"))) {
                    throw new Failure(5000, "Jeton de notification incorrect");
                }
                if (agreed) {
                    checkPin(p.account, in.optString("pins"));
                }
                pending.remove(requestId);
                with(out, "userAgreed", agreed);
                if (agreed) {
                    JSONObject dataAuth = obj("requestId", requestId, "serialId", p.account.serialId,
                            "initiatingEntity", in.optString("initiatingEntity"), "date", now());
                    with(out, "dataAuth", dataAuth, "tokenOA", hex(16));
                    record(p.account, "ansd", "", "Authentification acceptant en ligne");
                }
                return out;
            }
            case "push" -> {
                if (agreed && (in.has("pins") || "R-PINS".equals(in.optString("authType")))) {
                    checkPin(p.account, in.optString("pins"));
                }
                pending.remove(requestId);
                String idSPS = in.optString("idSPS");
                record(p.account, "push", idSPS, agreed ? "Demande acceptée" : "Demande refusée");
                return with(out, "userAgreed", agreed, "status", agreed ? "ACCEPTED" : "REFUSED");
            }
            default -> throw new Failure(5005, "Requête inconnue");
        }
    }

    private JSONObject infosConfig(Session s) throws Failure {
        Account a = loggedIn(s);
        JSONArray fields = new JSONArray();
        for (String[] f : INFO_FIELDS) {
            fields.put(obj("key", f[0], "label", f[1], "filled", a.infos.containsKey(f[0])));
        }
        return obj("fields", fields);
    }

    private JSONObject registerInfos(Session s, JSONObject in) throws Failure {
        Account a = loggedIn(s);
        String requestId = in.optString("requestId");
        if (!requestId.isEmpty()) {
            Pending p = pending(requestId);
            if (p.account != a || !p.kind.equals("push")) {
                throw new Failure(5005, "Requête inconnue");
            }
            pending.remove(requestId);
        }
        JSONObject result = in.optJSONObject("result");
        if (result == null) {
            throw new Failure(5000, "Champ manquant : result");
        }
        Map<String, String> infos = new LinkedHashMap<>();
        for (String k : result.keySet()) {
            if (!listed(INFO_FIELDS, k)) {
                throw new Failure(5000, "Information inconnue : " + k);
            }
            infos.put(k, result.optString(k));
        }
        a.infos.putAll(infos);
        return obj("infos", new JSONObject(a.infos));
    }

    private JSONArray secretQuestions(Session s) throws Failure {
        return questions(loggedIn(s), false);
    }

    private JSONObject setSecretAnswers(Session s, JSONObject in) throws Failure {
        Account a = loggedIn(s);
        JSONObject answers = in.optJSONObject("answers");
        if (answers == null || answers.length() == 0) {
            throw new Failure(5000, "Champ manquant : answers");
        }
        Map<String, String> stored = new LinkedHashMap<>();
        for (String id : answers.keySet()) {
            String answer = key(answers.optString(id));
            if (!listed(QUESTIONS, id) || answer.isEmpty()) {
                throw new Failure(5000, "Réponse invalide pour la question " + id);
            }
            stored.put(id, answer);
        }
        a.answers = stored;
        return obj("answered", stored.size());
    }

    /**
     * The steps of a recovery (answers, then publicKey) and of a push questions procedure
     * (signature, answers, then the new PIN). An account without secret answers passes the
     * answers step with any answers.
     */
    private JSONObject next(Session s, JSONObject in) throws Failure {
        String requestId = need(in, "requestId");
        Pending p = pending(requestId);
        Account a = p.account;
        JSONObject out = obj("requestId", requestId);
        if (p.kind.equals("recover") && in.has("publicKey")) {
            stage(p, "restore");
            PublicKey key = publicKey(need(in, "publicKey"));
            pending.remove(requestId);
            retiredSerials.add(a.serialId);
            bySerial.remove(a.serialId);
            a.publicKey = key;
            a.deviceToken = in.optString("deviceToken");
            a.serialId = newSerial();
            a.smartToken = hex(16);
            a.status = ACTIVE;
            bySerial.put(a.serialId, a);
            s.account = a;
            return obj("serialId", a.serialId, "smartToken", a.smartToken);
        }
        if (p.kind.equals("recover") && in.has("answers")) {
            stage(p, "answers");
            checkAnswers(a, in.optJSONObject("answers"));
            p.stage = "restore";
            return out;
        }
        if (p.kind.equals("questions") && in.has("signature")) {
            stage(p, "signature");
            checkSignature(a, key(a.sesame) + p.token, in);
            p.stage = "answers";
            return with(out, "questions", questions(a, true));
        }
        if (p.kind.equals("questions") && in.has("answers")) {
            stage(p, "answers");
            checkAnswers(a, in.optJSONObject("answers"));
            p.stage = "pin";
            return out;
        }
        if (p.kind.equals("questions") && in.has("pins")) {
            stage(p, "pin");
            a.pin = validPin(in.optString("pins"));
            pending.remove(requestId);
            return with(out, "changed", true);
        }
        throw new Failure(5000, "Requête inattendue pour cet identifiant");
    }

    private JSONObject recover(JSONObject in) throws Failure {
        Account a = bySesame.get(key(need(in, "sesame")));
        if (a == null) {
            throw new Failure(5006, "Sésame inconnu");
        }
        checkPin(a, in.optString("pins"));
        Pending p = new Pending("recover", a, "answers");
        return obj("requestId", register(p), "questions", questions(a, true));
    }

    private JSONObject listServices(Session s, JSONObject in) {
        Account a = in.has("serialId") ? bySerial.get(in.optString("serialId")) : s.account;
        JSONArray services = catalogue();
        for (int i = 0; i < services.length(); i++) {
            JSONObject service = services.optJSONObject(i);
            with(service, "paired", a != null && a.paired.containsKey(service.optString("idSPS")));
        }
        return obj("services", services);
    }

    private JSONObject pairing(Session s, JSONObject in) throws Failure {
        Account a = loggedIn(s);
        JSONObject service = find(catalogue(), "idSPS", need(in, "idSPS"), "Service inconnu");
        String idSPS = service.optString("idSPS");
        a.paired.put(idSPS, in.optString("dataSPSP"));
        record(a, "pairing", idSPS, "Appairage " + service.optString("name"));
        return obj("idSPS", idSPS, "paired", true,
                "message", "Service " + service.optString("name") + " appairé");
    }

    private JSONObject unpair(Session s, JSONObject in) throws Failure {
        Account a = loggedIn(s);
        JSONObject service = find(catalogue(), "idSPS", need(in, "idSPS"), "Service inconnu");
        String idSPS = service.optString("idSPS");
        if (a.paired.remove(idSPS) == null) {
            throw new Failure(5008, "Service non appairé");
        }
        record(a, "unpair", idSPS, "Désappairage " + service.optString("name"));
        return obj("idSPS", idSPS, "paired", false,
                "message", "Service " + service.optString("name") + " désappairé");
    }

    private JSONObject authenticate(Session s, JSONObject in) throws Failure {
        Account a = loggedIn(s);
        JSONObject service = find(catalogue(), "idSPS", need(in, "idSPS"), "Service inconnu");
        String idSPS = service.optString("idSPS");
        String action = need(in, "action");
        if (!action.equals("pair") && !a.paired.containsKey(idSPS)) {
            throw new Failure(5008, "Service non appairé");
        }
        record(a, "authenticate", idSPS, "Authentification " + service.optString("name") + " (" + action + ")");
        return obj("idSPS", idSPS, "action", action, "url", service.optString("url"), "token", hex(16),
                "message", "Authentification réussie");
    }

    private JSONObject oauthenticate(Session s, JSONObject in) throws Failure {
        Account a = loggedIn(s);
        String clientId = need(in, "client_id");
        String redirect = need(in, "redirect_uri");
        need(in, "response_type");
        String code = hex(16);
        String url = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code;
        if (!in.optString("state").isEmpty()) {
            url += "&state=" + URLEncoder.encode(in.optString("state"), StandardCharsets.UTF_8);
        }
        record(a, "oauth", "", "Connexion OAuth " + clientId);
        return obj("code", code, "url", url);
    }

    private JSONObject transactions(Session s, JSONObject in) throws Failure {
        Account a = loggedIn(s);
        int offset = in.optInt("offset", 0);
        boolean before = in.optBoolean("beforeOffset", false);
        JSONArray list = new JSONArray();
        for (int i = a.transactions.size() - 1; i >= 0 && list.length() < PAGE_SIZE; i--) {
            JSONObject t = a.transactions.get(i);
            int id = t.optInt("id");
            if (offset <= 0 || (before ? id < offset : id > offset)) {
                list.put(t);
            }
        }
        return obj("transactions", list, "count", list.length());
    }

    private JSONObject transaction(Session s, JSONObject in) throws Failure {
        Account a = loggedIn(s);
        String id = need(in, "id");
        for (JSONObject t : a.transactions) {
            if (t.optString("id").equals(id)) {
                return obj("transaction", t);
            }
        }
        throw new Failure(5008, "Transaction inconnue");
    }

    private JSONObject notificationSettings(Session s, JSONObject in) throws Failure {
        Account a = loggedIn(s);
        String type = need(in, "type");
        boolean enabled = in.optBoolean("enabled", false);
        a.notifications.put(type, enabled);
        return obj("type", type, "enabled", enabled);
    }

    private JSONObject revokeOtps(JSONObject in) throws Failure {
        Account a = activeBySerial(need(in, "serialId"));
        JSONArray used = in.optJSONArray("otps");
        List<String> codes = new ArrayList<>();
        for (int i = 0; used != null && i < used.length(); i++) {
            JSONObject otp = used.optJSONObject(i);
            String code = otp == null ? "" : otp.optString("code").toUpperCase(Locale.ROOT);
            if (!a.otps.contains(code)) {
                throw new Failure(5008, "OTP inconnu : " + code);
            }
            codes.add(code);
        }
        a.otps.removeAll(codes);
        return obj("revoked", codes.size(), "remaining", a.otps.size());
    }

    private JSONArray listAcceptors(JSONObject in) {
        int offset = Math.max(0, in.optInt("offset", 0));
        JSONArray all = acceptors();
        JSONArray out = new JSONArray();
        for (int i = offset; i < all.length(); i++) {
            out.put(all.optJSONObject(i));
        }
        return out;
    }

    private JSONObject selectAcceptor(JSONObject in) throws Failure {
        activeBySerial(need(in, "serialId"));
        return with(find(acceptors(), "idOA", need(in, "idOA"), "Acceptant inconnu"), "selected", true);
    }

    // ---- pages other than the functions ----

    /** The news rows; with a serial id, a row about that account, or an error row if unknown. */
    synchronized JSONArray news(String serialId) {
        JSONArray rows = new JSONArray();
        rows.put(obj("id", "1", "date", started, "title", "Bienvenue",
                "text", "Serveur de démonstration démarré."));
        if (serialId != null && !serialId.isEmpty()) {
            Account a = bySerial.get(serialId);
            if (a == null) {
                rows.put(obj("error", "Numéro de série inconnu"));
            } else {
                rows.put(obj("id", "2", "date", now(), "title", "Votre compte " + a.sesame,
                        "text", a.paired.size() + " service(s) appairé(s), " + a.otps.size() + " OTP valide(s)."));
            }
        }
        return rows;
    }

    /** A log upload: it needs a text and is numbered. */
    synchronized JSONObject log(String serialId, JSONObject in) throws Failure {
        need(in, "text");
        logCount++;
        return obj("id", logCount, "serialId", serialId);
    }

    /** The beta alias: every token leads to this server; the token "demo" marks it offline. */
    JSONObject alias(String token) {
        return obj("url", baseUrl, "offline", String.valueOf(token.equals("demo")));
    }

    // ---- helpers ----

    private JSONArray catalogue() {
        return new JSONArray()
                .put(obj("idSPS", "1", "name", "Banque Exemple", "url", baseUrl + "/fr?idSPS=1",
                        "onlinePairingScreen", PAIRING_SCREEN))
                .put(obj("idSPS", "2", "name", "Boutique Exemple", "url", baseUrl + "/fr?idSPS=2",
                        "onlinePairingScreen", ""));
    }

    private JSONArray acceptors() {
        return new JSONArray()
                .put(obj("idOA", "1", "name", "Acceptant Exemple", "url", baseUrl + "/fr?idOA=1"))
                .put(obj("idOA", "2", "name", "Caisse Exemple", "url", baseUrl + "/fr?idOA=2"));
    }

    /** The row of the list whose field has the value. */
    private static JSONObject find(JSONArray rows, String field, String value, String unknown) throws Failure {
        for (int i = 0; i < rows.length(); i++) {
            if (rows.optJSONObject(i).optString(field).equals(value)) {
                return rows.optJSONObject(i);
            }
        }
        throw new Failure(5008, unknown);
    }

    private JSONArray questions(Account a, boolean answeredOnly) {
        JSONArray out = new JSONArray();
        for (String[] q : QUESTIONS) {
            boolean answered = a.answers.containsKey(q[0]);
            if (answered || !answeredOnly) {
                out.put(obj("id", q[0], "question", q[1], "answered", answered));
            }
        }
        return out;
    }

    /** True when a row of the table starts with the key. */
    private static boolean listed(String[][] table, String key) {
        for (String[] row : table) {
            if (row[0].equals(key)) {
                return true;
            }
        }
        return false;
    }

    private static void checkAnswers(Account a, JSONObject answers) throws Failure {
        for (Map.Entry<String, String> e : a.answers.entrySet()) {
            if (answers == null || !key(answers.optString(e.getKey())).equals(e.getValue())) {
                throw new Failure(5007, "Réponses incorrectes");
            }
        }
    }

    private static void stage(Pending p, String expected) throws Failure {
        if (!p.stage.equals(expected)) {
            throw new Failure(5000, "Étape inattendue pour cet identifiant");
        }
    }

    private String takeAlea(JSONObject in) throws Failure {
        String value = aleas.remove(in.optString("requestId"));
        if (value == null) {
            throw new Failure(5005, "Requête inconnue");
        }
        return value;
    }

    private Pending pending(String requestId) throws Failure {
        Pending p = pending.get(requestId);
        if (p == null) {
            throw new Failure(5005, "Requête inconnue");
        }
        return p;
    }

    private String register(Pending p) {
        String requestId = UUID.randomUUID().toString();
        pending.put(requestId, p);
        return requestId;
    }

    private Account activeBySerial(String serialId) throws Failure {
        Account a = bySerial.get(serialId);
        if (a == null || a.status.equals(REMOVED)) {
            throw new Failure(5008, "Numéro de série inconnu");
        }
        return a;
    }

    private Account existing(String sesame) throws Failure {
        Account a = bySesame.get(key(sesame));
        if (a == null) {
            throw new Failure(5006, "Sésame inconnu");
        }
        if (a.status.equals(REMOVED)) {
            throw new Failure(5001, "Compte supprimé");
        }
        return a;
    }

    private static Account loggedIn(Session s) throws Failure {
        if (s.account == null || s.account.status.equals(REMOVED)) {
            throw new Failure(5004, "Connexion requise");
        }
        return s.account;
    }

    private void remove(Account a) {
        a.status = REMOVED;
        pending.values().removeIf(p -> p.account == a);
    }

    private void applyRenewal(Account a) {
        if (!a.nextToken.isEmpty()) {
            a.smartToken = a.nextToken;
        }
        a.nextToken = "";
        a.proof = "";
    }

    private void record(Account a, String type, String idSPS, String label) {
        lastTransaction++;
        a.transactions.add(obj("id", String.valueOf(lastTransaction), "type", type, "idSPS", idSPS,
                "label", label, "date", now()));
    }

    private JSONObject newOtps(Account a, JSONObject out) {
        a.otps.clear();
        for (int i = 0; i < OTP_COUNT; i++) {
            a.otps.add(hex(8));
        }
        String revocation = DATE.format(Instant.now().plus(30, ChronoUnit.DAYS));
        return with(out, "otps", new JSONArray(a.otps), "revocationDate", revocation);
    }

    private static void checkPin(Account a, String pin) throws Failure {
        if (!a.pin.equals(pin)) {
            throw new Failure(5003, "Code PIN incorrect");
        }
    }

    private static String validPin(String pin) throws Failure {
        if (!pin.matches("[0-9]+")) {
            throw new Failure(5000, "Code PIN invalide");
        }
        return pin;
    }

    private static void checkSignature(Account a, String text, JSONObject in) throws Failure {
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(a.publicKey);
            verifier.update(text.getBytes(StandardCharsets.UTF_8));
            if (verifier.verify(Base64.getDecoder().decode(in.optString("signature")))) {
                return;
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // falls through to the failure below
        }
        throw new Failure(5002, "Signature invalide");
    }

    private static PublicKey publicKey(String pem) throws Failure {
        String body = pem.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "")
                .replaceAll("\\s", "");
        try {
            byte[] der = Base64.getDecoder().decode(body);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new Failure(5000, "Clé publique invalide");
        }
    }

    private static String need(JSONObject in, String field) throws Failure {
        String value = in.optString(field);
        if (value.isEmpty()) {
            throw new Failure(5000, "Champ manquant : " + field);
        }
        return value;
    }

    /** The form in which sesames and secret answers are compared. */
    private static String key(String text) {
        return text.trim().toLowerCase(Locale.ROOT);
    }

    private static String now() {
        return DATE.format(Instant.now());
    }

    private String newSerial() {
        String serial;
        do {
            serial = hex(8);
        } while (bySerial.containsKey(serial) || retiredSerials.contains(serial));
        return serial;
    }

    private static String xor(String a, String b) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < a.length(); i++) {
            out.append(Character.toUpperCase(Character.forDigit(
                    Character.digit(a.charAt(i), 16) ^ Character.digit(b.charAt(i), 16), 16)));
        }
        return out.toString();
    }

    private String hex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder out = new StringBuilder();
        for (byte b : data) {
            out.append(String.format("%02X", b & 0xFF));
        }
        return out.toString();
    }

    static JSONObject error(int code, String message) {
        return obj("error", obj("code", code, "message", message));
    }

    /** A JSON object of the given key, value pairs. */
    static JSONObject obj(Object... pairs) {
        return with(new JSONObject(), pairs);
    }

    /** Puts the key, value pairs into the object and returns it. */
    static JSONObject with(JSONObject object, Object... pairs) {
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
            return object;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
