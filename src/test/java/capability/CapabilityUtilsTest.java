/*
 * Checks how CapabilityUtils splits a resource URI into its network location, its host and its
 * path, and the file name it derives from an action and a URI. It also checks how tokens are
 * written to disk: through HTTPSCapabilityClient into the settings' tokens folder, pretty-printed,
 * and through CapabilityUtils under the token's id. Each storage test writes only inside its own
 * JUnit temporary directory.
 */
package capability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import utils.Settings;

class CapabilityUtilsTest {

	@Test
	void splitsAResourceUri() {
		String uri = "coap://127.0.0.1:5683/sensor/temp";
		assertEquals("coap://127.0.0.1:5683", CapabilityUtils.getNetworkLocationFromURI(uri));
		assertEquals("127.0.0.1", CapabilityUtils.getIPAddressFromResourceURI(uri));
		assertEquals("/sensor/temp", CapabilityUtils.getResourceFromURI(uri));
		assertEquals("CapabilityToken_queryContext_coap-$$127_0_0_1-5683$sensor$temp_txt.txt",
				CapabilityUtils.getFileNameFromActionResource("queryContext", uri));
	}

	@Test
	void clientStoresATokenPrettyPrintedInTheSettingsTokensFolder(@TempDir Path root) throws Exception {
		// The sixth argument is placed before the "tokens/" folder, which is why root ends in a
		// slash; the file then lands at root/tokens/held.txt.
		Settings settings = new Settings("client.p12", "certs/", new String[0], "tokens/", "changeit", root + "/", false, false);
		CapabilityTokenDelegated token = CapabilityTokenTest.token("t1", "coap://host/a", 100, 110, 200);
		new HTTPSCapabilityClient(settings).storeCapabilityToken(token.toString(), "held.txt");

		String held = Files.readString(root.resolve("tokens/held.txt"));
		// Pretty printing puts one key on each line with a two-space indent, starting with id and
		// then ii.
		assertTrue(held.startsWith("{\n  \"id\": \"t1\",\n  \"ii\": 100,"), held);
		assertEquals(token.toString(), new CapabilityTokenDelegated().toJSON(held).toString());
	}

	@Test
	void storesATokenAsItsIdInTheFolderAndNothingForAnIdWithPathParts(@TempDir Path root) throws Exception {
		CapabilityTokenDelegated token = CapabilityTokenTest.token("t1", "coap://host/a", 100, 110, 200);
		CapabilityUtils.storeCapabilityToken(root + "/tokens/", token);
		assertEquals(token.toString(), new CapabilityTokenDelegated().toJSON(Files.readString(root.resolve("tokens/t1.txt"))).toString());

		// "../x" would name a file outside the tokens folder; the assertion checks that no x.txt
		// appears at the root.
		token.setID("../x");
		CapabilityUtils.storeCapabilityToken(root + "/tokens/", token);
		assertFalse(Files.exists(root.resolve("x.txt")));
	}
}
