/*
 * Models a capability token made of identity and party strings, a signature, a list of
 * SimpleAccessRight entries and three timestamps in seconds. toJSON builds a new token from JSON
 * text whose keys match the field names, and toString writes the same keys back as JSON.
 * tokenIsValid checks the timestamps against the system clock. CapabilityUtils stores a token by
 * pretty-printing toString output and reads it back through toJSON, so the two methods must keep
 * the same key set.
 */
package capability;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class CapabilityToken {

	private String id;
	private long ii;
	private String is;
	private String su;
	private String de;
	private String si;
	/**
	 * Read in list order by toString and getSummary; the lookup in CapabilityUtils looks only at
	 * the first entry.
	 */
	private List<SimpleAccessRight> ar;
	private long nb;
	private long na;

	
	/**
	 * CapabilityUtils creates one of these just to call toJSON on it.
	 */
	public CapabilityToken(){
		
	}
	
	public CapabilityToken(String id, long issueIns, String iss, String sub,
			String de, String sig, List<SimpleAccessRight> ar, long nb, long na) {

		this.id = id;
		this.ii = issueIns;
		this.is = iss;
		this.su = sub;
		this.de = de;
		this.si = sig;
		this.ar = ar;
		this.nb = nb;
		this.na = na;
	}

	/**
	 * Ignores this object's state and returns a new token. Each scalar key is read with get, which
	 * yields null for an absent key, so a missing key ends in a NullPointerException. Gson maps
	 * the "ar" array to SimpleAccessRight objects through the generic list type.
	 */
	public CapabilityToken toJSON(String capability_token) {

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
		JsonElement ar_json = token_json.getAsJsonArray("ar");
		Gson gson = new Gson();
		Type listType = new TypeToken<List<SimpleAccessRight>>() {
		}.getType();
		List<SimpleAccessRight> ar = gson.fromJson(ar_json, listType);

		JsonElement nb_json = token_json.get("nb");
		long nb = nb_json.getAsLong();
		JsonElement na_json = token_json.get("na");
		long na = na_json.getAsLong();

		CapabilityToken ct = new CapabilityToken(id, ii, is, su, de, si, ar,
				nb, na);

		return ct;
	}

	public String getID() {
		return id;
	}

	public void setID(String iD) {
		id = iD;
	}

	public long getIssueIns() {
		return ii;
	}

	public void setIssueIns(long issueIns) {
		ii = issueIns;
	}

	public String getIss() {
		return is;
	}

	public void setIss(String iss) {
		this.is = iss;
	}

	public String getSub() {
		return su;
	}

	public void setSub(String sub) {
		this.su = sub;
	}

	public String getDe() {
		return de;
	}

	public void setDe(String de) {
		this.de = de;
	}

	public String getSig() {
		return si;
	}

	public void setSig(String sig) {
		this.si = sig;
	}

	public List<SimpleAccessRight> getAr() {
		return ar;
	}

	public void setAr(List<SimpleAccessRight> ar) {
		this.ar = ar;
	}

	public long getNb() {
		return nb;
	}

	public void setNb(long nb) {
		this.nb = nb;
	}

	public long getNa() {
		return na;
	}

	public void setNa(long na) {
		this.na = na;
	}

	/**
	 * Times are in seconds; ii must come before now, ii <= nb < na, nb must be at or before now,
	 * and na must be at or after now.
	 */
	public boolean tokenIsValid() {
		long ii_field = this.getIssueIns();
		long nb_field = this.getNb();
		long na_field = this.getNa();

		// Whole seconds since the epoch; integer division drops the milliseconds, so 1999 ms
		// becomes 1.
		long currentTime = System.currentTimeMillis() / 1000;

		// The issue check is strict: with ii=100, nb=100 and na=200 the token fails at now=100,
		// passes once now reaches 101, and stays valid through now=200 inclusive.
		return (ii_field < currentTime && ii_field <= nb_field
				&& nb_field < na_field && ii_field < na_field && nb_field <= currentTime && na_field >= currentTime);
	}

	/**
	 * Values are not escaped, so a quote inside a field yields invalid JSON; access rights are
	 * written comma-separated.
	 */
	public String toString() {
		String ct = "";
		ct += "{" + "\"id\": ";
		ct += "\"" + this.getID() + "\",";
		ct += "\"ii\": ";
		ct += this.getIssueIns() + ",";
		ct += "\"is\": ";
		ct += "\"" + this.getIss() + "\",";
		ct += "\"su\": ";
		ct += "\"" + this.getSub() + "\",";
		ct += "\"de\": ";
		ct += "\"" + this.getDe() + "\",";
		ct += "\"si\": ";
		ct += "\"" + this.getSig() + "\",";
		ct += "\"ar\": [";
		
		// The endsWith check adds a comma before every right except the first, so two rights give
		// [{...},{...}] and an empty list gives [].
		for (SimpleAccessRight sar : this.getAr()) {
			if (!ct.endsWith("["))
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

	public String getSummary(){
		
		// The order differs from the field order, because de comes before su.
		String result = this.getID() + ":" + this.getIssueIns() + ":" + this.getIss() + ":"+ this.getDe() + ":"
				+ this.getSub() + ":" + this.getNb() + ":" + this.getNa();
		for(SimpleAccessRight ac : this.getAr()){
			// Action and resource are joined with no separator, so action GET and resource /r add
			// :GET/r.
			result += ":" + ac.getPermitted_action() + ac.getRes();
		}
		
		return result;
	}
}
