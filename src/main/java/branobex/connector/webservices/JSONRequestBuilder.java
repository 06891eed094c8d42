/*
 * Builds the JSON or form-data body of an HTTP request for an EndPoint, on top of the URL and
 * header steps of AbstractHttpRequestBuilder. buildRequest runs init, then buildUrl,
 * buildJsonRequest and buildHeader in that order, and returns the endpoint after its body has been
 * rewritten in place. The value converter installed by the constructor turns Gson elements into
 * strings for placeholder substitution. For placeholders left without a value, it strips the
 * matching pairs from the JSON through removePairFromJSon, which also prunes null, blank and
 * emptied members.
 */
package branobex.connector.webservices;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import connector.common.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectorException;

public class JSONRequestBuilder extends AbstractHttpRequestBuilder {

  /**
   * The logger is registered under WebServicesConnector, so this class's messages appear under
   * that category.
   */
  private static final Log LOG = LogFactory.getLog(WebServicesConnector.class);

  public JSONRequestBuilder() {
    this.valueConverter = new AbstractHttpRequestBuilder.ValueConverter() {
      @Override
      Object convert(Object value) {
        // JSON primitives become their bare value (a string without quotes), while objects and
        // arrays become their JSON text; anything else falls back to the shared string conversion.
        JsonElement jsonElement = null;
        if (null != value && (value instanceof JsonElement)) {
          jsonElement = (JsonElement) value;
          if (jsonElement.isJsonPrimitive()) {
            return jsonElement.getAsString();
          } else {
            return jsonElement.toString();
          }
        }
        return AbstractHttpRequestBuilder.objectConversionToString(value);
      }

      @Override
      Object cleanupMissingPlaceholders(String value, Map<String, Object> tokenMap) {
        // The text must be valid JSON here, since JsonParser throws on malformed input.
        JsonElement jsonElement = new JsonParser().parse(value);
        for (String key : tokenMap.keySet()) {
          LOG.warn("Replace Value not found for " + key + ". Please check operation configuration "
              + JSONRequestBuilder.this.endPoint);
          // Each key still in tokenMap is logged and its "$key$" marker removed; with
          // isQuotesEnabled the quoted form "\"$key$\"" is removed as well.
          jsonElement = removePairFromJSon("$" + key + "$", jsonElement);
          if (JSONRequestBuilder.this.appAttributes.getBoolean("isQuotesEnabled")) {
            jsonElement = removePairFromJSon("\"$" + key + "$" + "\"", jsonElement);
          }
        }
        value = jsonElement.toString();
        return value;
      }
    };
  }

