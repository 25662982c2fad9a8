/*
 * Obtains capability tokens from a capability manager over HTTPS and keeps them on disk.
 * requestCapabilityToken builds a TLS context from the configured trusted certificates, and from a
 * client keystore when certificate authentication is on. It then stores the manager URL in
 * resourceURL and posts a form-encoded request. The token comes back in the "Capability_token"
 * response header. It is parsed into a CapabilityToken, or a CapabilityTokenDelegated when
 * delegation is enabled, and saved to the tokens folder. getConnectionHTML reads resourceURL, so
 * it must be set before httpsCapabilityManagerRequest is called directly; ownToken reads stored
 * tokens without contacting the manager.
 */
package capability;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import context.NGSI_ACTION;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpException;

import utils.Settings;

public class HTTPSCapabilityClient {
	private Settings settings;	
	/**
	 * Stays null until requestCapabilityToken runs, which rebuilds it from the current settings on
	 * every call.
	 */
	private SSLContext sslcontext = null;
	/**
	 * Shared target for every connection opened by getConnectionHTML.
	 */
	private URL resourceURL=null;

	
	public HTTPSCapabilityClient(Settings settings){	
		this.settings=settings;		
		this.sslcontext = null;		
	}


	public Settings getSettings() {
		return settings;
	}

 
	/**
	 * Returns null when the URL is malformed or when no token text comes back; otherwise the
	 * parsed token is both stored and returned.
	 */
	public CapabilityToken requestCapabilityToken(String user_id, String token_id,NGSI_ACTION ngsi_action, String entity, String ipCapabilityManager){
		this.sslcontext = newMethod();		
		
		try {
			this.resourceURL=new URL(ipCapabilityManager);
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}	
		
		String capability_token=generateCapabilityTokenRequest(user_id, token_id, ngsi_action.getValue(), entity, ipCapabilityManager,sslcontext);
		System.out.println(capability_token);
		// A null value means there was no header or the request failed with an I/O error; "" means
		// the manager answered with a non-200 status. Both cases give null.
		if(capability_token!=null && !capability_token.equals("")){
			if(settings.isUseDelegation()){		
				CapabilityTokenDelegated ct=new CapabilityTokenDelegated();
				// The object returned by toJSON is cast to the delegated subtype.
				ct=(CapabilityTokenDelegated) ct.toJSON(capability_token);
				
				CapabilityUtils.storeCapabilityToken(settings.getCapability_tokens_folder(), ct);
				
				return ct;
			}		
			else{
				CapabilityToken ct=new CapabilityToken();
				ct=ct.toJSON(capability_token);
				CapabilityUtils.storeCapabilityToken(settings.getCapability_tokens_folder(), ct);
				
				return ct;
			}
		}	
		else{
			return null;
		}
		
	}
	
	
	/**
	 * Looks the token up in the local tokens folder by action value and resource URI; no request
	 * is made.
	 */
	public CapabilityToken ownToken(NGSI_ACTION ngsi_action, String resource_uri){
		return CapabilityUtils.getCapabilityTokenFromActionResource(settings.getCapability_tokens_folder(), ngsi_action.getValue(), resource_uri);
		
	}
	
	


	/**
	 * When isUserwithCert is true only action and entity are sent; otherwise userid and auth are
	 * added to the form. Only the first value of the header is returned.
	 */
	private String generateCapabilityTokenRequest( String user_id,String token_id, String ngsi_action, String entity, String ipmanager, SSLContext sslContext){
		try{
			HashMap<String,String> action_resource=new HashMap<String, String>();
			action_resource.put("action", ngsi_action);
			action_resource.put("entity", entity);
			if(!isUserwithCert()){
				action_resource.put("userid", user_id);
				action_resource.put("auth", token_id);
			}
			Map<String, List<String>> headerfields=httpsCapabilityManagerRequest(action_resource, sslContext);
			if (headerfields == null || !headerfields.containsKey("Capability_token"))
				return null;
			return headerfields.get("Capability_token").get(0);
				
		}catch (HttpException e1) {
			e1.printStackTrace();
			return "";
					
		}
		
	}

	/**
	 * Joins entries as key=value pairs separated by '&', with both sides URL-encoded as UTF-8.
	 * Pair order follows HashMap iteration. For example, {entity="Room 1"} gives "entity=Room+1",
	 * because URLEncoder turns spaces into '+'.
	 */
	private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException{
	    StringBuilder result = new StringBuilder();
	    boolean first = true;
	    for(Map.Entry<String, String> entry : params.entrySet()){
	        if (first)
	            first = false;
	        else
	            result.append("&");

	        result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
	        result.append("=");
	        result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
	    }

	    return result.toString();
	}

