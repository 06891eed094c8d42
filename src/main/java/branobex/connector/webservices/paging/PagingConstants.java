/*
 * Shared string constants for paging: keywords, the operator spellings that the expression
 * evaluator compares and switches on, body attribute names and the paginator types.
 */
package branobex.connector.webservices.paging;

import java.util.Arrays;
import java.util.List;

public class PagingConstants {
	public static final String KEYWORD_APPLICATION = "application";
	
	public static final String KEYWORD_BASE_URL = "baseUrl";
	public static final String KEYWORD_ENDPOINT = "endpoint";
	public static final String KEYWORD_RELATIVE_URL = "relativeUrl";
	public static final String KEYWORD_FULL_URL = "fullUrl";

	public static final String KEYWORD_REQUEST_BODY = "request";
	public static final String KEYWORD_REQUEST_HEADERS = "requestHeaders";

	public static final String KEYWORD_RESPONSE_BODY = "response";
	public static final String KEYWORD_RESPONSE_HEADERS = "responseHeaders";

	public static final String KEYWORD_TERMINATE = "TERMINATE_IF";
	public static final String KEYWORD_REMOVE = "REMOVE";
	public static final String KEYWORD_NO_RECORDS = "NO_RECORDS";
	public static final String KEYWORD_RECORDS_COUNT = "RECORDS_COUNT";

	/**
	 * Compile-time String constants, so the evaluator can use them as case labels; each must match
	 * the spelling in OperatorPrecedence for its precedence lookup.
	 */
	public static final String OPERATOR_NOT = "!";
	public static final String OPERATOR_ASSIGNMENT = "=";
	public static final String OPERATOR_PLUS = "+";
	public static final String OPERATOR_MINUS = "-";
	public static final String OPERATOR_MULTIPLY = "*";
	public static final String OPERATOR_DIVIDE = "/";
	public static final String OPERATOR_BRACKET_OPEN = "(";
	public static final String OPERATOR_BRACKET_CLOSE = ")";

	public static final String OPERATOR_GREATER_THAN = ">";
	public static final String OPERATOR_LESS_THAN = "<";
	public static final String OPERATOR_GREATER_THAN_EQUAL = ">=";
	public static final String OPERATOR_LESS_THAN_EQUAL = "<=";
	public static final String OPERATOR_NOT_EQUALS = "!=";
	public static final String OPERATOR_EQUALS = "==";
	public static final String OPERATOR_LOGICAL_OR = "||";
	public static final String OPERATOR_LOGICAL_AND = "&&";

	/**
	 * Operators for which applyOperator parses String operands as integers; == and != are left
	 * out, so equality compares text as text. Arrays.asList gives a fixed-size list, so adding or
	 * removing throws UnsupportedOperationException.
	 */
	public static final List<String> NUMERIC_OP_LIST = Arrays.asList(OPERATOR_PLUS, OPERATOR_MINUS, OPERATOR_MULTIPLY,
			OPERATOR_DIVIDE, OPERATOR_GREATER_THAN, OPERATOR_LESS_THAN, OPERATOR_GREATER_THAN_EQUAL,
			OPERATOR_LESS_THAN_EQUAL);

	/**
	 * Escaped for use as a regular expression, as in String.split, where a bare dot would match
	 * any character.
	 */
	public static final String SEPERATOR_DOT = "\\.";

	public static final String ATTR_BODYFORMAT = "bodyFormat";
	public static final String ATTR_JSONBODY = "jsonBody";
	public static final String ATTR_FORM_DATA_TYPE = "formData";
	public static final String ATTR_BODY_FORM_DATA = "bodyFormData";

	public enum PaginatorType {
		JSON, XML
	}

}
