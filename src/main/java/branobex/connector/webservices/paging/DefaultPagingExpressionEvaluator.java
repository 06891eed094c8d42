/*
 * Evaluates a one-line paging expression, either a condition or an assignment, with a two-stack
 * scan: operands and operators are pushed as they are read, and stacked operators are applied
 * whenever an incoming one does not outrank them. Operands stay raw strings until applyOperator
 * resolves them through the VariableResolver, and results go back on the stack as Integer, Boolean
 * or String. A single '=' is kept out of these reductions, so it is applied last and splits the
 * result into a key and a value.
 */
package branobex.connector.webservices.paging;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class DefaultPagingExpressionEvaluator extends PagingExpressionEvaluator {

	private static final char OPERATOR_EQUAL = '=';
	private static final char OPERATOR_PLUS = '+';
	private static final char OPERATOR_MINUS = '-';
	private static final char OPERATOR_MULTIPLY = '*';
	private static final char OPERATOR_DIVIDE = '/';
	private static final char OPERATOR_BRACKET_OPEN = '(';
	private static final char OPERATOR_BRACKET_CLOSE = ')';
	private static final char OPERATOR_AND = '&';
	private static final char OPERATOR_OR = '|';
	private static final char BLANK = ' ';

	private VariableResolver variableResolver;

	/**
	 * Levels compared by hasPrecedence; a higher number binds tighter, so '*' (12) is applied
	 * before '+' (11), and comparisons before '&&' or '||'.
	 */
	enum OperatorPrecedence {
		ASSIGNMENT("=", 1), LOGICAL_OR("||", 3), LOGICAL_AND("&&", 4), EQUALS("==", 8),
		NOT_EQUALS("!=", 8), GREATER_THAN(">", 9), GREATER_THAN_EQUAL(">=", 9),
		LESS_THAN("<", 9), LESS_THAN_EQUAL("<=", 9),PLUS("+",11), MINUS("-",11),
		MULTIPLY("*", 12), DIVIDE("/", 12), BRACKET_OPEN("(", 16), BRACKET_CLOSE("(", 16);

		String operatorString;
		int precedenceLevel;

		private static final Map<String, Integer> operatorToPrcedenceLevelMappings = new HashMap<>();

		static {
			for (OperatorPrecedence oprPrecedence : OperatorPrecedence.values()) {
				operatorToPrcedenceLevelMappings.put(oprPrecedence.operatorString, oprPrecedence.precedenceLevel);
			}
		}

		OperatorPrecedence(String operatorString, int precedenceLevel) {
			this.operatorString = operatorString;
			this.precedenceLevel = precedenceLevel;
		}

		public static int getPrecedence(String operatorString) {
			return operatorToPrcedenceLevelMappings.get(operatorString);
		}
	}

	public DefaultPagingExpressionEvaluator(VariableResolver variableResolver) {
		this.variableResolver = variableResolver;
	}

	public VariableResolver getVariableResolver() {
		return variableResolver;
	}

	@Override
	public EvaluationResult evaluate(String expression) {

		// Each branch below leaves i on the last character it consumed, so the loop's own i++
		// moves to the next token.
		char[] tokens = expression.toCharArray();

		Stack<Object> variables = new Stack();
		Stack<String> operators = new Stack();

		char nextToken = BLANK;

		for (int i = 0; i < tokens.length; i++) {

			if (tokens[i] == BLANK) {
				continue;
			}

			// A variable runs from one '$' to the next and is pushed with both delimiters, e.g.
			// "$offset$"; without a closing '$' the rest of the expression becomes the variable.
			if (tokens[i] == '$') {

				StringBuilder sbuf = new StringBuilder();
				sbuf.append(tokens[i++]);
				while (i < tokens.length && tokens[i] != '$') {
					sbuf.append(tokens[i++]);
				}
				if (i < tokens.length && tokens[i] == '$') {
					sbuf.append(tokens[i]);
				}
				variables.push(sbuf.toString());

			} else if (tokens[i] >= '0' && tokens[i] <= '9') {

				StringBuilder sbuf = new StringBuilder();
				while (i < tokens.length && tokens[i] >= '0' && tokens[i] <= '9') {
					sbuf.append(tokens[i++]);
				}
				// Steps back so the loop's increment lands on the first non-digit, e.g. after
				// reading "25" in "25)" the ')' is still seen.
				i--;
				variables.push(Integer.parseInt(sbuf.toString()));

			} else if (OPERATOR_BRACKET_OPEN == tokens[i]) {

				operators.push(String.valueOf(tokens[i]));

			} else if (OPERATOR_BRACKET_CLOSE == tokens[i]) {

				// Reduces everything back to the matching '(' and then drops the '(' itself; the
				// first pop in each call is the right-hand operand.
				while (!PagingConstants.OPERATOR_BRACKET_OPEN.equals(operators.peek())) {
					variables.push(
							applyOperator(operators.pop(), variables.pop(), variables.pop()));
				}
				operators.pop();

			} else if (tokens[i] == OPERATOR_PLUS || tokens[i] == OPERATOR_MINUS || tokens[i] == OPERATOR_MULTIPLY
					|| tokens[i] == OPERATOR_DIVIDE) {

				// Applies stacked operators that bind at least as tightly, which makes equal
				// levels left-associative: in "8 - 3 - 2", 8 - 3 becomes 5 before the second '-'
				// is pushed, giving 3.
				while (!operators.empty() && hasPrecedence(String.valueOf(tokens[i]), operators.peek())) {
					variables.push(
							applyOperator(operators.pop(), variables.pop(), variables.pop()));
				}

				operators.push(String.valueOf(tokens[i]));

			} else if (PagingConstants.OPERATOR_GREATER_THAN.equals(String.valueOf(tokens[i]))
					|| PagingConstants.OPERATOR_LESS_THAN.equals(String.valueOf(tokens[i]))
					|| PagingConstants.OPERATOR_ASSIGNMENT.equals(String.valueOf(tokens[i]))
					|| PagingConstants.OPERATOR_NOT.equals(String.valueOf(tokens[i]))) {

				// Folds a following '=' into ">=", "<=", "==" or "!=". A lone "=" is pushed without
				// applying pending operators.
				StringBuilder conditionBuffer = new StringBuilder();
				conditionBuffer.append(tokens[i]);
				nextToken = tokens[i + 1];
				if (nextToken != BLANK && nextToken == OPERATOR_EQUAL) {
					conditionBuffer.append(nextToken);
					i = i + 1;
				}

				// Skipping the reduction leaves '=' beneath the whole right-hand side, so it is
				// popped last in the final loop.
				if (!PagingConstants.OPERATOR_ASSIGNMENT.equals(conditionBuffer.toString())) {
					while (!operators.empty() && hasPrecedence(conditionBuffer.toString(), operators.peek())) {
						variables.push(
								applyOperator(operators.pop(), variables.pop(), variables.pop()));
					}
				}

				operators.push(conditionBuffer.toString());

			} else if (OPERATOR_AND == tokens[i] || OPERATOR_OR == tokens[i]) {
				StringBuilder conditionBuffer = new StringBuilder();
				// The first character is consumed here; a matching second character makes "&&" or
				// "||", which the loop's increment then steps over.
				conditionBuffer.append(tokens[i++]);
				nextToken = tokens[i];
				if (nextToken != BLANK) {
					if (tokens[i - 1] == OPERATOR_AND && (nextToken == OPERATOR_AND)) {
						conditionBuffer.append(nextToken);
					} else if (tokens[i - 1] == OPERATOR_OR && (nextToken == OPERATOR_OR)) {
						conditionBuffer.append(nextToken);
					}
				}
				while (!operators.empty() && hasPrecedence(conditionBuffer.toString(), operators.peek())) {
					variables.push(
							applyOperator(operators.pop(), variables.pop(), variables.pop()));
				}
				operators.push(conditionBuffer.toString());
			} else {
				// Anything else is a bare word read up to a blank or ')', so words need blanks
				// around operators: "a+b" is one operand. A double quote starts text in which
				// blanks are kept, and the closing quote ends it, so a quoted "two words" is
				// pushed as two words.
				StringBuilder sbuf = new StringBuilder();
				boolean quotedText = false;
				while (i < tokens.length && (quotedText || tokens[i] != BLANK)) {
					if (tokens[i] == '"') {
						if (!quotedText) {
							quotedText = true;
							i++;
							continue;
						} else {
							break;
						}
					}

					if (tokens[i] == ')') {
						i--;
						break;
					}
					sbuf.append(tokens[i++]);
				}
				variables.push(sbuf.toString());
			}
		}

		EvaluationResult result = null;

		// Remaining operators are applied from the top of the stack down; when '=' is reached, the
		// operand left of it becomes the key and the resolved operand right of it the value, e.g.
		// "$next$ = $page$ + 1" gives key "$next$".
		while (!operators.empty()) {
			Object operand2 = variables.pop();
			Object operand1 = variables.pop();

			if (!PagingConstants.OPERATOR_ASSIGNMENT.equals(operators.peek())) {
				variables.push(applyOperator(operators.pop(), operand2, operand1));
				continue;
			}
			operators.pop();
			result = new EvaluationResult(operand1.toString(), variableResolver.resolve(operand2));
		}

		// Without an assignment the key is null and the value is the single remaining operand
		// passed through the resolver.
		return null == result ? new EvaluationResult(null, variableResolver.resolve(variables.pop())) : result;
	}

	/**
	 * True when the stacked operator2 binds at least as tightly as the incoming operator1 and so
	 * must be applied first; a bracket on top stops the reduction. Example: incoming '*' over '+'
	 * gives 11 >= 12, false, so '*' is pushed and applied first.
	 */
	@Override
	protected boolean hasPrecedence(String operator1, String operator2) {
		if (PagingConstants.OPERATOR_BRACKET_OPEN.equals(operator2)
				|| PagingConstants.OPERATOR_BRACKET_CLOSE.equals(operator2)) {
			return false;
		}

		return OperatorPrecedence.getPrecedence(operator2) >= OperatorPrecedence.getPrecedence(operator1);
	}

	/**
	 * Resolves both operands, then computes the result; operand1 is the left-hand side. Strings
	 * are trimmed, and an empty string or "NULL" in any case becomes null; other strings go
	 * through the VariableResolver, while Integer and Boolean results of earlier steps pass
	 * unchanged. An operator outside the switch, such as '=' or a lone '!', yields null.
	 */
	@Override
	// current oprerand and previous operands are reversed
	public Object applyOperator(String operator, Object operand2, Object operand1) {
		// Two operands that are null before resolution make any comparison or logical operator
		// true.
		if (null == operand1 && null == operand2 && (PagingConstants.OPERATOR_GREATER_THAN.equals(operator)
				|| PagingConstants.OPERATOR_GREATER_THAN_EQUAL.equals(operator)
				|| PagingConstants.OPERATOR_LESS_THAN.equals(operator)
				|| PagingConstants.OPERATOR_LESS_THAN_EQUAL.equals(operator)
				|| PagingConstants.OPERATOR_LOGICAL_AND.equals(operator)
				|| PagingConstants.OPERATOR_LOGICAL_OR.equals(operator)
				|| PagingConstants.OPERATOR_EQUALS.equals(operator)
				|| PagingConstants.OPERATOR_NOT_EQUALS.equals(operator))) {
			return Boolean.TRUE;
		}

		Object resolvedOperand1 = operand1;
		Object resolvedOperand2 = operand2;

		if (null != operand1 && operand1 instanceof String) {
			String opr1String = operand1.toString().trim();
			if (opr1String.isEmpty() || (opr1String.equalsIgnoreCase("NULL"))) {
				resolvedOperand1 = null;
			} else {
				resolvedOperand1 = variableResolver.resolve(opr1String);
			}
		}

		if (null != operand2 && operand2 instanceof String) {
			String opr2String = operand2.toString().trim();
			if (opr2String.isEmpty() || (opr2String.equalsIgnoreCase("NULL"))) {
				resolvedOperand2 = null;
			} else {
				resolvedOperand2 = variableResolver.resolve(opr2String);
			}
		}

		// A missing value paired with an Integer counts as 0: null + 5 gives 5 and null > 3 gives
		// false.
		if (null == resolvedOperand1) {
			resolvedOperand1 = (resolvedOperand2 instanceof Integer) ? new Integer(0) : null;
		}

		if (null == resolvedOperand2) {
			resolvedOperand2 = (resolvedOperand1 instanceof Integer) ? new Integer(0) : null;
		}

		// When only one side is still null, every comparison and logical operator is false, '!='
		// included; arithmetic falls through to the switch.
		if ((null == resolvedOperand1 && null != resolvedOperand2)
				|| (null != resolvedOperand1 && null == resolvedOperand2)) {
			if (PagingConstants.OPERATOR_GREATER_THAN.equals(operator)
					|| PagingConstants.OPERATOR_GREATER_THAN_EQUAL.equals(operator)
					|| PagingConstants.OPERATOR_LESS_THAN.equals(operator)
					|| PagingConstants.OPERATOR_LESS_THAN_EQUAL.equals(operator)
					|| PagingConstants.OPERATOR_LOGICAL_AND.equals(operator)
					|| PagingConstants.OPERATOR_LOGICAL_OR.equals(operator)
					|| PagingConstants.OPERATOR_EQUALS.equals(operator)
					|| PagingConstants.OPERATOR_NOT_EQUALS.equals(operator)) {
				return Boolean.FALSE;
			}
		}

		// Only for these operators are resolved strings parsed as integers, so "10" and "9"
		// compare as 10 > 9 rather than as text; non-numeric text stays a String.
		if (PagingConstants.NUMERIC_OP_LIST.contains(operator)) {
			if (resolvedOperand1 instanceof String) {
				try {
					resolvedOperand1 = Integer.parseInt((String)resolvedOperand1);
				} catch (NumberFormatException e) {
					//do nothing
				}
			}
			
			if (resolvedOperand2 instanceof String) {
				try {
					resolvedOperand2 = Integer.parseInt((String)resolvedOperand2);
				} catch (NumberFormatException e) {
					//do nothing
				}
			}
		}

		switch (operator) {

		case PagingConstants.OPERATOR_PLUS:
			// With either side still a String, '+' concatenates: "page" and 2 give "page2".
			if ((resolvedOperand2 instanceof String) || (resolvedOperand1 instanceof String)) {
				return new StringBuilder().append(resolvedOperand1).append(resolvedOperand2).toString();
			}
			return (Integer) resolvedOperand1 + (Integer) resolvedOperand2;

		// This and the ordering cases cast both sides to Integer and throw ClassCastException for
		// anything else.
		case PagingConstants.OPERATOR_MINUS:
			return (Integer) resolvedOperand1 - (Integer) resolvedOperand2;

		case PagingConstants.OPERATOR_MULTIPLY:
			return (Integer) resolvedOperand1 * (Integer) resolvedOperand2;

		// Integer division truncates, e.g. 7 / 2 gives 3; a zero divisor is rejected explicitly.
		case PagingConstants.OPERATOR_DIVIDE:
			if ((Integer) resolvedOperand2 == 0) {
				throw new UnsupportedOperationException("Cannot divide by zero");
			}
			return (Integer) resolvedOperand1 / (Integer) resolvedOperand2;

		case PagingConstants.OPERATOR_GREATER_THAN:
			return (Integer) resolvedOperand1 > (Integer) resolvedOperand2;

		case PagingConstants.OPERATOR_GREATER_THAN_EQUAL:
			return (Integer) resolvedOperand1 >= (Integer) resolvedOperand2;

		case PagingConstants.OPERATOR_LESS_THAN:
			return (Integer) resolvedOperand1 < (Integer) resolvedOperand2;

		case PagingConstants.OPERATOR_LESS_THAN_EQUAL:
			return (Integer) resolvedOperand1 <= (Integer) resolvedOperand2;

		case PagingConstants.OPERATOR_LOGICAL_AND:
			covertOperandsToBoolean(resolvedOperand1, resolvedOperand2);

			// Only Boolean.TRUE or a string equal to "true" ignoring case counts as true; any
			// other string is false.
			return toBoolean(resolvedOperand1) && toBoolean(resolvedOperand2);

		case PagingConstants.OPERATOR_LOGICAL_OR:
			covertOperandsToBoolean(resolvedOperand1, resolvedOperand2);

			return toBoolean(resolvedOperand1) || toBoolean(resolvedOperand2);

		case PagingConstants.OPERATOR_EQUALS:

			// == and != are not in NUMERIC_OP_LIST, so no integer parsing happens first.
			return compareForEquals(resolvedOperand1, resolvedOperand2);

		case PagingConstants.OPERATOR_NOT_EQUALS:
			return (!compareForEquals(resolvedOperand1, resolvedOperand2));

		default:
			break;

		}
		return null;
	}

	/**
	 * Any type other than Boolean or String makes the cast throw ClassCastException, e.g. an
	 * Integer operand of &&.
	 */
	private static Boolean toBoolean(Object operand) {
		return (operand instanceof Boolean) ? (Boolean) operand : Boolean.valueOf((String) operand);
	}

	private static void covertOperandsToBoolean(Object resolvedOperand1, Object resolvedOperand2) {
		resolvedOperand1 = (resolvedOperand1 instanceof Boolean) ? (Boolean) resolvedOperand1
				: Boolean.valueOf((String) resolvedOperand1);

		resolvedOperand2 = (resolvedOperand2 instanceof Boolean) ? (Boolean) resolvedOperand2
				: Boolean.valueOf((String) resolvedOperand2);
	}

	/**
	 * Treats null as an empty string unless both are null, trims strings and turns "true" or
	 * "false" in any case into Boolean before equals. Example: " TRUE " equals Boolean.TRUE, but
	 * Integer 5 and the String "5" are not equal.
	 */
	private Boolean compareForEquals(Object resolvedOperand1, Object resolvedOperand2) {
		if (null == resolvedOperand1 && null == resolvedOperand2) {
			return true;
		}

		if (null == resolvedOperand1) {
			resolvedOperand1 = "";
		}

		if (null == resolvedOperand2) {
			resolvedOperand2 = "";
		}

		if (resolvedOperand1 instanceof String) {
			resolvedOperand1 = ((resolvedOperand1.toString().trim()));
			resolvedOperand1 = (("TRUE".equalsIgnoreCase((String) resolvedOperand1)
					|| "FALSE".equalsIgnoreCase((String) resolvedOperand1)))
							? Boolean.parseBoolean(resolvedOperand1.toString()) : resolvedOperand1;
		}

		if (resolvedOperand2 instanceof String) {
			resolvedOperand2 = (resolvedOperand2.toString().trim());
			resolvedOperand2 = (("TRUE".equalsIgnoreCase((String) resolvedOperand2)
					|| "FALSE".equalsIgnoreCase((String) resolvedOperand2)))
							? Boolean.parseBoolean(resolvedOperand2.toString()) : resolvedOperand2;
		}

		return resolvedOperand1.equals(resolvedOperand2);
	}

}
