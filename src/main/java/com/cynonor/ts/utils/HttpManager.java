/*
 * Sends a JSON body by HTTP POST and returns the response body decoded as UTF-8. For https, each
 * connection gets a socket factory built from the configured cacerts keystore, which is read from
 * disk on every call, so a certificate added by CertUtil.addCert is trusted on the very next post.
 * httpPost allows exactly one retry after a failed TLS handshake: it adds the server's certificate
 * and posts again.
 */
package com.cynonor.ts.utils;

import com.cynonor.ts.common.CommonProperties;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManagerFactory;

public class HttpManager {

	/**
	 * POSTs the JSON and returns the response body. The settings' timeouts are in seconds. Over https
	 * the settings' cacerts keystore is trusted; when the handshake fails, the server's certificate
	 * is added to it and the JSON is sent once more.
	 */
	public String httpPost(String url, String json, CommonProperties prop) throws Exception {
		try {
			return post(url, json, prop);
		} catch (SSLHandshakeException e) {
			System.out.println(new StringBuilder("Handshake failed[").append(e.getMessage()).append("]. Adding the certificate of URL[").append(url).append("]").toString());
			new CertUtil().addCert(prop.getCacertsAlias(), prop.getCacertsFile(), prop.getCacertsPass(), url);
			// The retry sits outside the try, so a second SSLHandshakeException goes to the caller
			// instead of looping.
			return post(url, json, prop);
		}
	}

	private String post(String url, String json, CommonProperties prop) throws Exception {
		HttpURLConnection conn = null;
		
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Plain http connections keep the default socket factory; only https uses the
			// keystore.
			if (conn instanceof HttpsURLConnection) {
				((HttpsURLConnection) conn).setSSLSocketFactory(getTrustedContext(prop).getSocketFactory());
			}
			// The settings give seconds and HttpURLConnection takes milliseconds, so 30 becomes
			// 30000; a setting of 0 means no timeout at all.
			conn.setConnectTimeout(prop.getConnectionTimeout() * 1000);
			conn.setReadTimeout(prop.getReadTimeout() * 1000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			
			try (OutputStream out = conn.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
			// For a 4xx or 5xx status, getInputStream throws an IOException, so error bodies are
			// never returned as a result.
			try (InputStream in = conn.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Runs on success and on failure alike, so the connection is released either way.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	// Trusts the cacerts keystore as it is now
	private SSLContext getTrustedContext(CommonProperties prop) throws Exception {
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(prop.getCacertsFile())) {
			keyStore.load(in, prop.getCacertsPass().toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		// With null key managers no client certificate is offered; only the trust decision is
		// replaced.
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);
		return context;
	}
}
