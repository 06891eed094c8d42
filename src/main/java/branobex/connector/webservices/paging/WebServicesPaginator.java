/*
 * Runs a list of paging step expressions against the shared PaginationInfo. The constructor picks
 * a JSON or XML resolver and modifier pair by type, and wires the expression evaluator to that
 * resolver. evaluate processes steps in order: REMOVE steps delete a variable, TERMINATE_IF steps
 * set the terminate flag, and any other step is evaluated as an assignment whose key routes the
 * value either to the modifier or into the variable map. Once terminate is set, the remaining
 * steps are skipped.
 */
package branobex.connector.webservices.paging;

import java.security.NoSuchAlgorithmException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebServicesPaginator {
	
	private static Log log = LogFactory.getLog(WebServicesPaginator.class);

	private PaginationInfo paginationInfo;
	private VariableResolver variableResolver;
	private VariableModifer variableModifier;
	private PagingExpressionEvaluator evaluator;

	public WebServicesPaginator(PagingConstants.PaginatorType type, PaginationInfo paginationInfo) {
		super();
		this.paginationInfo = paginationInfo;
		
		switch(type) {
		case JSON:
			this.variableResolver = new WebServicesJsonVariableResolver(paginationInfo);
			this.variableModifier = new WebServicesJsonVariableModifier(paginationInfo);
			break;
		case XML:
			this.variableResolver = new WebServicesXmlVariableResolver(paginationInfo);
			this.variableModifier = new WebServicesXmlVariableModifier(paginationInfo);
			break;
		default:
			break;
		}
		
		this.evaluator = new DefaultPagingExpressionEvaluator(variableResolver);
	}


	
	public void evaluate(String... pagingStepExpressions) {
		if(null == pagingStepExpressions || pagingStepExpressions.length == 0) {
			return;
		}
		
		try {
			// The data hash is computed once per call, before any step runs, and a missing hash
			// algorithm is rethrown unchecked.
			paginationInfo.calculateDataHash();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}


		for(String stepExpression : pagingStepExpressions)
		{			
			if(null == stepExpression || stepExpression.trim().isEmpty()) {
				continue;
			}
			
			stepExpression = stepExpression.trim();
			
			// The flag is checked before each step, so a TERMINATE_IF that evaluates true stops
			// every later step, and a flag already set stops the whole call.
			if(paginationInfo.isTerminate()) {
				log.debug("PAGING: Termination triggered! Unable to evaluate paging step: " + stepExpression);
				return;
			}

			log.debug("PAGING: Attempting to evaluate paging step: " + stepExpression);
			if(stepExpression.startsWith("REMOVE")) {
				// Everything from the first space onward is the key. For example, "REMOVE
				// $requestHeaders.X-Cursor$" passes " $requestHeaders.X-Cursor$", which
				// removeValue trims.
				removeValue(stepExpression.substring(stepExpression.indexOf(' ', 0)));
			} else if(stepExpression.startsWith("TERMINATE_IF")) {
				PagingExpressionEvaluator.EvaluationResult result = evaluator.evaluate(stepExpression.substring(stepExpression.indexOf(' ', 0)));
				// The evaluation result for the condition must be a Boolean for this cast.
				paginationInfo.setTerminate((Boolean)result.getValue());
			} else {
				PagingExpressionEvaluator.EvaluationResult result = evaluator.evaluate(stepExpression);
				updateValues(result);
			}
		}

	}

	private void updateValues(PagingExpressionEvaluator.EvaluationResult result) {
		
		String variableKey = result.getVariableKey();
		
		if(null == variableKey || variableKey.trim().isEmpty()) {
			return;
		}
		
		String[] variableElements = splitVariableElements(variableKey);
		// The first key element chooses the modifier method, which receives the full split array,
		// keyword included.
		switch (variableElements[0]){
			case "application": variableModifier.updateApplication(variableElements, result.getValue()); break;
			case "endpoint": variableModifier.updateEndpoint(variableElements, result.getValue()); break;
			case "request": variableModifier.updateRequestBody(variableElements, result.getValue()); break;
			// Non-null header values are stored as the value's string form; null is passed through.
			case "requestHeaders": variableModifier.updateRequestHeaders(variableElements, java.util.Objects.toString(result.getValue(), null)); break;
			default : 
				// Other keys are stored under the whole trimmed key without dollar signs. A dotted
				// name is therefore kept whole here, while the JSON resolver reads the map by the
				// first part only.
				paginationInfo.getVariableMap().put(variableKey.trim().replace("$", ""), result.getValue()); break;
		}
	}

	private void removeValue(String variableKey) {
		
		if(null == variableKey || variableKey.trim().isEmpty()) {
			return;
		}

		String[] variableElements = splitVariableElements(variableKey);
		switch(variableElements[0]) {
			case "application": variableModifier.removeFromApplication(variableElements); break;
			case "endpoint": variableModifier.removeFromEndpoint(variableElements); break;
			case "request": variableModifier.removeFromRequestBody(variableElements); break;
			case "requestHeaders": variableModifier.removeFromRequestHeaders(variableElements); break;
			default : paginationInfo.getVariableMap().remove(variableKey.trim().replace("$", "")); break;
		}
	}

	/**
	 * For example, " $endpoint.fullUrl$ " becomes ["endpoint","fullUrl"].
	 */
	private static String[] splitVariableElements(String variableKey) {
		return variableKey.trim().replace("$", "").split("\\.");
	}
}
