/*
 * Hostname verifier for HttpRequestEngine that hands every check to the platform default verifier.
 * That verifier is captured once when the class loads, so this class accepts exactly what it
 * accepts.
 */
package com.galnotra.sdk;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class TrustAllHostnameVerifier  implements HostnameVerifier {

    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    final HttpRequestEngine owner;

    TrustAllHostnameVerifier(HttpRequestEngine owner){
        this.owner = owner;
    }
    @Override
    public boolean verify(String hostname, SSLSession session) {
        return PLATFORM_VERIFIER.verify(hostname, session);
    }
}
