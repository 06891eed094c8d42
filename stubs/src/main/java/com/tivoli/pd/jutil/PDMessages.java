// Stand-in for the access-manager admin Java API class (com.tivoli.pd, not served by any registry).
package com.tivoli.pd.jutil;

import java.util.ArrayList;

public class PDMessages extends ArrayList<PDMessage> {
}
