/*
 * Describes one field of a fixed-position line by name, start column, end column and length, with
 * flags marking it boolean or multi-valued.
 */
package branobex.connector;

public class LineRecordField {

	String _name;
	int _start;
	int _end;
	int _length;
	boolean _boolean;
	boolean _multi;
	
	private LineRecordField() {
		_name = null;
		_start = -1;
		_end = -1;
		_length = 0;
		_boolean = false;
		_multi = false;
	}
	
	public LineRecordField(String name, int startingCol, int endingCol, int length){
		this(name, startingCol, endingCol);
		_length = length;
	}
	
	public LineRecordField(String name, int startingCol, int endingCol) {
		this();
		_name = name;
		_start = startingCol;
		_end = endingCol;
		// Length defaults to end minus start, so columns 10 and 25 give 15; the four-argument
		// constructor then overwrites it with its explicit length.
		_length = endingCol - startingCol;
	}
	
	
	public int getStart() {
		return _start;
	}
	
	public void setStart(int start) {
		_start = start;
	}

	public int getEnd() {
		return _end;
	}
	
	public void setEnd(int end) {
		_end = end;
	}

	public int getLength() {
		return _length;
	}

	public void setLength(int length) {
		_length = length;
	}

	public String getName() {
		return _name;
	}

	public boolean isBoolean() {
		return _boolean;
	}

	public void setBoolean(boolean isBoolean) {
		_boolean = isBoolean;
	}

	public boolean isMulti() {
		return _multi;
	}

	public void setMulti(boolean multi) {
		_multi = multi;
	}	
}
