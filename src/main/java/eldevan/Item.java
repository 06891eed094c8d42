/*
 * Holds one named value with an operation, optional scope, free-form arguments and a Result, and
 * renders it as JSON. toJson() seeds a new JsonBuilder with SecretAttributes, so
 * toJson(JsonBuilder) masks the value when the item's name is listed there. Argument maps whose
 * keys are listed are masked by the builder's own rendering. The "current" and "expiration"
 * arguments are read through typed helpers.
 */
package eldevan;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A named value with an operation (set, add or remove), optional scope,
 * arguments and result.
 */
public class Item {
	public enum Operation {
		Set,
		Add,
		Remove,
	}

	/**
	 * Public and mutable: toJson() reads this array on every call, so changes affect all later
	 * output.
	 */
	public static String[] SecretAttributes = new String[]{
			"*password*", "password", "current", "refreshToken", "1000005507", "102"};

	String scope;
	String name;
	Operation op;
	Object value;
	Map<String,Object> arguments;
	Result result;
	
	public Item() {
	
	}

	/**
	 * The two-argument form always uses Operation.Set.
	 */
	public Item(String name, Object value) {
		this.name = name;
		this.op = Operation.Set;
		this.value = value;
	}

	public Item(String name, Operation op, Object value) {
		this.name = name;
		this.op = op;
		this.value = value;
	}

	public void setScope(String s) {
		this.scope = s;
	}

	public String getScope() {
		return this.scope;
	}

	public void setName(String s) {
		this.name = s;
	}

	public String getName() {
		return this.name;
	}

	public void setOperation(Operation op) {
		this.op = op;
	}

	public Operation getOperation() {
		return this.op;
	}

	public void setValue(Object o) {
		this.value = o;
	}

	public Object getValue() {
		return this.value;
	}

	public void setArguments(Map<String,Object> args) {
		this.arguments = args;
	}

	public Map<String,Object> getArguments() {
		return this.arguments;
	}

	public void setResult(Result result) {
		this.result = result;
	}

	public Result getResult() {
		return this.result;
	}

	/**
	 * Removes and returns only the first item whose name equals the given name. It returns null
	 * when the list or the name is null, or when nothing matches. The break right after
	 * items.remove stops the iterator before it can throw ConcurrentModificationException.
	 */
	public static Item remove(List<Item> items, String name) {
		Item found = null;
		if (items != null && name != null) {
			Iterator<Item> iterator = items.iterator();
			while (iterator.hasNext()) {
				Item item = iterator.next();
				if (name.equals(item.getName())) {
					found = item;
					items.remove(item);
					break;
				}
			}
		}
		return found;
	}

	/**
	 * A non-Boolean is true only if its string form equals "true" ignoring case. For example,
	 * "TRUE" gives true, while "yes" and null give false.
	 */
	public boolean toBoolean(Object o) {
		boolean result = false;
		if (o instanceof Boolean) {
			result = ((Boolean)o).booleanValue();

		} else if (o != null) {
			result = o.toString().equalsIgnoreCase("true");

		}

		return result;
	}

	private String toString(Object o) {
		String result = null;
		if (o instanceof String) {
			result = (String)o;

		} else if (o != null) {
			result = o.toString();

		}

		return result;
	}

	public boolean getBoolean() {
		return toBoolean(this.value);
	}

	public String getString() {
		return toString(this.value);
	}

	public void setArgument(String name, Object value) {
		if (name != null) {
			if (this.arguments == null) {
				this.arguments = new HashMap<String,Object>();
			}
			this.arguments.put(name, value);
		}
	}

	public Object getArgument(String name) {
		return (this.arguments != null) ? this.arguments.get(name) : null;
	}

	public String getCurrent() {
		Object o = getArgument("current");
		return toString(o);
	}

	public Date getExpiration() {
		Date result = null;
		Object o = getArgument("expiration");
		// Any non-Date value, such as a date string, yields null.
		if (o instanceof Date) result = (Date)o;
		return result;
	}
	
	public void toJson(JsonBuilder jb) {
		jb.start();

		if (this.scope != null)
			jb.add("scope", this.scope);

		// JsonBuilder.add skips null values, so a null name or null arguments leave out that key.
		jb.add("name", this.name);

		if (this.op != null)
			jb.add("op", this.op.toString());

		Object outvalue = this.value;

		// Here only the top-level value is masked, by an exact name lookup.
		if (jb.isSecret(this.name))
			outvalue = "********";

		jb.add("value", outvalue);

		jb.add("arguments", this.arguments);

		if (this.result != null) {
			jb.start("result");
			this.result.toJson(jb);
		}

		jb.end();
	}

	public String toJson() {
		JsonBuilder b = new JsonBuilder();
		b.addSecrets(Item.SecretAttributes);
		toJson(b);
		return b.toString();
	}
}
