// Stand-in for the story site stories.example, which can't be had here: a static HTTPS server on
// loopback over a folder, serving each path from it, with a certificate for stories.example that
// the JDK's keytool makes and this JVM trusts. A tunnel on loopback, set as the JVM's
// https.proxyHost and https.proxyPort, points the app's fixed URL at it, as a proxy's CONNECT does.
package com.lanlevik.ThreeSixtyStories;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StorySite {
	static final char[] PASSWORD = "stories".toCharArray();
	static SSLContext tls;

	/** Serves the folder until the returned site is closed. */
	public static Closeable serve(final File folder) throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls()));
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			if (file.isFile()) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		final ServerSocket tunnel = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		final InetSocketAddress site = server.getAddress();
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					connect(tunnel.accept(), site);
				}
			} catch (IOException e) {
				// closed
			}
		});
		accept.setDaemon(true);
		accept.start();
		// These properties are JVM-wide, so every HTTPS URLConnection in the run goes through the
		// tunnel to this folder, whatever its host.
		System.setProperty("https.proxyHost", tunnel.getInetAddress().getHostAddress());
		System.setProperty("https.proxyPort", Integer.toString(tunnel.getLocalPort()));
		return () -> {
			tunnel.close();
			server.stop(0);
		};
	}

	/** Takes the client's CONNECT request, whatever host it names, and joins it to the site. */
	static void connect(Socket client, InetSocketAddress site) throws IOException {
		InputStream in = client.getInputStream();
		// last keeps the four latest bytes, so it equals 0x0d0a0d0a just after the blank line that
		// ends the CONNECT request's headers.
		for (int last = 0, c; last != 0x0d0a0d0a && (c = in.read()) != -1; ) {
			last = last << 8 | c;
		}
		client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		Socket server = new Socket(site.getAddress(), site.getPort());
		pump(client, server);
		pump(server, client);
	}

	static void pump(Socket from, Socket to) {
		Thread thread = new Thread(() -> {
			try {
				from.getInputStream().transferTo(to.getOutputStream());
				to.shutdownOutput();
			} catch (IOException e) {
				// the other side closed
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/** A key and certificate for stories.example, made once, and trusted by HttpsURLConnection. */
	static synchronized SSLContext tls() throws Exception {
		if (tls == null) {
			File store = File.createTempFile("stories", ".p12");
			store.delete();
			store.deleteOnExit();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-keystore", store.getPath(), "-storepass", new String(PASSWORD), "-alias", "site",
					"-keyalg", "EC", "-dname", "CN=stories.example", "-ext", "SAN=dns:stories.example").inheritIO().start();
			keytool.waitFor();
			KeyStore keys = KeyStore.getInstance(store, PASSWORD);
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, PASSWORD);
			TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagers.init(keys);
			tls = SSLContext.getInstance("TLS");
			tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
			// This replaces the default for all HttpsURLConnections, which then trust only this
			// store, so a certificate from any other host fails the handshake.
			HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		}
		return tls;
	}
}
