package com.eg.jboss;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Properties;
import java.util.Scanner;

import standin.JBossStandIn;

/**
 * Starts the JBoss stand-in at one version in this test JVM (surefire gives each test class a JVM
 * of its own) and calls the servlet over HTTP as the agent does.
 */
abstract class StandInTestSupport {
	static int port;

	static void startServer(String version) throws Exception {
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
		JBossStandIn.start(version, port, "src/main/webapp");
	}

	static HttpURLConnection connect(String query) throws Exception {
		return (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/eg/EgJBossGetData" + query).openConnection();
	}

	static String get(String query) throws Exception {
		try (InputStream in = connect("?" + query).getInputStream()) {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	static Object post(String body) throws Exception {
		HttpURLConnection connection = connect("");
		connection.setDoOutput(true);
		connection.getOutputStream().write(body.getBytes("UTF-8"));
		try (ObjectInputStream in = new ObjectInputStream(connection.getInputStream())) {
			return in.readObject();
		}
	}

	/** The Properties that a POST of ID=eg_jb and WHOAMI answers. */
	static Properties data(String whoAmI) throws Exception {
		return (Properties) post("ID=eg_jb\nWHOAMI=" + whoAmI + "\n");
	}

	static Properties entry(String whoAmI, String key) throws Exception {
		return (Properties) data(whoAmI).get(key);
	}
}
