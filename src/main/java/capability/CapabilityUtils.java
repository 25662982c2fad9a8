/*
 * Static helpers that split resource URIs by counting separator characters, build token file
 * names, and keep capability tokens as pretty-printed JSON files inside a folder. Each stored file
 * is named after the token id. Lookup reads every regular file in the folder back into a token,
 * choosing the delegated subtype when the JSON has a "del" key. It returns the first token whose
 * first right, device and time window match. Folder paths are joined to file names by plain
 * concatenation, so callers pass a folder string that already ends with a separator.
 */
package capability;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class CapabilityUtils {

	private static int nthOccurrence(String str, char c, int n) {
	    int pos = str.indexOf(c, 0);
	    while (n-- > 0 && pos != -1)
	        pos = str.indexOf(c, pos+1);
	    return pos;
	}
	
	public static String getNetworkLocationFromURI(String resource_uri){
		
		int index = nthOccurrence(resource_uri, '/', 2);
		return resource_uri.substring(0, index);
	}
	
	public static String getIPAddressFromResourceURI(String resource_uri) {
		
		int index = nthOccurrence(resource_uri, '/', 1);
		int index2 = nthOccurrence(resource_uri, ':', 1);
		return resource_uri.substring(index + 1, index2);		
	}
	
	public static String getResourceFromURI(String resource_uri) {

		int index = nthOccurrence(resource_uri, '/', 2);
		return resource_uri.substring(index, resource_uri.length());
	}
	
	public static String getFileNameFromActionResource(String ac, String re)
	{
		String file_name = "CapabilityToken_" + ac + "_" + re + ".txt";
		file_name = file_name.replace(':', '-');
		file_name = file_name.replace('/', '$');
		file_name = file_name.replace('*', '+');
		// This also turns the ".txt" added above into "_txt" before ".txt" is appended again, so
		// GET and /r give CapabilityToken_GET_$r_txt.txt.
		file_name = file_name.replace('.', '_');
		file_name = file_name + ".txt";
		return file_name;
	}
	
public static void storeCapabilityToken(String capabilityTokensFolder, CapabilityToken ct){
		
		File dir = new File(capabilityTokensFolder);
		if(!dir.exists())
			dir.mkdir();

		FileWriter writer;
		try {
			File tokenFile = new File(capabilityTokensFolder + ct.getID() + ".txt");
			// Resolves the parent folder of a sibling named token.txt and compares it with the
			// token file's canonical parent. An id whose path segments lead out of the folder is
			// refused with an IOException, which the catch below prints, and nothing is written.
			File tokenFolder = new File(capabilityTokensFolder + "token.txt").getCanonicalFile().getParentFile();
			File tokenFileFolder = tokenFile.getCanonicalFile().getParentFile();
			if (tokenFolder == null || !tokenFolder.equals(tokenFileFolder))
				throw new IOException("Invalid capability token ID: " + ct.getID());
			JsonParser parser = new JsonParser();
			JsonObject json = parser.parse(ct.toString()).getAsJsonObject();
			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			String prettyJson = gson.toJson(json);
			writer = new FileWriter(tokenFile);
			
			writer.write(prettyJson);
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}				
	}

private static String getStringCapabilityTokenFromFile(File token_file){
		
		FileReader fr = null;
		try {
			fr = new FileReader(token_file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		BufferedReader br = new BufferedReader(fr);
		String value = "";
		String capTOKEN = "";
		try {
			do{
				value = br.readLine();
				if(value != null){
					capTOKEN = capTOKEN + value;
				}
			}while(value != null);
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		JsonParser jp = new JsonParser();
		JsonElement je = jp.parse(capTOKEN);
		String prettyJsonString = gson.toJson(je);
		
		return prettyJsonString;
	}
	
	private static CapabilityToken getCapabilityTokenFromFile(File token_file){
		
		String capability_token_string = getStringCapabilityTokenFromFile(token_file);
		
		// Picks the subtype by whether the token has a "del" key.
		if(new JsonParser().parse(capability_token_string).getAsJsonObject().has("del")){
		
			CapabilityTokenDelegated ctd = new CapabilityTokenDelegated();
			
			return ctd.toJSON(capability_token_string);
		} else {
			
			CapabilityToken ct = new CapabilityToken();
			
			return ct.toJSON(capability_token_string);
		}
	}
	
	public static CapabilityToken getCapabilityTokenFromActionResource(String capabilityTokensFolder, String action, String device_id) {
		
		System.out.println("INSIDE getCapabilityTokenFromActionResource");
		
		File dir = new File(capabilityTokensFolder);
		if(dir.exists())
		{
			File[] capabilityTokenFiles = dir.listFiles();
			// The order of listFiles is not specified, so when several files match, which token is
			// returned can vary.
			for(File f: capabilityTokenFiles)
			{
				if (f.isFile())
				{
					CapabilityToken ct = getCapabilityTokenFromFile(f);
					// Only the first access right is compared with the action, and the device_id
					// argument is compared with de.
					if(ct.getAr().get(0) != null && ct.getAr().get(0).getPermitted_action().equals(action))
					{
						System.out.println("ACTION OK");
						if(ct.getDe().equals(device_id))
						{
							System.out.println("DEVICE OK");
							if(ct.tokenIsValid()) {
								System.out.println("VALID TOKEN");
								return ct;	
							}
							System.out.println("voy a boorar el fichero!!!!!!!!");
							// Deletion happens only at JVM exit; the scan goes on to the other files.
							f.deleteOnExit();
						}
					}	
				}
			}
		}
		
		return null;
	}
}
