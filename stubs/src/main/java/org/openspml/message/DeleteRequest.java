// Stand-in for the SPML 1.0 client toolkit class (org.openspml, not served by any registry).
package org.openspml.message;

public class DeleteRequest extends SpmlRequest {
}
