/*
 * Turns a Filter tree into a SCIM filter expression string through static methods only.
 * buildFilter sends a filter with more than one sub-filter to buildComplexFilter, which wraps the
 * child expressions in parentheses joined by the SCIM conjunct and recurses back through
 * buildFilter. Every other filter goes to buildSimpleFilter, which writes "property operator
 * value". Negation is accepted only for EQ, written as "ne", and NULL, written as the presence
 * test "pr"; anything else unsupported raises ConnectorException. Values are quoted and escaped
 * for strings, date-formatted and quoted for Dates, and written bare for numbers, booleans and
 * null.
 */
package eldevan.connector.scim2;

import connector.common.Util;

import java.util.Date;

import eldevan.ConnectorException;
import eldevan.Filter;

import branobex.scim.common.SCIMTypeConverter;

/**
 * A class that converts Filter objects to SCIM filter syntax.
 */
public class SCIM2FilterBuilder {


    /**
     * A private constructor is enough because every member is static.
     */
    private SCIM2FilterBuilder() {
        //to prevent instantiation
    }

    /**
     * @param filter the filter
     * @return a string representing a SCIM filter
     */
    public static String buildFilter(Filter filter) {
        String filterString = "";

        // Only two or more sub-filters count as compound; a filter with exactly one sub-filter
        // takes the simple route, which unwraps it.
        if (null != filter.getFilters() && filter.getFilters().size() > 1) {
            filterString = buildComplexFilter(filter);
        } else {
            filterString = buildSimpleFilter(filter);
        }
        return filterString;
    }


    private static String buildComplexFilter(Filter filter) {
        String filterString = "";

        if (filter.isNegate()) {
            // "not" sits directly before the parenthesis, so a negated OR of a and b becomes not(a
            // or b).
            filterString += "not";
        }

        filterString += "(";
        if(Util.isEmpty(filter.getFilters())) {
            throw new ConnectorException("Filter with a conjunct must have sub-filters");
        }

        // The separator is empty for the first child and set after it, so three AND children give
        // "(x and y and z)" with no leading conjunct.
        String conjunct = "";
        for(Filter f: filter.getFilters()) {
            // Going back through buildFilter gives nested compound filters their own parentheses.
            filterString += conjunct + buildFilter(f);
            conjunct = " " + getConjunct(filter.getConjunct()) + " ";
        }
        filterString += ")";

        return filterString;
    }

    private static String getConjunct(Filter.Conjunct conjunct) {
        switch(conjunct) {
            case AND:
                return "and";
            case OR:
                return "or";
            default:
                throw new ConnectorException("Unknown conjunct: " + conjunct);
        }
    }

    private static String buildSimpleFilter(Filter filter) {
        // After unwrapping, only the child's property, operator, negation and value are used.
        if(null != filter.getFilters() && 1 == filter.getFilters().size()) {
            //A filter with a single sub-filter: extract it out and proceed
            filter = filter.getFilters().get(0);
        }

        String filterString = filter.getProperty() + " ";

        filterString += getOperator(filter.getOp(), filter.isNegate());

        // Only binary operators get a value, so a negated NULL on email yields "email pr".
        if(isBinaryOperator(filter.getOp())) {
            filterString += " " + convertValue(filter.getValue());
        }

        return filterString;
    }

    private static String getOperator(Filter.Operator op, boolean negated) {
        // This check runs before the switch, so a negated GT throws instead of quietly emitting
        // "gt".
        if(negated && !(Filter.Operator.EQ.equals(op) || Filter.Operator.NULL.equals(op))) {
            throw new ConnectorException("Negated filters are only "
                    + "supported for 'not equals' and 'not null'");
        }
        switch(op) {
            case EQ:
                return negated ? "ne" : "eq";
            case GT:
                return "gt";
            case GE:
                return "ge";
            case LT:
                return "lt";
            case LE:
                return "le";
            case STARTS_WITH:
                return "sw";
            case ENDS_WITH:
                return "ew";
            case SUBSTRING:
                return "co";
            // NULL maps only in negated form: "not null" becomes the SCIM presence test, while
            // plain "is null" is rejected.
            case NULL:
                if(!negated) {
                    throw new ConnectorException("The 'is null' filter is not supported");
                }
                return "pr";
            default:
                throw new ConnectorException("Unknown filter operator: " + op);
        }
    }

    /**
     * NULL is the one unary operator; every other operator takes a value.
     */
    private static boolean isBinaryOperator(Filter.Operator op) {
        return !Filter.Operator.NULL.equals(op);
    }



    private static String convertValue(Object value) {
        if(value instanceof String) {
            // escape backslashes and quotes so the value cannot break out of the string literal
            return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        if (value instanceof Date) {
            // The formatted date is quoted but not escaped, unlike String values.
            return "\"" + SCIMTypeConverter.formatDate((Date) value) + "\"";
        }
        // A null value becomes the bare literal, giving for example "manager eq null".
        if(null == value) {
            return "null";
        }
        // Numbers and booleans go out unquoted through toString, so 5 stays 5 and true stays true.
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }

        // Any other type, such as a List, cannot be expressed and throws.
        throw new ConnectorException("Unhandled value type: " + value);
    }

}
