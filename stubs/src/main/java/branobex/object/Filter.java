// Stand-in for the host platform API class branobex.object.Filter (a filter expression tree and its text form).
package branobex.object;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import branobex.tools.GeneralException;

public abstract class Filter {

	public enum LogicalOperation { EQ, NE, LT, GT, LE, GE, IN, CONTAINS_ALL, LIKE, IS_NULL, NOT_NULL, AND, OR, NOT }

	public enum MatchMode {
		EXACT, START, END, ANYWHERE;

		// The value with the wildcard placed as the mode asks, e.g. START gives "abc%".
		public String toMatchString(String value, String wildcard) {
			switch (this) {
			case START: return value + wildcard;
			case END: return wildcard + value;
			case ANYWHERE: return wildcard + value + wildcard;
			default: return value;
			}
		}
	}

	public abstract void accept(FilterVisitor visitor) throws GeneralException;

	public static Filter eq(String property, Object value) { return new LeafFilter(LogicalOperation.EQ, property, value); }
	public static Filter ne(String property, Object value) { return new LeafFilter(LogicalOperation.NE, property, value); }
	public static Filter lt(String property, Object value) { return new LeafFilter(LogicalOperation.LT, property, value); }
	public static Filter gt(String property, Object value) { return new LeafFilter(LogicalOperation.GT, property, value); }
	public static Filter le(String property, Object value) { return new LeafFilter(LogicalOperation.LE, property, value); }
	public static Filter ge(String property, Object value) { return new LeafFilter(LogicalOperation.GE, property, value); }
	public static Filter in(String property, Collection<?> values) { return new LeafFilter(LogicalOperation.IN, property, values); }
	public static Filter containsAll(String property, Collection<?> values) { return new LeafFilter(LogicalOperation.CONTAINS_ALL, property, values); }
	public static Filter like(String property, Object value) { return like(property, value, MatchMode.ANYWHERE); }
	public static Filter like(String property, Object value, MatchMode mode) { return new LeafFilter(LogicalOperation.LIKE, property, value, mode); }
	public static Filter isnull(String property) { return new LeafFilter(LogicalOperation.IS_NULL, property, null); }
	public static Filter notnull(String property) { return new LeafFilter(LogicalOperation.NOT_NULL, property, null); }
	public static Filter and(Filter... filters) { return new CompositeFilter(LogicalOperation.AND, filters); }
	public static Filter and(List<Filter> filters) { return new CompositeFilter(LogicalOperation.AND, filters); }
	public static Filter or(Filter... filters) { return new CompositeFilter(LogicalOperation.OR, filters); }
	public static Filter or(List<Filter> filters) { return new CompositeFilter(LogicalOperation.OR, filters); }
	public static Filter not(Filter filter) { return new CompositeFilter(LogicalOperation.NOT, filter); }

	// The same leaf, comparing without regard to case.
	public static Filter ignoreCase(Filter filter) {
		if (filter instanceof LeafFilter) ((LeafFilter) filter).setIgnoreCase(true);
		return filter;
	}

	// A copy of the whole tree (values are shared).
	public static Filter clone(Filter f) {
		if (f instanceof LeafFilter) {
			LeafFilter l = (LeafFilter) f;
			LeafFilter c = new LeafFilter(l._op, l._property, l._value, l._matchMode);
			c._ignoreCase = l._ignoreCase;
			return c;
		}
		if (f instanceof CompositeFilter) {
			CompositeFilter c = (CompositeFilter) f;
			List<Filter> kids = new ArrayList<Filter>();
			for (Filter k : c._children) kids.add(clone(k));
			return new CompositeFilter(c._op, kids);
		}
		return null;
	}

	public static Filter compile(String text) {
		return new FilterParser(text).parse();
	}

	public interface FilterVisitor {
		void visitAnd(CompositeFilter filter) throws GeneralException;
		void visitOr(CompositeFilter filter) throws GeneralException;
		void visitNot(CompositeFilter filter) throws GeneralException;
		void visitEQ(LeafFilter filter) throws GeneralException;
		void visitNE(LeafFilter filter) throws GeneralException;
		void visitLT(LeafFilter filter) throws GeneralException;
		void visitGT(LeafFilter filter) throws GeneralException;
		void visitLE(LeafFilter filter) throws GeneralException;
		void visitGE(LeafFilter filter) throws GeneralException;
		void visitIn(LeafFilter filter) throws GeneralException;
		void visitContainsAll(LeafFilter filter) throws GeneralException;
		void visitLike(LeafFilter filter) throws GeneralException;
		void visitIsNull(LeafFilter filter) throws GeneralException;
		void visitNotNull(LeafFilter filter) throws GeneralException;
	}

