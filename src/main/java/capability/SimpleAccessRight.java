/*
 * Holds one permitted action and the resource it applies to, through getter and setter pairs.
 */
package capability;

public class SimpleAccessRight {
	private String ac;
    private String re;
    
    public String getPermitted_action() {
		return ac;
	}
    
	public void setPermitted_action(String act) {
		this.ac = act;
	}
	
	public String getRes() {
		return re;
	}
	
	public void setRes(String res) {
		this.re = res;
	}

}
