/*
 * Checks the capability token classes: a token's JSON text must survive being written and read
 * back, for plain, delegated and simple tokens alike; text that lacks a key must be refused with a
 * runtime exception; validity must depend on the issue, start and end seconds; and getSummary must
 * join the fields in a fixed order. The helpers that build access rights and delegated tokens are
 * package-visible, and CapabilityUtilsTest and HTTPSCapabilityClientTest reuse them.
 */
package capability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class CapabilityTokenTest {

	/**
	 * Whole seconds since the epoch, the unit of ii, nb and na. It is fixed once when the class
	 * loads, so the window tests keep offsets of ten seconds or more from the moment the checks
	 * run.
	 */
	static final long NOW = System.currentTimeMillis() / 1000;

	static SimpleAccessRight right(String action, String resource) {
		SimpleAccessRight right = new SimpleAccessRight();
		right.setPermitted_action(action);
		right.setRes(resource);
		return right;
	}

	/**
	 * Issuer "manager", subject "alice" and delegate "bob", with two rights, GET on /a and POST on
	 * /b; each test picks the id, device, ii, nb and na.
	 */
	static CapabilityTokenDelegated token(String id, String device, long ii, long nb, long na) {
		return new CapabilityTokenDelegated(id, ii, "manager", "alice", device, "bob", "c2ln",
				List.of(right("GET", "/a"), right("POST", "/b")), nb, na);
	}

	@Test
	void jsonIsReadAndWrittenBackWithTwoRights() {
		CapabilityToken token = new CapabilityToken("t1", NOW, "manager", "alice", "coap://host/a", "c2ln",
				List.of(right("GET", "/a"), right("POST", "/b")), NOW, NOW + 60);
		// toJSON on an empty token parses the text and returns the filled token. Comparing the two
		// toString results shows every field is written back exactly as it was read.
		CapabilityToken read = new CapabilityToken().toJSON(token.toString());
		assertEquals(token.toString(), read.toString());
		assertEquals("POST", read.getAr().get(1).getPermitted_action());

		CapabilityTokenDelegated delegated = token("t2", "coap://host/a", NOW, NOW, NOW + 60);
		// toJSON is declared to return CapabilityToken, so a cast is needed before del can be
		// read.
		CapabilityTokenDelegated readDelegated = (CapabilityTokenDelegated) new CapabilityTokenDelegated().toJSON(delegated.toString());
		assertEquals("bob", readDelegated.getDel());
		assertEquals(delegated.toString(), readDelegated.toString());

		// CapabilityTokenSimple reads the same text through its constructor instead of through
		// toJSON.
		CapabilityTokenSimple simple = new CapabilityTokenSimple(delegated.toString());
		assertEquals("bob", simple.getDel());
		assertEquals(delegated.toString(), simple.toString());
	}

	@Test
	void textThatLacksAKeyIsRefused() {
		String withoutDel = new CapabilityToken("t1", NOW, "manager", "alice", "coap://host/a", "c2ln",
				List.of(right("GET", "/a")), NOW, NOW + 60).toString();
		// A plain token's text has no del key, so the simple and delegated readers both refuse it;
		// the plain reader fails only once na is renamed.
		assertThrows(RuntimeException.class, () -> new CapabilityTokenSimple(withoutDel));
		assertThrows(RuntimeException.class, () -> new CapabilityTokenDelegated().toJSON(withoutDel));
		assertThrows(RuntimeException.class, () -> new CapabilityToken().toJSON(withoutDel.replace("\"na\"", "\"xx\"")));
	}

	@Test
	void tokenIsValidOnlyInsideItsWindow() {
		// Issued and active ten seconds ago, ending in 100 seconds: valid. The next cases are an
		// issue time 50 seconds ahead, an end ten seconds past, and an nb ten seconds ahead that
		// equals na.
		assertTrue(token("t", "d", NOW - 10, NOW - 10, NOW + 100).tokenIsValid());
		assertFalse(token("t", "d", NOW + 50, NOW + 50, NOW + 100).tokenIsValid());
		assertFalse(token("t", "d", NOW - 100, NOW - 100, NOW - 10).tokenIsValid());
		assertFalse(token("t", "d", NOW - 10, NOW + 10, NOW + 10).tokenIsValid());
		assertTrue(new CapabilityTokenSimple(token("t", "d", NOW - 10, NOW - 10, NOW + 100).toString()).tokenIsValid());
		assertFalse(new CapabilityTokenSimple(token("t", "d", NOW - 100, NOW - 100, NOW - 10).toString()).tokenIsValid());
		// Issued, but not active before nb.
		assertFalse(token("t", "d", NOW - 10, NOW + 50, NOW + 100).tokenIsValid());
		assertFalse(new CapabilityTokenSimple(token("t", "d", NOW - 10, NOW + 50, NOW + 100).toString()).tokenIsValid());
	}

	@Test
	void summaryGivesItsFieldsInOrder() {
		assertEquals("t1:100:manager:coap://host/a:alice:110:200:GET/a:POST/b",
				token("t1", "coap://host/a", 100, 110, 200).getSummary());
	}
}
