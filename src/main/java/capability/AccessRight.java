/*
 * Holds an action string, a resource string and a list of Condition objects; each setter stores
 * the given reference and each getter returns it.
 */
package capability;

import java.util.List;

public class AccessRight {

	private String ac;
	private String re;
	private List<Condition> co;

	public String getPermitted_action() {
		return ac;
	}

	public void setPermitted_action(String act) {
		this.ac = act;
	}

	public List<Condition> getConditions() {
		return co;
	}

	public void setConditions(List<Condition> con) {
		this.co = con;
	}

	public String getRes() {
		return re;
	}

	public void setRes(String res) {
		this.re = res;
	}

}