	// Refuses every operation; a visitor overrides those it can render.
	public static class BaseFilterVisitor implements FilterVisitor {
		protected void unsupported(Filter f) throws GeneralException {
			throw new GeneralException("Filter not supported here: " + f);
		}
		public void visitAnd(CompositeFilter filter) throws GeneralException { unsupported(filter); }
		public void visitOr(CompositeFilter filter) throws GeneralException { unsupported(filter); }
		public void visitNot(CompositeFilter filter) throws GeneralException { unsupported(filter); }
		public void visitEQ(LeafFilter filter) throws GeneralException { unsupported(filter); }
		public void visitNE(LeafFilter filter) throws GeneralException { unsupported(filter); }
		public void visitLT(LeafFilter filter) throws GeneralException { unsupported(filter); }
		public void visitGT(LeafFilter filter) throws GeneralException { unsupported(filter); }
		public void visitLE(LeafFilter filter) throws GeneralException { unsupported(filter); }
		public void visitGE(LeafFilter filter) throws GeneralException { unsupported(filter); }
		public void visitIn(LeafFilter filter) throws GeneralException { unsupported(filter); }
		public void visitContainsAll(LeafFilter filter) throws GeneralException { unsupported(filter); }
		public void visitLike(LeafFilter filter) throws GeneralException { unsupported(filter); }
		public void visitIsNull(LeafFilter filter) throws GeneralException { unsupported(filter); }
		public void visitNotNull(LeafFilter filter) throws GeneralException { unsupported(filter); }
	}

	public static class LeafFilter extends Filter {

		LogicalOperation _op;
		String _property;
		Object _value;
		MatchMode _matchMode;
		boolean _ignoreCase;

		public LeafFilter(LogicalOperation op, String property, Object value) {
			this(op, property, value, (op == LogicalOperation.LIKE) ? MatchMode.ANYWHERE : null);
		}

		public LeafFilter(LogicalOperation op, String property, Object value, MatchMode mode) {
			_op = op;
			_property = property;
			_value = value;
			_matchMode = mode;
		}

		public LogicalOperation getOperation() { return _op; }
		public void setOperation(LogicalOperation op) { _op = op; }
		public String getProperty() { return _property; }
		public void setProperty(String p) { _property = p; }
		public Object getValue() { return _value; }
		public void setValue(Object v) { _value = v; }
		public MatchMode getMatchMode() { return _matchMode; }
		public void setMatchMode(MatchMode m) { _matchMode = m; }
		public boolean isIgnoreCase() { return _ignoreCase; }
		public void setIgnoreCase(boolean b) { _ignoreCase = b; }
		public String getMatchModeString(String value, String wildcard) {
			return (_matchMode != null) ? _matchMode.toMatchString(value, wildcard) : value;
		}

		public void accept(FilterVisitor v) throws GeneralException {
			switch (_op) {
			case EQ: v.visitEQ(this); break;
			case NE: v.visitNE(this); break;
			case LT: v.visitLT(this); break;
			case GT: v.visitGT(this); break;
			case LE: v.visitLE(this); break;
			case GE: v.visitGE(this); break;
			case IN: v.visitIn(this); break;
			case CONTAINS_ALL: v.visitContainsAll(this); break;
			case LIKE: v.visitLike(this); break;
			case IS_NULL: v.visitIsNull(this); break;
			case NOT_NULL: v.visitNotNull(this); break;
			default: throw new GeneralException("Not a leaf operation: " + _op);
			}
		}

		public String toString() {
			switch (_op) {
			case EQ: return _property + " == " + literal(_value);
			case NE: return _property + " != " + literal(_value);
			case LT: return _property + " < " + literal(_value);
			case GT: return _property + " > " + literal(_value);
			case LE: return _property + " <= " + literal(_value);
			case GE: return _property + " >= " + literal(_value);
			case IN: return _property + ".in(" + literal(_value) + ")";
			case CONTAINS_ALL: return _property + ".containsAll(" + literal(_value) + ")";
			case IS_NULL: return _property + ".isNull()";
			case NOT_NULL: return _property + ".notNull()";
			default:
				String m = (_matchMode == MatchMode.START) ? "startsWith" : (_matchMode == MatchMode.END) ? "endsWith"
						: (_matchMode == MatchMode.EXACT) ? "like" : "contains";
				return _property + "." + m + "(" + literal(_value) + ")";
			}
		}
	}

