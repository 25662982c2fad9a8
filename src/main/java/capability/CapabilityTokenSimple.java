/*
 * Holds the same token fields as the delegated token, del included, in a standalone class that
 * does not extend CapabilityToken. The constructor fills every field from JSON text in one step.
 * toString writes the fields back in the same layout the delegated token uses, so the output of
 * one can be parsed by the other. tokenIsValid applies the same timestamp rule as CapabilityToken.
 */
package capability;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class CapabilityTokenSimple {

	private String id;
	private long ii;
	private String is;
	private String su;
	private String del;
	private String de;
	private String si;
	private List<SimpleAccessRight> ar;
	private long nb;
	private long na;
	
	/**
	 * Every key, del included, must be present. get returns null for an absent key, so the
	 * following getAsString or getAsLong throws a NullPointerException and no object is built.
	 * Text that is not a JSON object fails earlier, in getAsJsonObject.
	 */
	public CapabilityTokenSimple(String capability_token){
			
			JsonElement jelement = new JsonParser().parse(capability_token);
			JsonObject token_json = jelement.getAsJsonObject();
			
			JsonElement id_json = token_json.get("id");
			id = id_json.getAsString();
			JsonElement ii_json = token_json.get("ii");
			ii = ii_json.getAsLong();
			JsonElement is_json = token_json.get("is");
			is = is_json.getAsString();	
			JsonElement su_json = token_json.get("su");
			su = su_json.getAsString();	
			JsonElement de_json = token_json.get("de");
			de = de_json.getAsString();	
			JsonElement si_json = token_json.get("si");
			si = si_json.getAsString();
			JsonElement del_json = token_json.get("del");
			del = del_json.getAsString();
			JsonElement ar_json = token_json.getAsJsonArray("ar");
			Gson gson = new Gson();
			Type listType = new TypeToken<List<SimpleAccessRight>>(){}.getType();
			// Gson maps each array element to a SimpleAccessRight through the generic list type
			// that the anonymous TypeToken subclass captures.
			ar = gson.fromJson(ar_json, listType);
			
			JsonElement nb_json = token_json.get("nb");
			nb = nb_json.getAsLong();
			JsonElement na_json = token_json.get("na");
			na = na_json.getAsLong();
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
	
	public String getDel() {
		return del;
	}

	public void setDel(String del) {
		this.del = del;
	}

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
		
		// The endsWith test puts a comma before each right after the first.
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
	
	public boolean tokenIsValid(){
		long ii_field = this.getIssueIns();
		long nb_field = this.getNb();
		long na_field = this.getNa();
		
		// Seconds, truncated, so 1999 ms gives 1.
		long currentTime = System.currentTimeMillis() / 1000;
		
		// With ii=50, nb=60 and na=70 the token is valid for now from 60 to 70 inclusive; nb equal
		// to na, or ii equal to now, makes it invalid.
		return (ii_field < currentTime && ii_field <= nb_field && nb_field < na_field && ii_field < na_field && nb_field <= currentTime && na_field >= currentTime);
	}
	
}
