/*
 * Turns a raw operand from a paging expression into a value. A string wrapped in dollar signs is
 * handed to the subclass for lookup, and the exact texts TRUE or FALSE become Booleans. Anything
 * else, including non-string operands, is returned unchanged.
 */
package branobex.connector.webservices.paging;

public abstract class VariableResolver {
	
	private PaginationInfo paginationInfo;
	
	public VariableResolver(PaginationInfo paginationInfo) {
		super();
		this.paginationInfo = paginationInfo;
	}
	
	public PaginationInfo getPaginationInfo() {
		return paginationInfo;
	}

	public final Object resolve(Object variable) {
		Object resolvedValue = variable;
		if( null != variable && variable instanceof String) {
			String oprString = variable.toString().trim();
			// The check runs on the trimmed text, so " $x$ " counts as a variable and the trimmed
			// form is what the subclass receives.
			if(!(oprString.isEmpty()) && oprString.startsWith("$") && oprString.endsWith("$")) {
				resolvedValue = resolveInternal(oprString);
			} else if(oprString.equals("TRUE") || oprString.equals("FALSE")){
				resolvedValue = Boolean.parseBoolean(oprString);
			}
		}
		return resolvedValue;
	}
	
	protected abstract Object resolveInternal(String oprString);

}
