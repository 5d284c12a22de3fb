/*
 * Builds and starts an embedded Tomcat with one ReloadProtocol connector and one TaiShinServlet
 * instance, mapped to /pay and /result in the root context. start returns the running Tomcat so
 * that callers can stop it, while main blocks on the server's await.
 */
package com.cynonor.ts.web;

import com.cynonor.ts.utils.ReloadProtocol;

import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;

/**
 * Embedded Tomcat on a ReloadProtocol connector, serving /pay and /result.
 * Start it with: TaiShinServer <port> <JDBC URL>
 */
public class TaiShinServer {

	public static Tomcat start(int port, String jdbcURL) throws Exception {
		Tomcat tomcat = new Tomcat();
		// A fresh temporary base directory for each start lets several servers run side by side,
		// as TaiShinServerTest does.
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		
		Connector connector = new Connector(ReloadProtocol.class.getName());
		// Port 0 picks any free port; getLocalPort reports the bound port once the server has
		// started.
		connector.setPort(port);
		tomcat.setConnector(connector);
		
		Context context = tomcat.addContext("", null);
		Tomcat.addServlet(context, "taishin", new TaiShinServlet(jdbcURL));
		context.addServletMappingDecoded("/pay", "taishin");
		context.addServletMappingDecoded("/result", "taishin");
		
		tomcat.start();
		System.out.println(new StringBuilder("TaiShin back end listening on port[").append(connector.getLocalPort()).append("]").toString());
		return tomcat;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1]).getServer().await();
	}
}
