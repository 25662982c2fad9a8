/*
 * Extends the token with a delegation string, del, which is read from and written to the same JSON
 * as the other fields. Its toJSON and toString mirror the parent's but add the del key, so a
 * stored token is recognised as this type again when CapabilityUtils reads it back. Validity
 * checking and getSummary come unchanged from the parent, so the summary leaves del out.
 */
package capability;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Adds the "del" field; getCapabilityTokenFromFile chooses this class whenever the token has that
 * key.
 */
public class CapabilityTokenDelegated extends CapabilityToken {

	private String del;
	
	/**
	 * CapabilityUtils builds an empty instance just to call toJSON on it.
	 */
	public CapabilityTokenDelegated(){
		
	}

	public CapabilityTokenDelegated(String id, long issueIns, String iss, String sub, String de, String del,
			String sig, List<SimpleAccessRight> ar, long nb, long na) {
		
		super(id, issueIns, iss, sub, de, sig, ar, nb, na);
		this.del = del;
	}

	/**
	 * Returns a new CapabilityTokenDelegated under the parent type. Unlike the parent version, it
	 * also needs a "del" key, and when that key is absent getAsString is called on null and throws
	 * a NullPointerException.
	 */
	public CapabilityToken toJSON(String capability_token){
		
		JsonElement jelement = new JsonParser().parse(capability_token);
		JsonObject token_json = jelement.getAsJsonObject();
		
		JsonElement id_json = token_json.get("id");
		String id = id_json.getAsString();
		JsonElement ii_json = token_json.get("ii");
		long ii = ii_json.getAsLong();
		JsonElement is_json = token_json.get("is");
		String is = is_json.getAsString();	
		JsonElement su_json = token_json.get("su");
		String su = su_json.getAsString();	
		JsonElement de_json = token_json.get("de");
		String de = de_json.getAsString();	
		JsonElement si_json = token_json.get("si");
		String si = si_json.getAsString();
		JsonElement del_json = token_json.get("del");
		String del = del_json.getAsString();
		JsonElement ar_json = token_json.getAsJsonArray("ar");
		Gson gson = new Gson();
		Type listType = new TypeToken<List<SimpleAccessRight>>(){}.getType();
		List<SimpleAccessRight> ar = gson.fromJson(ar_json, listType);
		
		JsonElement nb_json = token_json.get("nb");
		long nb = nb_json.getAsLong();
		JsonElement na_json = token_json.get("na");
		long na = na_json.getAsLong();

		CapabilityTokenDelegated ct = new CapabilityTokenDelegated(id, ii, is, su, de, del, si, ar, nb, na);
		
		return ct;
	}
	
	/**
	 * Writes del between su and de. Key order does not matter to the parser, but the presence of
	 * the key is what makes getCapabilityTokenFromFile choose this class when reading.
	 */
	public String toString(){
		String ct = "";
		ct += "{" + "\"id\": ";
		ct += "\"" + this.getID() + "\",";
		ct += "\"ii\": ";
		ct += this.getIssueIns() + ",";
		ct += "\"is\": ";
		ct += "\"" + this.getIss() + "\",";
		ct += "\"su\": ";
		ct += "\"" + this.getSub() + "\",";
		ct += "\"del\": ";
		ct += "\"" + this.getDel() + "\",";
		ct += "\"de\": ";
		ct += "\"" + this.getDe() + "\",";
		ct += "\"si\": ";
		ct += "\"" + this.getSig() + "\",";
		ct += "\"ar\": [";
		
		// Rights are written comma-separated, so the output parses for any number of them.
		for(SimpleAccessRight sar : this.getAr()){
			if(!ct.endsWith("["))
				ct += ",";
			ct += "{\"ac\": " + "\"" + sar.getPermitted_action() + "\",";
			ct += "\"re\": " + "\"" + sar.getRes() + "\"}";
		}
			
		ct += "],";
		ct += "\"nb\": ";
		ct += this.getNb() + ",";
		ct += "\"na\": ";
		ct += this.getNa() + "}";
		
		return ct;
	}
	
	public String getDel() {
		return del;
	}

	public void setDel(String del) {
		this.del = del;
	}
}