	public static class CompositeFilter extends Filter {

		LogicalOperation _op;
		List<Filter> _children = new ArrayList<Filter>();

		public CompositeFilter(LogicalOperation op, List<Filter> children) {
			_op = op;
			if (children != null) _children.addAll(children);
		}

		public CompositeFilter(LogicalOperation op, Filter... children) {
			this(op, Arrays.asList(children));
		}

		public LogicalOperation getOperation() { return _op; }
		public void setOperation(LogicalOperation op) { _op = op; }
		public List<Filter> getChildren() { return _children; }
		public void setChildren(List<Filter> l) { _children = (l != null) ? l : new ArrayList<Filter>(); }
		public void add(Filter f) { _children.add(f); }

		public void accept(FilterVisitor v) throws GeneralException {
			switch (_op) {
			case AND: v.visitAnd(this); break;
			case OR: v.visitOr(this); break;
			case NOT: v.visitNot(this); break;
			default: throw new GeneralException("Not a composite operation: " + _op);
			}
		}

		public String toString() {
			StringBuilder sb = new StringBuilder((_op == LogicalOperation.NOT) ? "!(" : "(");
			String sep = (_op == LogicalOperation.OR) ? " || " : " && ";
			for (int i = 0; i < _children.size(); i++) {
				if (i > 0) sb.append(sep);
				sb.append(_children.get(i));
			}
			return sb.append(')').toString();
		}
	}

