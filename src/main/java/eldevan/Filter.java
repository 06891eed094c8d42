package eldevan;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to represent a filter on a list of accounts.
 */
public class Filter {

    /**
     * Decides how the criteria in a composite filter combine. FilteredIterator treats a null
     * conjunct as AND.
     */
    public enum Conjunct {
        AND,
        OR,
    }

    public enum Operator {

        EQ,
        GT,
        GE,
        LT,
        LE,
        STARTS_WITH,
        ENDS_WITH,
        SUBSTRING,
        /**
         * Matches when the property is absent or null. The filter value is ignored.
         */
        NULL,

    }

    /**
     * Non-null for filters made by the public constructors. Single criteria from the private
     * constructor leave this and conjunct null, while composites leave property, op and value
     * null.
     */
    private List<Filter> filters;
    private Conjunct conjunct;
    private boolean negate;
    private String property;
    private Operator op;
    private Object value;

    /**
     * Construct an empty filter with the AND conjunct.  Add filter criteria with
     * add().
     */
    public Filter() {
        this(Conjunct.AND);
    }
    
    /**
     * Construct an empty filter with the given conjunct.  Add filter criteria
     * with add().
     *
     * @param  conjunct  The conjunct to join the querables with.
     */
    public Filter(Conjunct conjunct) {
        this.conjunct = conjunct;
        this.filters = new ArrayList<Filter>();
    }
    
    /**
     * Construct a filter that has the given property, operator and value.  This
     * is used internally to hold a single criterion.  All filters
     * are constructed using the add() method.
     *
     * @param  property  The name of the property to check.
     * @param  op        The operator to check.
     * @param  value     The value to check against.
     * @param  negate    True if the result should be negated, false if not.
     */
    private Filter(String property, Operator op, Object value, boolean negate) {
        // Used only by add(), so criteria always sit one level below their composite filter.
        this.property = property;
        this.op = op;
        this.value = value;
        this.negate = negate;
    }

    /**
     * Add the given property/operator/value to the filter.
     *
     * @param  property  The name of the property to check.
     * @param  op        The operator to check.
     * @param  value     The value to check against.
     */
    public void add(String property, Operator op, Object value) {
        add(property, op, value, false);
    }

    /**
     * Add the given property/operator/value to the filter.
     *
     * @param  property  The name of the property to check.
     * @param  op        The operator to check.
     * @param  value     The value to check against.
     * @param  negate    Whether the result of this filter should be negated.
     */
    public void add(String property, Operator op, Object value, boolean negate) {
        // Only null on a criterion object. The public constructors always create the list.
        if (null == this.filters ) {
            this.filters = new ArrayList<Filter>();
        }

        this.filters.add(new Filter(property, op, value, negate));
    }
    
    /**
     * Return the List of Filter objects that compose this filter.
     */
    public List<Filter> getFilters() {
        return this.filters;
    }

    /**
     * Return the conjunct.
     */
    public Conjunct getConjunct() {
        return this.conjunct;
    }

    /**
     * Return the property name.
     */
    public String getProperty() {
        return this.property;
    }

    /**
     * Return the operator.
     */
    public Operator getOp() {
        return this.op;
    }
    
    /**
     * Return the value.
     */
    public Object getValue() {
        return this.value;
    }
    
    /**
     * Return whether the result of this filter should be negated.
     */
    public boolean isNegate() {
        return this.negate;
    }
}
