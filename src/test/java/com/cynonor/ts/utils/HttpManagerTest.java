/*
 * Tests the handshake retry end to end. The configured cacerts file is reset to the JDK's own, an
 * HTTPS echo server starts with a newly generated self-signed key, and httpPost must still get the
 * echo back. Afterwards the keystore must hold a certificate entry under the configured alias, and
 * exactly one backup must exist, matching the earlier file byte for byte.
 */
package com.cynonor.ts.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynonor.ts.TestGateway;
import com.cynonor.ts.common.CommonProperties;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

class HttpManagerTest {

	@Test
	void httpsPostInstallsTheServersCertificateAndSendsAgain() throws Exception {
		CommonProperties prop = TestGateway.properties();
		Path cacerts = Paths.get(prop.getCacertsFile());
		byte[] original = Files.readAllBytes(Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts"));
		// Starting from the JDK's default truststore guarantees that the new self-signed
		// certificate is untrusted, so the first handshake fails.
		Files.write(cacerts, original);
		// Backups left by earlier runs are removed, so that the count at the end sees only this
		// run's backup.
		for (File backup : cacerts.getParent().toFile().listFiles((dir, name) -> name.startsWith(cacerts.getFileName() + "_"))) {
			backup.delete();
		}

		Path serverKeys = cacerts.resolveSibling("test-server.p12");
		Files.deleteIfExists(serverKeys);
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "server", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=localhost",
				"-ext", "SAN=ip:127.0.0.1", "-keystore", serverKeys.toString(), "-storepass", "secret123")
				.inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(serverKeys.toFile())) {
			keys.load(in, "secret123".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "secret123".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Only key managers are set, so the server presents its certificate and does not ask the
		// client for one.
		context.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", exchange -> {
			byte[] body = ("echo " + new String(exchange.getRequestBody().readAllBytes())).getBytes();
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			assertEquals("echo {}", new HttpManager().httpPost("https://127.0.0.1:" + server.getAddress().getPort() + "/gateway", "{}", prop));
		} finally {
			server.stop(0);
		}

		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(cacerts.toFile())) {
			trusted.load(in, prop.getCacertsPass().toCharArray());
		}
		assertTrue(trusted.isCertificateEntry(prop.getCacertsAlias()));
		// A backup is named with the file name, an underscore and exactly 14 digits.
		File[] backups = cacerts.getParent().toFile().listFiles((dir, name) -> name.matches(cacerts.getFileName() + "_\\d{14}"));
		assertEquals(1, backups.length);
		assertArrayEquals(original, Files.readAllBytes(backups[0].toPath()));
	}
}
