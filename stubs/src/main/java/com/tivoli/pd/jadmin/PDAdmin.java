// Stand-in for the access-manager admin Java API class (com.tivoli.pd, not served by any registry).
package com.tivoli.pd.jadmin;

import com.tivoli.pd.jutil.PDException;
import com.tivoli.pd.jutil.PDMessages;

public class PDAdmin {
	private static String program;

	public static void initialize(String programName, PDMessages msgs) throws PDException {
		program = programName;
	}

	public static void shutdown(PDMessages msgs) throws PDException {
		program = null;
	}
}
