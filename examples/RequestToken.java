/*
 * The README's example: gets a capability token as a caller of the library does. It looks for a
 * held, still valid token first, and asks the Capability Manager only where there is none.
 * Run from the project's root after the build, with the stand-in Capability Manager started:
 *   java -cp "target/classes:$(cat target/classpath.txt)" examples/RequestToken.java \
 *     MANAGER_URL NGSI_ACTION ENTITY USER_ID AUTH_TOKEN CERT_AUTHENTICATION USE_DELEGATION
 */
import capability.CapabilityToken;
import capability.HTTPSCapabilityClient;
import context.NGSI_ACTION;
import utils.Settings;

public class RequestToken {

	public static void main(String[] args) {
		// The sixth argument turns on certificate authentication and the seventh delegation; fewer
		// than seven arguments throw before anything is sent.
		Settings settings = new Settings("client.p12", "stubs/capability-manager/certs/", new String[] {"manager.crt"},
				"target/tokens/", "changeit", "", Boolean.parseBoolean(args[5]), Boolean.parseBoolean(args[6]));
		HTTPSCapabilityClient client = new HTTPSCapabilityClient(settings);
		// valueOf takes the constant's name, such as QUERY_CONTEXT, and throws
		// IllegalArgumentException for any other text.
		NGSI_ACTION action = NGSI_ACTION.valueOf(args[1]);

		CapabilityToken token = client.ownToken(action, args[2]);
		if (token != null) {
			System.out.println("Held capability token: " + token.getSummary());
			return;
		}
		// Arguments are user id, auth token, action, entity and Manager URL; a refusal gives null.
		token = client.requestCapabilityToken(args[3], args[4], action, args[2], args[0]);
		System.out.println(token == null ? "No capability token was issued" : "New capability token: " + token.getSummary());
	}
}
