/*
 * A stand-in for the Capability Manager, the server that issues capability tokens, which these
 * machines lack. It serves only what HTTPSCapabilityClient sends and reads, over HTTPS on
 * localhost, with the key material in certs/ beside it (password "changeit").
 * Start it from the project's root:
 *   java stubs/capability-manager/CapabilityManager.java PORT [VALIDITY_SECONDS]
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

import static java.nio.charset.StandardCharsets.UTF_8;

public class CapabilityManager {

	static final String CERTS = "stubs/capability-manager/certs/";
	static final char[] PASSWORD = "changeit".toCharArray();
	static final String NAME = "CapabilityManager";

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		long validity = args.length > 1 ? Long.parseLong(args[1]) : 3600;

		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(CERTS + "manager.p12")) {
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		try (InputStream in = new FileInputStream(CERTS + "client.crt")) {
			trusted.setCertificateEntry("client", CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls) {
			public void configure(HttpsParameters params) {
				SSLParameters ssl = tls.getDefaultSSLParameters();
				ssl.setWantClientAuth(true);
				params.setSSLParameters(ssl);
			}
		});
		PrivateKey key = (PrivateKey) keys.getKey("manager", PASSWORD);
		server.createContext("/", exchange -> issue((HttpsExchange) exchange, key, validity));
		server.start();
		System.out.println("Capability Manager listening on https://localhost:" + server.getAddress().getPort() + "/");
	}

	static void issue(HttpsExchange exchange, PrivateKey key, long validity) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
			String[] field = pair.split("=", 2);
			if (field.length == 2)
				form.put(URLDecoder.decode(field[0], UTF_8), URLDecoder.decode(field[1], UTF_8));
		}
		String action = form.get("action"), entity = form.get("entity");
		String user = form.get("userid"), auth = form.get("auth");
		String subject = null;
		try {
			subject = ((X509Certificate) exchange.getSSLSession().getPeerCertificates()[0]).getSubjectX500Principal().getName();
		} catch (SSLPeerUnverifiedException e) {
			// no client certificate was presented
		}
		if (action == null || entity == null) {
			reply(exchange, 400, "action and entity are required");
			return;
		}
		if ((user == null || auth == null || auth.isEmpty()) && subject == null) {
			reply(exchange, 401, "a userid with an auth token, or a client certificate, is required");
			return;
		}

		long now = System.currentTimeMillis() / 1000;
		String token = "{\"id\":" + quote(UUID.randomUUID().toString()) + ",\"ii\":" + now + ",\"is\":" + quote(NAME)
				+ ",\"su\":" + quote(user != null ? user : subject) + ",\"de\":" + quote(entity)
				+ ",\"del\":" + quote(subject != null ? subject : user)
				+ ",\"ar\":[{\"ac\":" + quote(action) + ",\"re\":" + quote(entity) + "}]"
				+ ",\"nb\":" + now + ",\"na\":" + (now + validity);
		token += ",\"si\":" + quote(sign(key, token + "}")) + "}";
		exchange.getResponseHeaders().set("Capability_token", token);
		reply(exchange, 200, "capability token issued");
	}

	static String sign(PrivateKey key, String fields) throws IOException {
		try {
			Signature signer = Signature.getInstance("SHA256withRSA");
			signer.initSign(key);
			signer.update(fields.getBytes(UTF_8));
			return Base64.getEncoder().encodeToString(signer.sign());
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	static String quote(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static void reply(HttpsExchange exchange, int code, String text) throws IOException {
		byte[] body = text.getBytes(UTF_8);
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
