package com.cynonor.ts.utils;

import com.cynonor.ts.common.CommonProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpManager {

	/**
	 * POSTs the JSON and returns the response body. The settings' timeouts are in seconds.
	 */
	public String httpPost(String url, String json, CommonProperties prop) throws Exception {
		HttpURLConnection conn = null;
		
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(prop.getConnectionTimeout() * 1000);
			conn.setReadTimeout(prop.getReadTimeout() * 1000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			
			try (OutputStream out = conn.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = conn.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
