/*
 * Holds mutable settings for the keystore, certificate and capability-token locations plus two
 * flags. The two folder getters prepend root to the stored folder, while every other getter
 * returns its field as stored.
 */
package utils;

public class Settings {

    private String keystoreFile;
    private String certsFolder;
    private String[] trustedCerts;
    private String capabilityTokensFolder;
    private String keystorePassword;
    /**
     * Prefix joined to certsFolder and capabilityTokensFolder by plain concatenation with no
     * separator added. For example, root "/srv/app/" with folder "certs" gives "/srv/app/certs",
     * but root "/srv/app" gives "/srv/appcerts".
     */
    private String root;
    private boolean certAuthentication;
    private boolean useDelegation;

    public Settings(String keystoreFile, String certsFolder, String[] trustedCerts, String tokenFolder, String keystorePassword, String root, boolean certAuthentication, boolean useDelegation) {
        this.root = root;
        this.keystoreFile = keystoreFile;
        this.certsFolder = certsFolder;
        this.trustedCerts = trustedCerts;
        // The tokenFolder argument is kept relative; root is added only when the folder is read.
        this.capabilityTokensFolder = tokenFolder;
        this.keystorePassword = keystorePassword;
        this.certAuthentication = certAuthentication;
        this.useDelegation = useDelegation;
    }

    public boolean isCertAuthentication() {
        return certAuthentication;
    }

    public void setCertAuthentication(boolean certAuthentication) {
        this.certAuthentication = certAuthentication;
    }

    public String getKeystore_file() {
        return keystoreFile;
    }

    public void setKeystore_file(String keystore_file) {
        this.keystoreFile = keystore_file;
    }

    public String getCerts_folder() {
        // Built on each call, so the result follows the latest setCerts_folder value.
        return root + certsFolder;
    }

    public void setCerts_folder(String certs_folder) {
        // Give a folder relative to root, since the getter prefixes root again.
        this.certsFolder = certs_folder;
    }

    public String getCapability_tokens_folder() {
        return root + capabilityTokensFolder;
    }

    public void setCapability_tokens_folder(String capability_tokens_folder) {
        this.capabilityTokensFolder = capability_tokens_folder;
    }

    public String getKeystore_password() {
        return keystorePassword;
    }

    public void setKeystore_password(String keystore_password) {
        this.keystorePassword = keystore_password;
    }

    public String[] getTrustedCerts() {
        // Returns the stored array itself, so edits to its elements are seen by later callers.
        return trustedCerts;
    }

    public void setTrustedCerts(String[] trustedCerts) {
        this.trustedCerts = trustedCerts;
    }

    public boolean isUseDelegation() {
        return useDelegation;
    }

    public void setUseDelegation(boolean useDelegation) {
        this.useDelegation = useDelegation;
    }


}
