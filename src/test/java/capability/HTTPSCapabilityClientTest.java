package capability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import context.NGSI_ACTION;
import utils.Settings;

/**
 * Runs the client against the stand-in Capability Manager, started as the README starts it, on a
 * free port.
 */
class HTTPSCapabilityClientTest {

	/**
	 * The manager takes this X.500 name from the client's certificate and puts it in su or del,
	 * depending on whether a userid was also sent.
	 */
	static final String CLIENT_SUBJECT = "CN=client,O=Security";

	static Process manager;
	static String url;

	@TempDir
	Path tokens;

	@BeforeAll
	static void startManager() throws Exception {
		// Runs the manager's source file with the same java binary as the tests. Port 0 lets the
		// system choose a free port, and stderr is merged into stdout so that a single reader sees
		// all the output.
		manager = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/capability-manager/CapabilityManager.java", "0").redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(manager.getInputStream())).readLine();
		url = line.substring(line.indexOf("https://"));
	}

	@AfterAll
	static void stopManager() {
		manager.destroy();
	}

	/**
	 * The root is empty, so the tokens folder is the temporary directory itself.
	 */
	HTTPSCapabilityClient client(boolean certAuthentication, boolean useDelegation) {
		return new HTTPSCapabilityClient(new Settings("client.p12", "stubs/capability-manager/certs/",
				new String[] {"manager.crt"}, tokens + "/", "changeit", "", certAuthentication, useDelegation));
	}

	@Test
	void requestWithUserIdAndAuthTokenGetsAndStoresAToken() {
		// With both flags false, the manager sets su from the userid and gives one right: the
		// action's wire name "queryContext" on the requested entity.
		CapabilityToken token = client(false, false).requestCapabilityToken("alice", "secret", NGSI_ACTION.QUERY_CONTEXT, "coap://host/a", url);
		assertEquals("alice", token.getSub());
		assertEquals("coap://host/a", token.getDe());
		assertEquals("queryContext", token.getAr().get(0).getPermitted_action());
		assertEquals("coap://host/a", token.getAr().get(0).getRes());
		// The client stores the issued token under its id plus ".txt".
		assertTrue(Files.exists(tokens.resolve(token.getID() + ".txt")));
		// The request leaves the process's other HTTPS connections checking certificates and host names.
		assertThrows(SSLHandshakeException.class, () -> ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
		assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("localhost", null));
	}

	@Test
	void requestWithAnEmptyAuthTokenGetsNothing() {
		// An empty auth token with no certificate gets a 401 from the manager; the client returns
		// null and writes no file.
		assertNull(client(false, false).requestCapabilityToken("alice", "", NGSI_ACTION.QUERY_CONTEXT, "coap://host/a", url));
		assertEquals(0, tokens.toFile().list().length);
	}

	@Test
	void certificateAuthenticationSendsNoUserId() {
		// su equals the certificate's subject, which the manager uses only when no userid arrives,
		// so "alice" is not sent in this mode.
		CapabilityToken token = client(true, false).requestCapabilityToken("alice", "", NGSI_ACTION.GET, "coap://host/a", url);
		assertEquals(CLIENT_SUBJECT, token.getSub());
	}

	@Test
	void delegationGivesADelegatedTokenAndStoresItsDel() throws Exception {
		// With both flags on, the userid and the certificate both reach the manager: su is the
		// user, del is the certificate subject, and the client returns a delegated token whose del
		// is kept in the stored file.
		CapabilityToken token = client(true, true).requestCapabilityToken("alice", "secret", NGSI_ACTION.GET, "coap://host/a", url);
		assertEquals("alice", token.getSub());
		assertEquals(CLIENT_SUBJECT, assertInstanceOf(CapabilityTokenDelegated.class, token).getDel());
		String stored = Files.readString(tokens.resolve(token.getID() + ".txt"));
		assertEquals(CLIENT_SUBJECT, new CapabilityTokenSimple(stored).getDel());
	}

	@Test
	void ownTokenFindsTheHeldValidTokenAmongOthers() throws Exception {
		// a comes from a delegating client and b from a plain one, and both are stored in the same
		// folder. The expired token stored next has the same action and resource as a, so ownToken
		// has to skip it.
		HTTPSCapabilityClient client = client(false, true);
		CapabilityToken a = client.requestCapabilityToken("alice", "secret", NGSI_ACTION.QUERY_CONTEXT, "coap://host/a", url);
		CapabilityToken b = client(false, false).requestCapabilityToken("alice", "secret", NGSI_ACTION.QUERY_CONTEXT, "coap://host/b", url);
		long now = System.currentTimeMillis() / 1000;
		CapabilityUtils.storeCapabilityToken(tokens + "/", new CapabilityToken("expired", now - 100, "CapabilityManager", "alice",
				"coap://host/a", "c2ln", List.of(CapabilityTokenTest.right("queryContext", "coap://host/a")), now - 100, now - 10));
		// A token is valid only once its issue second has passed.
		Thread.sleep(1100);

		// Since this client sent no certificate, the manager copied the user into del, so the held
		// token reads back as delegated with del "alice".
		CapabilityToken heldA = client.ownToken(NGSI_ACTION.QUERY_CONTEXT, "coap://host/a");
		assertEquals(a.getID(), heldA.getID());
		assertEquals("alice", assertInstanceOf(CapabilityTokenDelegated.class, heldA).getDel());
		// b was stored by a client without delegation, yet this client still finds it by its
		// action and resource.
		assertEquals(b.getID(), client.ownToken(NGSI_ACTION.QUERY_CONTEXT, "coap://host/b").getID());
	}
}
