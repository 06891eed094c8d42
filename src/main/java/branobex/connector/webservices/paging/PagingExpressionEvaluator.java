/*
 * Contract for paging expression evaluators: evaluate returns an EvaluationResult with a key and
 * value, built with hasPrecedence and applyOperator.
 */
package branobex.connector.webservices.paging;

public abstract class PagingExpressionEvaluator {

  protected abstract boolean hasPrecedence(String operator1, String operator2);

  protected abstract Object applyOperator(String operator, Object operand2, Object operand1);

  public abstract EvaluationResult evaluate(String expression);
  
  /**
   * A non-static inner class, so it can only be created through an evaluator instance; the key
   * stays null when an expression assigns nothing.
   */
  public class EvaluationResult {
    
    private String variableKey;
    private Object value;
    
    public EvaluationResult(String variableKey, Object value) {
      this.variableKey = variableKey;
      this.value = value;
    }

    public String getVariableKey() {
      return variableKey;
    }

    public Object getValue() {
      return value;
    }

    @Override
    public String toString() {
      return "EvaluationResult [variableKey=" + variableKey + ", value=" + value + "]";
    }

  }
}
