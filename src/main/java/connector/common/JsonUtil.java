/*
 * Converts between Java objects and a JSON text form in both directions. render walks Boolean,
 * String, Number, Map, Collection and Date values recursively into one StringBuffer, escaping
 * strings and writing dates as quoted text in DATE_FORMAT. parse hands the text to a fresh
 * JsonParser. Its mutually recursive methods share one cursor over the input, and each consumes
 * one value and leaves the cursor just past it. Objects come back as HashMap and arrays as
 * ArrayList, numbers as Integer, Long or Double, and dates only as Strings.
 */
package connector.common;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Utility class for JSON rendering and parsing.
 */
public class JsonUtil {

  /**
   * When true, map keys are copied into a TreeSet before rendering, so objects come out in natural
   * key order; the keys must then be mutually comparable or the TreeSet throws ClassCastException.
   * The flag is static and affects every render call in the process.
   */
  public static boolean SortMapKeys = false;

  /**
   * Pattern used by renderDate; the a and z letters add an AM/PM marker and a time zone name after
   * the 24-hour H field.
   */
  public static final String DATE_FORMAT = "M/d/y H:m:s a z";


  /**
   * Render a JSON object starting with the top-level object.
   */
 public static String render(Object o) throws Exception {
    // A String argument is returned as is, without quotes or escaping, and null yields null; any
    // other value goes through the recursive renderer, so a list holding "a" gives ["a"].
    String json = null;
    if (o != null) {
      if (o instanceof String) {
        json = String.valueOf(o);
      }
      else {
        StringBuffer b = new StringBuffer();
        render(b, o);
        if (b.length() > 0) {
          json = b.toString();
        }
      }
    }
    return json;
  }

  /**
   * Render the JSON object in a String buffer.
   */
  private static void render(StringBuffer b, Object o) throws Exception {
    // Null is checked first, then scalars, then containers; a value of any other class, such as a
    // Character or an array, ends in the exception at the bottom.
    if (o == null) {
      b.append("null");
    }
    else if (o instanceof Boolean) {
      b.append(o.toString());
    }
    else if (o instanceof String) {
      renderString(b, (String)o);
    }
    else if (o instanceof Number) {
      b.append(o.toString());
    }
    else if (o instanceof Map) {
      Map map = (Map)o;
      b.append("{");
      Set keys = map.keySet();
      if (SortMapKeys) {
        keys = new TreeSet(keys);
      }
      Iterator it = keys.iterator();
      int count = 0;
      while (it.hasNext()) {
        Object key = it.next();
        // Keys that are not Strings are skipped without output, and count rises only for written
        // entries, so the ", " separator never comes first; {1:"x", "a":2} renders as {"a" : 2}.
        if (key instanceof String) {
          Object value = map.get(key);
          if (count > 0) {
            b.append(", ");
          }
          renderString(b, (String)key);
          b.append(" : ");
          render(b, value);
          count++;
        }
      }
      b.append("}");
    }
    else if (o instanceof Collection) {
      // Elements are written in iterator order with ", " between them; an empty collection gives
      // [].
      int count = 0;
      b.append("[");
      Iterator it = ((Collection)o).iterator();
      while (it.hasNext()) {
        if (count > 0) {
          b.append(", ");
        }
        render(b, it.next());
        count++;
      }
      b.append("]");
    }
    else if (o instanceof Date) {
      renderDate(b, (Date)o);
    }
    else {
      throw new Exception("Unable to render object of class: " + o.getClass().getName());
    }
  }

  /**
   * Render the date in a JSON-like format
   *
   *  M/d/y H:m:s a z
   *
   *    eg 9/7/2013 18:37:22 PM PDT
   *
   */
  private static void renderDate(StringBuffer b, Date d) {

    // A new formatter is made on each call, so no SimpleDateFormat, which holds mutable state, is
    // shared between threads.
    DateFormat df = new SimpleDateFormat(JsonUtil.DATE_FORMAT);
    df.setTimeZone(TimeZone.getDefault());
    String datestr = df.format(d);

    // The date is wrapped in quotes, so parse reads it back as an ordinary String.
    b.append("\"");
    b.append(datestr);
    b.append("\"");
  }

  /**
   * Render a JSON string.
   * <ul>
   *  <li>addslashes to: " \ \b \f \n \r \t</li>
   *  <li>render other control characters as \\u escapes</li>
   * </ul>
   *
   */
  private static void renderString(StringBuffer b, String s) throws Exception {
    b.append("\"");
    int max = s.length();
    for (int i = 0; i < max; i++) {
      char ch = s.charAt(i);
      if (ch == '"' || ch == '\\') {
        b.append("\\");
        b.append(ch);
      }
      else if (ch == '\b') {
        b.append("\\b");
      }
      else if (ch == '\f') {
        b.append("\\f");
      }
      else if (ch == '\n') {
        b.append("\\n");
      }
      else if (ch == '\r') {
        b.append("\\r");
      }
      else if (ch == '\t') {
        b.append("\\t");
      }
      else if (isUnicodeControl(ch)) {
        b.append(toUnicodeString(ch));
      }
      else {
        b.append(ch);
      }
    }
    b.append("\"");
  }