	// A value in filter syntax: strings quoted, collections as {a, b}.
	static String literal(Object v) {
		if (v == null) return "null";
		if (v instanceof Collection || v instanceof Object[]) {
			StringBuilder sb = new StringBuilder("{");
			for (Object o : Attributes.list(v)) {
				if (sb.length() > 1) sb.append(", ");
				sb.append(literal(o));
			}
			return sb.append('}').toString();
		}
		if (v instanceof Number || v instanceof Boolean) return v.toString();
		if (v instanceof java.util.Date) return String.valueOf(((java.util.Date) v).getTime());
		return '"' + v.toString().replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	// Recursive descent parser of the filter text: or := and ('||' and)*, and := unary ('&&' unary)*,
	// unary := '!' unary | '(' or ')' | term.
	static class FilterParser {
		private final String _s;
		private int _pos;

		FilterParser(String s) { _s = (s != null) ? s : ""; }

		Filter parse() {
			Filter f = parseOr();
			skip();
			if (_pos < _s.length()) throw error("unexpected text");
			return f;
		}

		private RuntimeException error(String what) {
			return new IllegalArgumentException("Invalid filter [" + _s + "] at " + _pos + ": " + what);
		}

		private void skip() { while (_pos < _s.length() && Character.isWhitespace(_s.charAt(_pos))) _pos++; }

		private boolean eat(String tok) {
			skip();
			if (_s.startsWith(tok, _pos)) { _pos += tok.length(); return true; }
			return false;
		}

		private void expect(String tok) { if (!eat(tok)) throw error("expected " + tok); }

		private Filter parseOr() {
			List<Filter> l = new ArrayList<Filter>();
			l.add(parseAnd());
			while (eat("||")) l.add(parseAnd());
			return (l.size() == 1) ? l.get(0) : new CompositeFilter(LogicalOperation.OR, l);
		}

		private Filter parseAnd() {
			List<Filter> l = new ArrayList<Filter>();
			l.add(parseUnary());
			while (eat("&&")) l.add(parseUnary());
			return (l.size() == 1) ? l.get(0) : new CompositeFilter(LogicalOperation.AND, l);
		}

		private Filter parseUnary() {
			skip();
			if (_s.startsWith("!", _pos) && !_s.startsWith("!=", _pos)) {
				_pos++;
				return new CompositeFilter(LogicalOperation.NOT, parseUnary());
			}
			if (eat("(")) {
				Filter f = parseOr();
				expect(")");
				return f;
			}
			return parseTerm();
		}

		private static boolean identChar(char c) {
			return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$' || c == '-' || c == ':' || c == '@' || c == '#';
		}

		private Filter parseTerm() {
			skip();
			int start = _pos;
			while (_pos < _s.length() && identChar(_s.charAt(_pos))) _pos++;
			String ident = _s.substring(start, _pos);
			if (ident.length() == 0) throw error("expected a property");
			skip();
			if (_pos < _s.length() && _s.charAt(_pos) == '(') {
				int dot = ident.lastIndexOf('.');
				if (dot <= 0) throw error("expected property.method(...)");
				_pos++;
				Object arg = null;
				skip();
				if (_pos < _s.length() && _s.charAt(_pos) != ')') arg = parseValue();
				expect(")");
				return method(ident.substring(0, dot), ident.substring(dot + 1), arg);
			}
			String[] ops = { "==", "!=", "<=", ">=", "<", ">" };
			LogicalOperation[] lops = { LogicalOperation.EQ, LogicalOperation.NE, LogicalOperation.LE, LogicalOperation.GE, LogicalOperation.LT, LogicalOperation.GT };
			for (int i = 0; i < ops.length; i++)
				if (eat(ops[i])) return new LeafFilter(lops[i], ident, parseValue());
			// Word forms: prop startsWith "v", prop isNull, prop notNull ...
			int wstart = _pos;
			while (_pos < _s.length() && Character.isLetter(_s.charAt(_pos))) _pos++;
			String word = _s.substring(wstart, _pos);
			if (word.equals("isNull") || word.equals("notNull")) return method(ident, word, null);
			if (word.length() > 0) return method(ident, word, parseValue());
			throw error("expected an operator");
		}

		private Filter method(String prop, String name, Object arg) {
			String m = name.toLowerCase();
			if (m.equals("isnull")) return new LeafFilter(LogicalOperation.IS_NULL, prop, null);
			if (m.equals("notnull")) return new LeafFilter(LogicalOperation.NOT_NULL, prop, null);
			if (m.equals("in")) return new LeafFilter(LogicalOperation.IN, prop, Attributes.list(arg));
			if (m.equals("containsall")) return new LeafFilter(LogicalOperation.CONTAINS_ALL, prop, Attributes.list(arg));
			if (m.equals("startswith")) return new LeafFilter(LogicalOperation.LIKE, prop, arg, MatchMode.START);
			if (m.equals("endswith")) return new LeafFilter(LogicalOperation.LIKE, prop, arg, MatchMode.END);
			if (m.equals("contains")) return new LeafFilter(LogicalOperation.LIKE, prop, arg, MatchMode.ANYWHERE);
			if (m.equals("like")) return new LeafFilter(LogicalOperation.LIKE, prop, arg, MatchMode.EXACT);
			throw error("unknown operation " + name);
		}

		private Object parseValue() {
			skip();
			if (_pos >= _s.length()) throw error("expected a value");
			char c = _s.charAt(_pos);
			if (c == '"' || c == '\'') {
				StringBuilder sb = new StringBuilder();
				_pos++;
				while (_pos < _s.length() && _s.charAt(_pos) != c) {
					char ch = _s.charAt(_pos++);
					if (ch == '\\' && _pos < _s.length()) ch = _s.charAt(_pos++);
					sb.append(ch);
				}
				if (_pos >= _s.length()) throw error("unterminated string");
				_pos++;
				return sb.toString();
			}
			if (c == '{') {
				_pos++;
				List<Object> l = new ArrayList<Object>();
				if (!eat("}")) {
					do { l.add(parseValue()); } while (eat(","));
					expect("}");
				}
				return l;
			}
			int start = _pos;
			while (_pos < _s.length() && (Character.isLetterOrDigit(_s.charAt(_pos)) || "-+.".indexOf(_s.charAt(_pos)) >= 0)) _pos++;
			String w = _s.substring(start, _pos);
			if (w.equals("null")) return null;
			if (w.equals("true") || w.equals("false")) return Boolean.valueOf(w);
			try {
				if (w.contains(".")) return Double.valueOf(w);
				long n = Long.parseLong(w);
				return (n == (int) n) ? (Object) Integer.valueOf((int) n) : (Object) Long.valueOf(n);
			} catch (NumberFormatException e) {
				throw error("bad value " + w);
			}
		}
	}
}