  /**
   * Recursively remove pair with keyToRemove.
   * <p>
   * Also removes pair if there is no value associated. Ex: {"key1":null}
   * <p>
   * As Recursion is used, performance degrades on the basis of number of keys.
   */
  private static JsonElement removePairFromJSon(String keyToRemove, JsonElement body) {
    // Primitives and nulls yield JsonNull, which callers treat as "remove this element".
    if (null == body || body.isJsonNull() || body.isJsonPrimitive()) {
      return JsonNull.INSTANCE;
    }
    if (body.isJsonArray()) {
      // An array is wrapped under an empty key so the object logic below prunes its elements; the
      // same array instance is returned, now changed in place.
      JsonObject wrapper = new JsonObject();
      wrapper.add("", body);
      removePairFromJSon(keyToRemove, wrapper);
      return body;
    }

    Iterator<Map.Entry<String, JsonElement>> itr = body.getAsJsonObject().entrySet().iterator();
    while (itr.hasNext()) {
      Map.Entry<String, JsonElement> entry = itr.next();
      String key = entry.getKey();
      JsonElement value = entry.getValue();

      // Example with key "$x$": {"a":"$x$","b":{"c":""},"d":[1]} becomes {"d":[1]}, because "a"
      // matches, "c" is blank so "b" is emptied and removed, and 1 is kept.
      if (value.isJsonArray()) {
        JsonArray array = value.getAsJsonArray();
        int initialSize = array.size();
        Iterator<JsonElement> arrItr = array.iterator();
        while (arrItr.hasNext()) {
          JsonElement arrElement = arrItr.next();

          if (arrElement.isJsonObject()) {
            arrElement = removePairFromJSon(keyToRemove, arrElement);
            // An object element is dropped once pruning leaves it empty.
            if (arrElement.isJsonNull() || arrElement.getAsJsonObject().entrySet().isEmpty()) {
              if (LOG.isDebugEnabled()) {
                LOG.debug("Removing JSON element: " + arrElement);
              }
              arrItr.remove();
            }
          } else if (arrElement.isJsonNull() || arrElement.getAsString().equals(keyToRemove)
              || arrElement.getAsString().trim().isEmpty()) {
            if (LOG.isDebugEnabled()) {
              LOG.debug("Removing JSON element: Key = " + key + ", Value=" + arrElement);
            }
            arrItr.remove();
          }
        }

        // An array that was empty from the start is kept; only one emptied by pruning is removed.
        if (initialSize > 0 && array.size() == 0) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Removing JSON element: Key = " + key + ", Value=" + array);
          }
          itr.remove();
        }

      } else if (value.isJsonObject()) {
        JsonElement obj = removePairFromJSon(keyToRemove, value.getAsJsonObject());
        if (obj.isJsonNull() || obj.getAsJsonObject().entrySet().isEmpty()) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Removing JSON element: Key = " + key + ", Value=" + obj);
          }
          itr.remove();
        }
      } else if (value.isJsonNull() || value.getAsString().equals(keyToRemove)
          || value.getAsString().trim().isEmpty()) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Removing JSON element: Key = " + key + ", Value=" + value);
        }
        itr.remove();
      }
    }
    return body;
  }

  private void buildJsonRequest() throws ConnectorException {
    // The body is changed in place and then set back on the endpoint, so later steps and the
    // returned endpoint see the substituted values.
    Map<String, Object> bodyMap = this.endPoint.getBody();
    Map<String, Object> attribueMap = new HashMap<>();
    if (!Util.isEmpty(bodyMap) &&
            bodyMap.get("bodyFormat") != null &&
            bodyMap.get("bodyFormat").equals("formData")) {
        Map<String, Object> bodyFormMap = (Map<String, Object>) bodyMap.get("bodyFormData");

        if (!Util.isEmpty(bodyFormMap)) {
          // Replace the placeholders in the form data values
          attribueMap = prepareJSONFormData(bodyFormMap);
          // Only the resolved entries come back from prepareJSONFormData; putAll overlays them
          // onto the form map and leaves the other values unchanged.
          bodyFormMap.putAll(attribueMap);
          bodyFormMap = (Map<String, Object>) removeNullOrEmptyFormData(bodyFormMap);
          bodyMap.put("bodyFormData", bodyFormMap);
          this.endPoint.setBody(bodyMap);
          attribueMap.clear();
        }
      } else {
        // Any body whose format is not "formData" is treated as a JSON text under "jsonBody" and
        // unescaped before placeholders are replaced.
        String jsonbody = (String) bodyMap.get("jsonBody");
        jsonbody = StringEscapeUtils.unescapeXml(jsonbody);
        if (Util.isNotNullOrEmpty(jsonbody)) {
          String tokenValue = replacePlaceholder(jsonbody);
          bodyMap.put("jsonBody", tokenValue);
          this.endPoint.setBody(bodyMap);
          attribueMap.clear();
        }
      }
    }

  private Map<String, Object> prepareJSONFormData(Map<String, Object> bodyFormMap) throws ConnectorException {
    Map<String, Object> attribueMap = new HashMap<>();
    Set<Map.Entry<String, Object>> entryBodySet = bodyFormMap.entrySet();
    Iterator<Map.Entry<String, Object>> itrbody = entryBodySet.iterator();
    while (itrbody.hasNext()) {
        Map.Entry<String, Object> entry = itrbody.next();
      // Only values containing "$" are resolved. For example, {user:"$u$", mode:"x"} yields a map
      // holding just user with its resolved value.
      if (entry.getValue() != null && entry.getValue().toString().contains("$")) {
          String key = entry.getValue().toString();
        Object tokenValue = replacePlaceholderFromFormData(StringEscapeUtils.unescapeXml(key));
        /** A resolved application.accesstoken value made of two space separated parts
         * is reduced to its second part, the token itself.
         */
        if (key.contains("application.accesstoken") &&
                !Util.isEmpty((String) tokenValue)) {
          // The cast assumes the resolved value is a String whenever the key refers to
          // application.accesstoken.
          String[] split = ((String) tokenValue).split(" ");
          if (split.length == 2 ) {
            tokenValue = split[1];
          }
        }
        attribueMap.put(entry.getKey(), tokenValue);
      }
    }

    return attribueMap;
  }

  @Override
  public EndPoint buildRequest(final Map<String, Object> parameters) throws ConnectorException {
    try {
      // A CloneNotSupportedException from init is rethrown wrapped in a ConnectorException.
      init(parameters);
    } catch (final CloneNotSupportedException e) {
      throw new ConnectorException(e);
    }

    // The body is built after the URL and before the header.
    buildUrl();
    buildJsonRequest();
    buildHeader();

    return endPoint;
  }
}