  private static boolean isUnicodeControl(char ch) {
    // True for 0x00 to 0x1f, 0x7f and 0x80 to 0x9f; renderString handles \b, \f, \n, \r and \t
    // before this check, so only the rest of these reach toUnicodeString.
    return ch <= 0x1f ||
           ch == 0x7f ||
          (ch >= 0x80 && ch <= 0x9f);
  }

  private static String toUnicodeString(int ch) {
    StringBuilder sb = new StringBuilder();
    sb.append("\\u");
    sb.append(Integer.toHexString((0xf000 & ch) >> 12));
    sb.append(Integer.toHexString((0xf00 & ch) >> 8));
    sb.append(Integer.toHexString((0xf0 & ch) >> 4));
    sb.append(Integer.toHexString(0xf & ch));
    return sb.toString();
  }


 /**
  * The input text, its length and the cursor live in fields shared by all parse methods, and
  * parseString reuses one buffer, so an instance parses one text at a time.
  */
 private static class JsonParser {

   String _json;
   int _length;
   int _psn;
   StringBuffer _string = new StringBuffer();

   public JsonParser() {}

   /**
    * Only the first value is read and any text after it is ignored; null or empty input gives
    * null.
    */
   public Object parse(String json) throws Exception {
      Object value = null;
      if (json != null) {
        _json = json;
        _length = json.length();
        _psn = 0;
        if (_length > 0) {
          value = advance();
        }
      }
      return value;
    }


   /**
    * Parse the input text string and return the next
    * javscript object.
    */
   private Object advance() throws Exception {

     Object value = null;

     // The value kind is chosen from the first non-blank character. Literals are matched by
     // prefix, and both the literal null and an unrecognised character yield null; the latter
     // leaves the cursor where it was.
     skipWhitespace();

     if (_psn < _length) {

       char ch = _json.charAt(_psn);

       if (ch == '"') {
         value = parseString();
       }
       else if (ch == '[') {
         value = parseArray();
       }
       else if (ch == '{') {
         value = parseObject();
       }

       else if (_json.startsWith("null", _psn)) {
         _psn += 4;
       }
       else if (_json.startsWith("true", _psn)) {
         value = new Boolean(true);
         _psn += 4;
       }
       else if (_json.startsWith("false", _psn)) {
         value = new Boolean(false);
         _psn += 5;
       }
       else if (ch == '-' || Character.isDigit(ch)) {
         value = parseNumber();
       }
     }
     return value;
   }

   private void skipWhitespace() {
     while (_psn < _length && Character.isWhitespace(_json.charAt(_psn))) {
       _psn++;
     }
   }

   private Object parseString() throws Exception {
     int start = _psn;
     // The shared buffer is cleared first because it still holds the previous string; start keeps
     // the opening quote's position for error messages.
     _string.setLength(0);
     _psn++;
     char ch = 0;
     boolean terminated = false;
     while (_psn < _length) {
       ch = _json.charAt(_psn++);
       if (ch == '"') {
         terminated = true;
         break;
       }
       else if (ch == '\\') {
         if (_psn < _length) {
           ch = _json.charAt(_psn++);
           if (ch == 'b') {
             _string.append("\b");
           }
           else if (ch == 'f') {
             _string.append("\f");
           }
           else if (ch == 'n') {
             _string.append("\n");
           }
           else if (ch == 'r') {
             _string.append("\r");
           }
           else if (ch == 't') {
             _string.append("\t");
           }
           else if (ch == 'u') {
             String unicode = _json.substring(_psn, _psn + 4);
             _psn += 4;
             _string.append((char)Integer.parseInt(unicode, 16));
           }
           else {
             // Any other escaped character is kept as itself, which covers \", \\ and \/.
             _string.append(ch);
           }
         }
         else {
           throw new Exception("Unfinished escape sequence: " + _json.substring(start));
         }
       }
       else {
         _string.append(ch);
       }
     }

     // no terminating quotes;
     if (!terminated) {
       throw new Exception("Unterminated string: " + _json.substring(start));
     }

     return _string.toString();
   }

   private Object parseArray() throws Exception {
     int start = _psn;
     List array = new ArrayList();
     _psn++;
     char ch = 0;
     // ch holds the last delimiter consumed, and the loop ends once ] is read or the input runs
     // out. After each element the next non-blank character must be a comma or ]; for [1, 2] the
     // reads are 1, ',', 2, ']'.
     while (_psn < _length && ch != ']') {
       skipWhitespace();
       if (_psn < _length) {
         ch = _json.charAt(_psn);
         if (ch == ']') {
           _psn++;
         }
         else {
           array.add(advance());
           skipWhitespace();
           if (_psn < _length) {
             ch = _json.charAt(_psn++);
             if (ch != ',' && ch != ']') {
               throw new Exception("Array elements not delminted: " + _json.substring(start));
             }
           }
         }
       }
     }
     // no terminating bracket;
     if (ch != ']') {
       throw new Exception("Unterminated array: " + _json.substring(start));
     }

     return array;
   }


