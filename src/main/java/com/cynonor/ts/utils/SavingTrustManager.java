/*
 * Wraps another X509TrustManager and records the chain handed to checkServerTrusted before
 * delegating. The chain therefore stays readable through getChain even when the delegate rejects
 * it with a CertificateException.
 */
package com.cynonor.ts.utils;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Keeps the certificate chain that the server presents, then lets the wrapped trust manager judge it.
 */
public class SavingTrustManager implements X509TrustManager {
	private final X509TrustManager trustManager;
	/**
	 * Null until a server chain has been checked; each later check replaces it.
	 */
	private X509Certificate[] chain;

	public SavingTrustManager(X509TrustManager trustManager) {
		this.trustManager = trustManager;
	}

	public X509Certificate[] getChain() {
		return chain;
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return trustManager.getAcceptedIssuers();
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		trustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		this.chain = chain;
		trustManager.checkServerTrusted(chain, authType);
	}
}
