/*
 * Walks a Filter tree and appends a text query expression to one StringBuilder, which
 * getStringValue returns after the walk. Composite nodes wrap their children in parentheses with a
 * joining word between them. Leaf nodes write the property, an operator and the trimmed,
 * URL-encoded value in quotes. The builder is created only in the constructor, so reusing an
 * instance appends to earlier output.
 */
package branobex.connector.cib;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Filter;
import branobex.object.Filter.BaseFilterVisitor;
import branobex.object.Filter.CompositeFilter;
import branobex.object.Filter.LeafFilter;
import branobex.tools.GeneralException;

public class CIBFilterVisitor extends BaseFilterVisitor {

	private static Log log = LogFactory.getLog(CIBFilterVisitor.class);

	/**
	 * Holds the expression built by every visit call on this instance.
	 */
	private StringBuilder sb;

	public CIBFilterVisitor() {
		sb = new StringBuilder();
	}

	public String getStringValue() {
		return sb.toString();
	}

	@Override
	public void visitAnd(CompositeFilter filter) throws GeneralException {
		visitComposite(filter, " and ");
	}

	@Override
	public void visitOr(CompositeFilter filter) throws GeneralException {
		visitComposite(filter, " or ");
	}

	@Override
	public void visitNot(CompositeFilter filter) throws GeneralException {
		// Writes " not" before a group whose children are joined with " and ", so children a and b
		// render as " not ( a and b )".
		sb.append(" not");
		visitComposite(filter, " and ");
	}

	/**
	 * For children x EQ "1" and y EQ "2" with " or ", the output is ` (x == "1"  or y == "2"  )`.
	 * A composite with no children gives " ( )".
	 */
	private void visitComposite(CompositeFilter filter, String op) throws GeneralException {
		boolean firstCondition = true;
		sb.append(" (");

		for (Filter f : filter.getChildren()) {
			if (!firstCondition) {
				sb.append(op);
			}

			// The child's accept calls back into this visitor, so nested composites recurse and
			// write into the same builder.
			f.accept(this);

			firstCondition = false;
		}
		sb.append(" )");
	}

	@Override
	public void visitEQ(LeafFilter filter) {
		visitComparison(filter, "==");
	}

	@Override
	public void visitNE(LeafFilter filter) {
		visitComparison(filter, "!=");
	}

	@Override
	public void visitLT(LeafFilter filter) {
		visitComparison(filter, "<");
	}

	@Override
	public void visitGT(LeafFilter filter) {
		visitComparison(filter, ">");
	}

	@Override
	public void visitLE(LeafFilter filter) {
		visitComparison(filter, "<=");
	}

	@Override
	public void visitGE(LeafFilter filter) {
		visitComparison(filter, ">=");
	}

	private void visitComparison(LeafFilter filter, String op) {
		String property = filter.getProperty();
		Object val = filter.getValue();
		// URL-encode the value so special filter characters are safe
		try {

			// The value is cast to String and trimmed, so a non-String value throws
			// ClassCastException and null throws NullPointerException. URLEncoder turns inner
			// spaces into '+', so " a b " renders as `name == "a+b" `.
			sb.append(property).append(" ").append(op).append(" \"").append(URLEncoder.encode(((String) val).trim(), "UTF-8")).append("\" ");

		} catch (UnsupportedEncodingException e) {
			// The encoding failure is logged and not rethrown, so the walk continues.
			log.error("Unsupported encoding exception :-" + e.getMessage());
		}
	}

	/**
	 * Accepts an Iterable or an Object[] whose elements are Strings; e.g. ["a", "b"] renders as
	 * `prop in ("a", "b")`.
	 */
	@Override
	public void visitIn(LeafFilter filter) throws GeneralException {
		String property = filter.getProperty();
		Object val = filter.getValue();

		// Null also fails this check, because instanceof is false for null.
		if (!((val instanceof Iterable) || (val instanceof Object[]))) {
			throw new GeneralException("An 'in' filter must have an array or collection value.");
		}

		// The opening quote is written before the loop and the separator closes one value and
		// opens the next. An empty collection therefore renders as `p in ("")`.
		sb.append(property).append(" in (\"");

		// Separator placed between the quoted values
		String sep = "";
		if (val instanceof Iterable) {
			for (Object current : (Iterable) val) {
				sb.append(sep);
				// URL-encode the value so special filter characters are safe
				try {
					sb.append(URLEncoder.encode(((String) current).trim(), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					log.error("Unsupported encoding exception :-" + e.getMessage());
				}
				// The separator is set only after the first value, so no separator comes before
				// it.
				sep = "\", \"";
			}
		} else if (val instanceof Object[]) {
			for (Object current : (Object[]) val) {
				sb.append(sep);
				// URL-encode the value so special filter characters are safe
				try {
					sb.append(URLEncoder.encode(((String) current).trim(), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					log.error("Unsupported encoding exception :-" + e.getMessage());
				}
				sep = "\", \"";
			}
		}

		sb.append("\")");
	}

	@Override
	public void visitLike(LeafFilter filter) {
		String property = filter.getProperty();
		Object val = filter.getValue();

		// Uses the "sw" operator, so value "jo" renders as `name sw "jo" `.
		sb.append(property).append(" sw \"");
		// URL-encode the value so special filter characters are safe
		try {
			sb.append(URLEncoder.encode(((String) val).trim(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			log.error("Unsupported encoding exception :-" + e.getMessage());
		}
		sb.append("\" ");
	}

	@Override
	public void visitIsNull(LeafFilter filter) {
		// "em" and "pr" are written with no value and no trailing space.
		sb.append(filter.getProperty()).append(" em");
	}

	@Override
	public void visitNotNull(LeafFilter filter) {
		sb.append(filter.getProperty()).append(" pr");
	}

}
