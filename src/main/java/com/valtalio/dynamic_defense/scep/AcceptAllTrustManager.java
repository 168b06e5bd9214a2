/*
 * Implements X509TrustManager with check methods that return without inspecting the chain or
 * throwing, so every handshake passes; ScepClient uses it only for the CA certificate download.
 */
package com.valtalio.dynamic_defense.scep;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Full blind trust implementation of X509TrustManager.
 */
final class AcceptAllTrustManager implements X509TrustManager {

  @Override
  public void checkClientTrusted( X509Certificate[] certs, String authType ) {
  }

  @Override
  public void checkServerTrusted( X509Certificate[] certs, String authType ) {
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return null;
  }
}
