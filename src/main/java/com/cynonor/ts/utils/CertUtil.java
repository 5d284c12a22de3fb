/*
 * Downloads a server's TLS certificate and writes it into a Java keystore file under a given
 * alias, after copying that file to a timestamped backup. addCert parses host and port from the
 * URL, loads the keystore and drops the alias. It then handshakes through a SavingTrustManager
 * wrapping the keystore's default trust manager and prints each chain certificate with SHA-1 and
 * MD5 fingerprints from toHexString, before storing the first one and saving the file.
 * refreshTrustStore stops and restarts a port-8009 connector found through JMX.
 */
package com.cynonor.ts.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;

public class CertUtil {
	private static final char[] HEXDIGITS = "0123456789abcdef".toCharArray();
	/**
	 * Returns true only if the alias holds a certificate entry after saving, and false without
	 * rewriting the file when no chain came back. Exceptions propagate, and the backup is written
	 * before the keystore is read, so a later failure still leaves it behind.
	 */
	public boolean addCert(
			String alias,
			String cacertsFile, 
			String cacertsPass,
			String url) throws Exception {

		boolean added = false;
		KeyStore tks = null;
		File srcFile = null;
		File destFile = null;
		InputStream is = null;
		OutputStream out = null;
		MessageDigest sha1 = MessageDigest.getInstance("SHA1");
		MessageDigest md5 = MessageDigest.getInstance("MD5");

		char[] passArr = cacertsPass.toCharArray();

        String host = null;
        int port = 0;

		try {
			url = url.replace("https://", "").split("/")[0];

			if (url.contains(":")) {
				host = url.split(":")[0];
				port = Integer.parseInt(url.split(":")[1]);
			} else {
				host = url;
				port = 443;
			}

			System.out.println(new StringBuilder().append("host[").append(host).append("]. port[").append(port).append("].").toString());

			tks = KeyStore.getInstance(KeyStore.getDefaultType());

			System.out.println("##### START Backup CACERTS ######");

			srcFile = new File(cacertsFile);
			// The backup name appends "_" and a yyyyMMddHHmmss stamp to the original path.
			destFile = new File(new StringBuilder().append(cacertsFile).append("_").append(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())).toString());
			if (!destFile.exists()) {
				destFile.createNewFile();
			}

			FileUtils.copyFile(srcFile, destFile);

			System.out.println("##### START Load CACERTS ######");
			is = new FileInputStream(cacertsFile);
			tks.load(is, passArr);

			System.out.println(new StringBuilder().append("Checking[").append(tks.isCertificateEntry(alias)).append("]").toString());

			// Dropping the alias before the trust manager is built means the handshake is judged
			// without the old certificate.
			tks.deleteEntry(alias);

			System.out.println(new StringBuilder().append("Deleted[").append(tks.isCertificateEntry(alias)).append("]").toString());

			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(tks);

			System.out.println("##### START Download Cert CACERTS ######");

			SSLContext context = SSLContext.getInstance("TLS");
			X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
			SavingTrustManager tm = new SavingTrustManager(defaultTrustManager);
			context.init(null, new TrustManager[] {tm}, null);
			SSLSocketFactory factory = context.getSocketFactory();

			SSLSocket socket = (SSLSocket) factory.createSocket(host, port);
			// An SSLException is only printed, so tm's chain is still read when the handshake
			// fails.
			try {
				socket.startHandshake();
				socket.close();
			} catch (SSLException e) {
				e.printStackTrace(System.out);
			}
			X509Certificate[] chain = tm.getChain();
			if (chain == null) {
				System.out.println("Could not obtain server certificate chain");
			} else {
				System.out.println();
				System.out.println(new StringBuilder().append("Server sent ").append(chain.length).append(" certificate(s):").toString());
				System.out.println();
				for (int i = 0; i < chain.length; i++) {
					X509Certificate cert = chain[i];
					System.out.println(new StringBuilder().append(" ").append(i + 1).append(" Subject ").append(cert.getSubjectDN()).toString());
					System.out.println(new StringBuilder().append("   Issuer  ").append(cert.getIssuerDN()).toString());
					// digest() resets each instance, so the same two digests give every
					// certificate its own fingerprint.
					sha1.update(cert.getEncoded());
					System.out.println(new StringBuilder().append("   sha1    ").append(toHexString(sha1.digest())).toString());
					md5.update(cert.getEncoded());
					System.out.println(new StringBuilder().append("   md5     ").append(toHexString(md5.digest())).toString());
					System.out.println();
				}

				// Only the server's own certificate, first in the chain, is stored; issuer
				// certificates are just printed.
				X509Certificate cert = chain[0];
				tks.setCertificateEntry(alias, cert);

				out = new FileOutputStream(cacertsFile);
				tks.store(out, passArr);
				added = tks.isCertificateEntry(alias);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (is != null) {
				is.close();
			}
			if (out != null) {
				out.close();
			}
		}

		return added;
	}

	 /**
	  * Stops the first connector MBean matching port 8009, polls every 100 ms until its name
	  * leaves the query or 6000 ms pass, then starts it again; does nothing if no server exposes
	  * one.
	  */
	 private void refreshTrustStore() throws Exception {
	        try {  
	        	String objectString = "*:type=Connector,port=8009,*";
	        	ObjectName objectNameQuery = new ObjectName(objectString);
	        	

	        	System.out.println(new StringBuilder().append("size findMBeanServer[").append(MBeanServerFactory.findMBeanServer(null).size()).append("]").toString());
	        	// Only the first server exposing the connector is restarted
	        	for ( MBeanServer server : MBeanServerFactory.findMBeanServer(null) ) {
	        		if ( !server.queryNames(objectNameQuery, null).isEmpty() ) {
	        			ObjectName objectName = (ObjectName) server.queryNames(objectNameQuery, null).toArray()[0];
	        			server.invoke(objectName, "stop", null, null);
	        			long start = System.currentTimeMillis();
	        			long max_duration = 6000;
	        			long duration = 0;
	        			do {
	        	        	try {
	        	        		Thread.sleep(100);
	        	        	} catch (InterruptedException ie) {
	        	        		// Restores the interrupt flag; the loop still ends once
	        	        		// max_duration is reached.
	        	        		Thread.currentThread().interrupt();
	        	        	}
	        				duration = System.currentTimeMillis() - start;
	        			} while (duration < max_duration && server.queryNames(objectNameQuery, null).size() > 0);

	        			System.out.println(new StringBuilder().append("TrustStoreManager TrustStore Stop: took ").append(duration).append("milliseconds").toString());
	        			server.invoke(objectName, "start", null, null);
	        			return;
	        		}
	        	}
	        } catch (Exception e) {
	        	throw e;
	        }
	    }

	
	/**
	 * Each byte becomes two lowercase hex digits and a space, leaving a trailing space at the end;
	 * byte -1 masks to 255, whose nibbles 15 and 15 give "ff ".
	 */
	private String toHexString(byte[] bytes) {
	    StringBuilder sb = new StringBuilder(bytes.length * 3);
	    for (int b : bytes) {
	        b &= 0xff;
	        sb.append(HEXDIGITS[b >> 4]);
	        sb.append(HEXDIGITS[b & 15]);
	        sb.append(' ');
	    }
	    return sb.toString();
	}
}
