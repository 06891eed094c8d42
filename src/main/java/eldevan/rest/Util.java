package eldevan.rest;

import java.util.ArrayList;

/**
 * Request helpers: the fields to fetch and a query condition.
 */
public class Util {

    /**
     * Names of the fields a request asks for.
     */
    public static class Fetch extends ArrayList<String> {
    }

    /**
     * One condition, attribute operator value, e.g. (include-disabled = true).
     */
    public static class QueryFilter {
        private String attribute;
        private String operator;
        private String value;

        public QueryFilter(String attribute, String operator, String value) {
            this.attribute = attribute;
            this.operator = operator;
            this.value = value;
        }

        @Override
        public String toString() {
            return "(" + attribute + " " + operator + " " + value + ")";
        }
    }
}