   /**
    * Parse the next object pointed to the Stream.
    * The stream mark advances past the closing brace
    *
    */
   private Object parseObject() throws Exception {
     int start = _psn;
     Map object = new HashMap();
     _psn++;
     char ch = 0;
     // Pairs are read as key, colon, value. A comma ahead of the next key is skipped at the top of
     // the loop, so the separator between pairs is consumed there rather than after each value. A
     // repeated key keeps its last value because HashMap.put replaces it.
     while (_psn < _length && ch != '}') {
       skipWhitespace();
       if (_psn < _length) {
         ch = _json.charAt(_psn);
         if (ch == '}') {
           _psn++;
         }
         else {
           if (ch == ',') {
             _psn++;
           }
           Object attribute = advance();
           if (attribute instanceof String) {
             skipWhitespace();
             if (_psn < _length) {
               ch = _json.charAt(_psn++);
               if (ch == ':') {
                 Object value = advance();
                 object.put((String)attribute, value);
               }
               else {
                 throw new Exception("Missing attribute delimiter: " + _json.substring(start));
               }
             }
             else {
               throw new Exception("Untermated attribute: " + _json.substring(start));
             }
           }
           else {
             throw new Exception("Object attribute name not a string: " + attribute);
           }
         }
       }
     }
     // no terminating brace;
     if (ch != '}') {
       throw new Exception("Unterminated object:" + _json.substring(start));
     }

     return object;
   }

   /**
    * Parse the group of number sequence.
    */
   private Object parseNumber() throws Exception {
     Object number = null;
     int start = _psn;
     char ch = _json.charAt(_psn++);
     if (ch == '-' || Character.isDigit(ch)) {
       // Any of . e E + - marks the token as a Double, and the scan does not check the order of
       // these characters; a malformed token fails in the number constructor and is rethrown as
       // Invalid number.
       boolean smellsFloat = false;
       while (_psn < _length) {
         ch = _json.charAt(_psn);
         if (ch == '.' || ch == 'e' || ch == 'E' || ch == '+' || ch == '-') {
           // for starters, its a float.
           smellsFloat = true;
           _psn++;
         }
         else if (Character.isDigit(ch)){
           _psn++;
         }
         else {
           break;
         }
       }
       String token = _json.substring(start, _psn);
       try {
         if (smellsFloat) {
           number = new Double(token);
         }
         else {
           Long longNum = new Long(token);
           // Integer is used only when the value printed back as an int equals the token exactly.
           // "42" gives Integer 42, "3000000000" wraps to -1294967296 as an int and stays Long,
           // and "007" or "-0" also stay Long because the printed form differs.
           if (String.valueOf(longNum.intValue()).equals(token)) {
             number = new Integer(token);
           }
           else {
             number = longNum;
           }
         }
       }
       catch (NumberFormatException nfe) {
         throw new Exception("Invalid number: " + token);
       }
     }
     else {
       throw new Exception("Invalid number initial character: " + _json.substring(_psn - 1));
     }
     return number;
   }

 }


  /**
   * Parse the text string into an appropriate JSON Object.
   */
  public static Object parse(String json) throws Exception {
    // Each call uses a new JsonParser, so no cursor state carries over between calls.
    Object value = null;
    if (json != null) {
      int length = json.length();
      if (length > 0) {
        JsonParser p = new JsonParser();
        value = p.parse(json);
      }
    }
    return value;
  }


  public static void println(Object o) {
    System.out.println(o);
  }



  /**
   * Simple test case.
   */
  public static void main(String[] args) {

    // Renders a nested map, parses the text back and renders again; the second text is printed
    // only when it differs from the first, and any failure is printed rather than thrown.
    try {
      List list = new ArrayList();
      list.add("foo");
      list.add(new Integer(42));
      list.add(new Float(3.14159));
      list.add(new Date());
      list.add(new ArrayList());
      list.add(new HashMap());

      Map child = new HashMap();
      child.put("null", null);
      child.put("true", new Boolean(true));
      child.put("false", new Boolean(false));
    
      Map obj = new HashMap();
      obj.put("name", "result");
      obj.put("stuff", list);
      obj.put("more", child);

      String json = render(obj);
      println("JSON rendered:");
      println(json);

      Object parsed = parse(json);
      println("JSON parsed:");
      println(parsed);


      String json2 = render(parsed);
      if (!json.equals(json2)) {
        println("JSON mismatch!:");
        println(json2);
      }

    }
    catch (Throwable t) {
      println(t);
    }
  }
}
