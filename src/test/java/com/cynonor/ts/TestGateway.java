package com.cynonor.ts;

import com.cynonor.ts.common.CommonProperties;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import tspg.GatewayStub;

/**
 * Starts the gateway stand-in once and has CommonProperties load the project's taishin.properties,
 * pointed at it, from /data/tspg. CommonProperties keeps what it loaded, so the file that stood
 * there before is put back.
 */
public class TestGateway {

	public static final GatewayStub STUB;

	static {
		try {
			STUB = new GatewayStub(0);
			Path file = Paths.get("/data/tspg/taishin.properties");
			byte[] before = Files.exists(file) ? Files.readAllBytes(file) : null;
			Files.createDirectories(file.getParent());
			Files.writeString(file, Files.readString(Paths.get("taishin.properties"))
					.replace("127.0.0.1:9090", "127.0.0.1:" + STUB.getPort())
					.replace("/data/tspg/cacerts", Paths.get("target", "test-cacerts").toAbsolutePath().toString()));
			try {
				new CommonProperties().getSender();
			} finally {
				if (before == null) {
					Files.delete(file);
				} else {
					Files.write(file, before);
				}
			}
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * The settings pointed at the stand-in.
	 */
	public static CommonProperties properties() {
		return new CommonProperties();
	}
}
