/*
 * Part of the back-end server's stand-in (see BackendServer): the web UI page that it serves.
 */
package standin;

/**
 * The web page served at /fr: it defines the functions the app calls
 * (window.naturalSecurity.executeResponse, window.naturalSecurity.next, window.services.next),
 * shows what they receive, and has one link or small form per app route, so that a person can
 * drive every route. A form sends its fields as the route's query.
 */
final class WebPage {

    /** The app's routes; the names after "?" become the form's fields. */
    private static final String[] ROUTES = {
            "/service/pairing?url&idSPS&name", "/service/connect?url&idSPS&name", "/service/popup?url&idSPS",
            "/qrcode", "/service/pairingResult?idSPS&token", "/scan/start", "/scan/stop", "/barcode/start",
            "/barcode/stop", "/location", "/service/card/add", "/communication/central",
            "/request/pairing?data", "/request/authenticate?data", "/request/unpair?data",
            "/request/transactions?data", "/request/transaction?data", "/request/changePin?data",
            "/request/changeSesame?data", "/request/getSecretAnswers?data", "/request/setSecretAnswers?data",
            "/request/registerCustomerInfos?data", "/request/customerInfosConfig?data",
            "/request/customerInfos?data", "/request/notificationSettings?data", "/request/oauthenticate?data",
            "/account/signup?email&sesame&pin", "/account/login?sesame&pin", "/account/isSesameAvailable?sesame",
            "/account/signupRetry", "/account/signupCancel?sesame", "/account/changePin?newPin&pin",
            "/account/changePin", "/account/changeSesame?sesame", "/account/blockAccount?pin&captcha&email",
            "/account/renewToken?requestId", "/account/isReferenced", "/account/customerInfos",
            "/account/customerInfoConfig", "/account/setCustomerInfo?infos&requestId",
            "/account/getSecretQuestions", "/account/setSecretAnswers?answers", "/account/recover?sesame&pin",
            "/account/sendSecret?requestId&answers", "/account/restore?requestId",
            "/account/getQuestionsFromPush?token&requestId", "/account/setAnswersFromPush?answers&requestId",
            "/account/setNewPinFromPush?pins&requestId", "/account/reset",
            "/enrolment/start", "/enrolment/stop", "/enrolment/reset", "/enrolment/isSmartphoneCompatible",
            "/services/list", "/services/pair?idSPS&dataSPSP", "/services/unpair?idSPS",
            "/services/authenticate?idSPS&action",
            "/services/oauthenticate?scope&response_type&client_id&redirect_uri&prompt&max_age&state&nonce",
            "/transactions/list?offset&beforeOffset", "/transactions/get?id",
            "/otps/count", "/otps/first", "/otps/qrcode?url", "/parameters/notification?type&enabled",
            "/logs/add?value&data", "/logs/send?text", "/ansd/list", "/ansd/select?id",
            "/ansd/respond?idSPS&requestId&userAgreed",
            "/ansd/auth?requestId&pins&pushToken&initiatingEntity&userAgreed"};

    private static final String PAGE = """
            <!DOCTYPE html>
            <html lang="fr">
            <head>
            <meta charset="utf-8">
            <meta name="viewport" content="width=device-width, initial-scale=1">
            <title>Serveur de démonstration</title>
            <style>
            body { font-family: sans-serif; margin: 1em; }
            form, p.route { margin: 0.3em 0; }
            input { width: 8em; }
            pre { background: #eee; padding: 0.3em; white-space: pre-wrap; }
            </style>
            <script>
            function show(name, value) {
              var line = document.createElement('pre');
              line.textContent = name + ' : ' + JSON.stringify(value);
              var log = document.getElementById('log');
              log.insertBefore(line, log.firstChild);
            }
            window.naturalSecurity = {
              executeResponse: function (response) { show('executeResponse', response); },
              next: function (response) { show('naturalSecurity.next', response); }
            };
            window.services = {
              next: function (value) { show('services.next', value); }
            };
            </script>
            </head>
            <body>
            <h1>Serveur de démonstration</h1>
            <h2>Réponses reçues</h2>
            <div id="log"></div>
            <h2>Routes</h2>
            %s
            </body>
            </html>
            """;

    static final String HTML = PAGE.formatted(routes());

    private WebPage() {
    }

    private static String routes() {
        StringBuilder html = new StringBuilder();
        for (String route : ROUTES) {
            String[] parts = route.split("\\?", 2);
            if (parts.length == 1) {
                html.append("<p class=\"route\"><a href=\"").append(route).append("\">").append(route)
                        .append("</a></p>\n");
                continue;
            }
            html.append("<form action=\"").append(parts[0]).append("\">");
            for (String field : parts[1].split("&")) {
                html.append(' ').append(field).append(" <input name=\"").append(field).append("\">");
            }
            html.append(" <button>").append(parts[0]).append("</button></form>\n");
        }
        return html.toString();
    }
}
