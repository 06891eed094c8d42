package eldevan;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import eldevan.Filter.Conjunct;
import eldevan.Filter.Operator;

/**
 * Class that filters results of a given iterator using a Filter.
 */
public class FilteredIterator implements Iterator<Map<String,Object>> {

    private Iterator<Map<String,Object>> it;
    private Filter filter;
    /**
     * Holds a record already found by hasNext. next hands it out before reading the wrapped
     * iterator again.
     */
    private Map<String,Object> peeked;

    /**
     * Constructor.
     *
     * @param  it  The iterator to filter.
     * @param  f   The Filter to use.
     */
    public FilteredIterator(Iterator<Map<String,Object>> it, Filter f) {
        // A null filter is allowed and lets every record through.
        if (null == it) {
            throw new IllegalArgumentException("An iterator is required");
        }

        this.it = it;
        this.filter = f;
    }

    /**
     * Return whether this iterator has another result.  This is accomplished by
     * attempting to peek the next element.
     */
    @Override
    public boolean hasNext() {
        if (null != this.peeked) {
            return true;
        }

        try {
            // Peeks by running the real search, so hasNext advances the wrapped iterator past any
            // non-matching records.
            Map<String,Object> next = this.next();
            if (null == next) {
                return false;
            }
            this.peeked = next;
        } catch (NoSuchElementException ex) {
            return false;
        }

        return true;
    }

    /**
     * Return the next result.  This attempts to return a properly filtered next
     * result.
     */
    @Override
    public Map<String,Object> next() throws NoSuchElementException {
        // If we've peeked the next value.
        if (null != this.peeked) {
            Map<String,Object> obj = this.peeked;
            // Cleared so the same record is not returned twice.
            this.peeked = null;
            return obj;
        }

        // Otherwise, try to find the next one...
        Map<String,Object> next = null;
        
        while (this.it.hasNext()) {
            Map<String,Object> current = this.it.next();
            if (matches(current, this.filter)) {
                next = current;
                break;
            }
        }

        if (null == next) {
            // Thrown when the wrapped iterator runs out without a match. hasNext turns this into
            // false.
            throw new NoSuchElementException();
        }

        return next;
    }

    /**
     * remove() is not supported.
     */
    @Override
    public void remove() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("remove() is not supported");
    }

    /**
     * Return whether the given account matches the filter.
     */
    public static boolean matches(Map<String,Object> obj, Filter f) {
        // Nothing to filter on.
        if (null == f) {
            return true;
        }

        List<Filter> filters = f.getFilters();

        // If there are no filters, all of them pass.
        if ((null == filters) || filters.isEmpty()) {
            return true;
        }
        
        // Figure out the conjunct and set initial match based on conjunct.
        Conjunct conjunct = f.getConjunct();
        // A missing conjunct behaves like AND.
        conjunct = (null != conjunct) ? conjunct : Conjunct.AND;
        // AND starts true and can only turn false. OR starts false and can only turn true.
        boolean fullMatch = Conjunct.AND.equals(conjunct);

        for (Filter current : filters) {
            boolean match = false;
            Object expected = current.getValue();
            Object actual = obj.get(current.getProperty());
            Operator op = current.getOp();

            // A criterion with a null op makes this switch throw NullPointerException.
            switch (op) {
                case EQ:
                    // Uses equals, so the types must agree: Integer 1 does not equal Long 1.
                    match = ((null == expected) && (null == actual)) ||
                            ((null != expected) && expected.equals(actual));
                    break;

                case GT:
                case GE:
                case LT:
                case LE:
                    int comp = 0;
                    
                    // Null sorts below any value. A non-null actual is greater than a null
                    // expected, and a null actual is less than a non-null one. When both are null,
                    // comp stays 0, so GE and LE match and GT and LT do not.
                    if ((null != actual) && (null == expected)) {
                        comp = Integer.MAX_VALUE;
                    }
                    else if ((null == actual) && (null != expected)) {
                        comp = Integer.MIN_VALUE;
                    }
                    else if ((null != actual) && (null != expected) &&
                             actual instanceof Comparable) {
                        // A non-Comparable actual also leaves comp at 0. compareTo may throw
                        // ClassCastException if expected has another type.
                        comp = ((Comparable) actual).compareTo(expected);
                    }

                    if (Operator.GT.equals(op)) {
                        match = comp > 0;
                    }
                    else if (Operator.GE.equals(op)) {
                        match = comp >= 0;
                    }
                    else if (Operator.LT.equals(op)) {
                        match = comp < 0;
                    }
                    else if (Operator.LE.equals(op)) {
                        match = comp <= 0;
                    }

                    break;

                case STARTS_WITH:
                    // Both sides are cast to String, so non-string values throw ClassCastException
                    // here and in the next two cases.
                    match = ((null != actual) && (null != expected) &&
                             ((String) actual).startsWith((String) expected));
                    break;

                case ENDS_WITH:
                    match = ((null != actual) && (null != expected) &&
                             ((String) actual).endsWith((String) expected));
                    break;

                case SUBSTRING:
                    match = ((null != actual) && (null != expected) &&
                             ((String) actual).indexOf((String) expected) > -1);
                    break;

                case NULL:
                    match = (null == actual);  // Null means match.
                    break;
                    
                default:
                    throw new RuntimeException("Unhandled operator: " + op);

            }

            // Now apply the match and skip if we can without evaulating the
            // rest of the filters.
            match = (current.isNegate()) ? !match : match;
            // Negation is applied to each criterion before it is combined.
            if (Conjunct.AND.equals(conjunct)) {
                fullMatch &= match;
                // Once AND has failed or OR has succeeded, the result cannot change, so later
                // criteria are skipped.
                if (!fullMatch) break; // Short circuit to stop.
            }
            else if (Conjunct.OR.equals(conjunct)) {
                fullMatch |= match;
                if (fullMatch) break; // Short circuit to stop.
            }
            // ...else ... unhandled conjunct.
        }

        return fullMatch;
    }

}
