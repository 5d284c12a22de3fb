/*
 * A Tomcat NIO HTTP/1.1 protocol that re-reads its endpoint's SSL host configurations in the
 * background. The constructor starts a thread that reloads at once and then every 1,000,000 ms
 * (about 16.7 minutes), and destroy interrupts it before the normal shutdown.
 */
package com.cynonor.ts.utils;

import org.apache.coyote.http11.Http11NioProtocol;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.util.net.AbstractJsseEndpoint;

public class ReloadProtocol extends Http11NioProtocol {

    private static final Log log = LogFactory.getLog(ReloadProtocol.class);
    
    private final RefreshSslConfigThread refresher;
    
    public ReloadProtocol() {
    	refresher = new RefreshSslConfigThread (
        		getEndpoint(),
        		this
        );
    	// As a daemon, the thread does not keep the JVM alive if destroy is never called.
    	refresher.setDaemon(true);
    	refresher.start();
    }
    
    @Override
    public void destroy() throws Exception {
    	// Interrupting ends run: a sleeping thread gets InterruptedException at once, and one
    	// mid-reload finds its flag set at the next sleep.
    	refresher.interrupt();
    	super.destroy();
    }
    
    // Periodically reloads the endpoint's SSL host configurations until the protocol is destroyed
    class RefreshSslConfigThread extends Thread {
    	AbstractJsseEndpoint<?> abstractJsseEndpoint = null;
    	Http11NioProtocol protocol = null;
    	public RefreshSslConfigThread (
        		AbstractJsseEndpoint<?> abstractJsseEndpoint,
        		Http11NioProtocol protocol
        ) {
    		this.abstractJsseEndpoint = abstractJsseEndpoint;
    		this.protocol = protocol;
		}
    	
		@Override
		public void run() {
	        int timeBetweenRefreshesInt = 1000000;
	        
	        while (true) {
	            try {
	            	abstractJsseEndpoint.reloadSslHostConfigs();

	            	System.out.println("Config Updated");
	            } catch (Exception e) {
	                System.out.println("Problem while reloading.");
	            }
	            
	            try {
	                Thread.sleep(timeBetweenRefreshesInt);
	            } catch (InterruptedException  e) {
	                System.out.println("Error while sleeping");
	                return;
	            }
	        }
	    }
    }
    
    @Override
    public void setKeystorePass(String keystorePass) {
        super.setKeystorePass(keystorePass);
    }

    @Override
    public void setKeyPass(String keyPass) {
        super.setKeyPass(keyPass);
    }

    @Override
    public void setTruststorePass(String truststorePass) {
        super.setTruststorePass(truststorePass);
    }
}