	/**
	 * Throws HttpException carrying the error body on any status other than 200. Returns null on
	 * an I/O failure, and otherwise returns only the response headers.
	 */
	public Map<String, List<String>> httpsCapabilityManagerRequest(HashMap<String, String> httpParams,SSLContext sslcontext) throws HttpException{

		OutputStream os=null;
		try {
			HttpsURLConnection httpsURLConnection=getConnectionHTML("POST",sslcontext);
			// getOutputStream already opens the connection, so the later connect() call has no
			// further effect.
			os = httpsURLConnection.getOutputStream();
			String response="";
			
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(os, "UTF-8"));

			// The body has to be fully written and the stream closed before getResponseCode sends
			// the request and reads the reply.
			writer.write(getPostDataString(httpParams));			
			writer.flush();
			writer.close();
			os.close();

			httpsURLConnection.connect();  

			int responseCode=httpsURLConnection.getResponseCode();
			System.out.println("code: "+responseCode);
			if(responseCode!=HttpURLConnection.HTTP_OK){
				String line, response_error = "";
				BufferedReader br = new BufferedReader(new InputStreamReader(httpsURLConnection.getErrorStream()));
				while ((line=br.readLine()) != null) {
					response_error += line;
				}
				br.close();
				throw new HttpException(response_error);
			}


			String line;
			// The success body is drained, but only the headers are passed back to the caller.
			BufferedReader br=new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
			while ((line=br.readLine()) != null) {
				response+=line;
			}
			br.close();
			
			return httpsURLConnection.getHeaderFields();

		}catch(IOException e){
			e.printStackTrace();
			return null;
		}


	}
	
	
	/**
	 * Opens a POST-ready connection to resourceURL that uses the given context's socket factory
	 * and a form-urlencoded content type. Returns null on an I/O error.
	 */
	public HttpsURLConnection getConnectionHTML(String requestMethod,SSLContext sslcontext){

		try {

			HttpsURLConnection httpsURLConnection=(HttpsURLConnection)this.resourceURL.openConnection();
			httpsURLConnection.setSSLSocketFactory(sslcontext.getSocketFactory());

			httpsURLConnection.setDoOutput(true);
			httpsURLConnection.setRequestMethod(requestMethod);
			httpsURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			return httpsURLConnection;

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns null if any certificate, keystore or algorithm step throws.
	 */
	public SSLContext newMethod() {
		
		// Load CAs from an InputStream
		CertificateFactory cf;
		try {
			cf = CertificateFactory.getInstance("X.509");
			String keyStoreType = KeyStore.getDefaultType();
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			
			// Loading with null gives an empty in-memory keystore; a KeyStore has to be loaded
			// before entries can be added.
			keyStore.load(null, null); 
			InputStream certStream =null;
			for(String trustedCert:settings.getTrustedCerts()){
				System.out.println("en for: "+trustedCert);			 
				
				// Paths are plain concatenation, so the certs folder needs a trailing separator;
				// for example "certs/" + "ca.pem".
				certStream = new BufferedInputStream(new FileInputStream(
						settings.getCerts_folder()+trustedCert));
				
							
				Certificate cert = cf.generateCertificate(certStream);
								
				
				X509Certificate x=(X509Certificate)cert;
				String alias=x.getSubjectX500Principal().getName();
				System.out.println("alias: "+alias);
				
				// The alias is the subject DN, so two certificates with the same subject leave
				// only the later one in the store.
				keyStore.setCertificateEntry(alias, cert); 
				
			}
			
			
			

			
			System.out.println("size: "+keyStore.size());

			//Creamos el trust manager factory
			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);

			//Le proporcionamos el keystore al factory
			tmf.init(keyStore); 
						
			
			if(settings.isCertAuthentication()){
				System.out.println("AUTH POR CERTIFICADOS");
				KeyManager[] keyManagers=null;
				String keystore_path=settings.getCerts_folder()+settings.getKeystore_file();
				System.out.println(keystore_path);
				KeyStore keyStoreClient=null;
				// A ".p12" anywhere in the path selects PKCS12: "client.p12" is read as PKCS12 and
				// "client.jks" as JKS. The same password unlocks both the store and its keys.
				if(keystore_path.contains(".p12"))//files in pkcs12 format
					keyStoreClient=KeyStore.getInstance("pkcs12");
				else //otherwise, files in java keystore
					keyStoreClient=KeyStore.getInstance("JKS");
				FileInputStream fis=new FileInputStream(keystore_path);
				keyStoreClient.load(fis, settings.getKeystore_password().toCharArray());
				System.out.println(keyStoreClient.size());			
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());


				try {
					kmf.init(keyStoreClient, settings.getKeystore_password().toCharArray());
					keyManagers=kmf.getKeyManagers();

				} catch (UnrecoverableKeyException e) {
					e.printStackTrace();
				}

				SSLContext context = SSLContext.getInstance("TLS");
				System.out.println("keymanagers: "+keyManagers.length );
				
				context.init(keyManagers, tmf.getTrustManagers(),null);	
				
				
				CookieManager cookieManager=new CookieManager();
				// Installs a new JVM-wide default cookie handler on every call, replacing any
				// earlier one.
				CookieHandler.setDefault(cookieManager);
				
				return context;
			}
			else {

				SSLContext context = SSLContext.getInstance("TLS");
				System.out.println(tmf.getTrustManagers().length);
				
				// Without key managers no client certificate is presented.
				context.init(null, tmf.getTrustManagers(), new SecureRandom());			

				CookieManager cookieManager=new CookieManager();
				CookieHandler.setDefault(cookieManager);

				return context;				

			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	
	/**
	 * Creates only the last folder level if it is missing. The token must be a JSON object; Gson
	 * parse errors are unchecked and propagate to the caller. The file path is folder plus
	 * file_name, with no separator added.
	 */
	public void storeCapabilityToken(String token,String file_name){		

		FileWriter writer;
		try {
			String capabilityTokensFolder = this.settings.getCapability_tokens_folder();
			File dir = new File(capabilityTokensFolder);
						
			if(!dir.exists())
			  dir.mkdir();	
			
			
			JsonParser parser = new JsonParser();
			JsonObject json = parser.parse(token).getAsJsonObject();

			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			String prettyJson = gson.toJson(json);			
			writer = new FileWriter(capabilityTokensFolder+file_name);

			writer.write(prettyJson);
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Decides whether user id and auth token are left out of the request form.
	 */
	public boolean isUserwithCert() {
		return (settings.isCertAuthentication() && !settings.isUseDelegation());
	}
}
