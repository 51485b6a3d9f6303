/* Injected by the app into service pages (String.format: the init data fills the one format
 * specifier at the end, so a literal percent sign is written twice). The page calls these
 * functions; each navigates to a route that the app intercepts. The app answers through
 * window.naturalSecurity.next(value). */
(function (initData) {
    var ns = window.naturalSecurity = window.naturalSecurity || {};
    var go = function (path, query) {
        window.location.href = path + (query ? '?' + query : '');
    };
    ns.initData = initData;
    ns.pairingResult = function (idSPS, token) {
        go('/service/pairingResult', 'idSPS=' + encodeURIComponent(idSPS)
            + '&token=' + encodeURIComponent(JSON.stringify(token)));
    };
    ns.addCard = function () { go('/service/card/add'); };
    ns.unpair = function () { go('/service/unpair'); };
    ns.startBarcode = function () { go('/service/barcode/start'); };
    ns.stopBarcode = function () { go('/service/barcode/stop'); };
    ns.location = function () { go('/service/location'); };
    ns.close = function () { go('/close'); };
    /* The app's answers: the last value is kept, handed to the page's onNext when it defines one,
     * and announced as a "naturalSecurity.next" event. */
    ns.next = function (value) {
        ns.lastValue = value;
        if (typeof ns.onNext === 'function') {
            ns.onNext(value);
        }
        document.dispatchEvent(new CustomEvent('naturalSecurity.next', { detail: value }));
    };
})('%s');
