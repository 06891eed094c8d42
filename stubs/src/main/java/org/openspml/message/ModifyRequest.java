// Stand-in for the SPML 1.0 client toolkit class (org.openspml, not served by any registry).
package org.openspml.message;

import java.util.ArrayList;
import java.util.List;

public class ModifyRequest extends SpmlRequest {
	private List<Modification> modifications;

	public void addModification(Modification m) {
		if (modifications == null)
			modifications = new ArrayList<Modification>();
		modifications.add(m);
	}

	public List<Modification> getModifications() { return modifications; }
}
