// Stand-in for the Axis 1 client class generated from the CRM partner WSDL (not served by any registry).
package branobex.connector.salesforce.webservices.partner;

public class QueryResult {
	private final boolean done;
	private final String queryLocator;
	private final SObject[] records;
	private final int size;

	public QueryResult(boolean done, String queryLocator, SObject[] records, int size) {
		this.done = done;
		this.queryLocator = queryLocator;
		this.records = records;
		this.size = size;
	}

	public boolean isDone() { return done; }
	public String getQueryLocator() { return queryLocator; }
	public SObject[] getRecords() { return records; }
	public int getSize() { return size; }
}
