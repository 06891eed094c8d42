/*
 * Edits the request body of the shared endpoint for JSON paging. When the body map marks
 * bodyFormat as "formData", a flat map under "bodyFormData" is edited. Otherwise the JSON text
 * under "jsonBody" is parsed, changed along the dotted key path, and serialized back into the map.
 * Updates and removals follow the same two routes.
 */
package branobex.connector.webservices.paging;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import connector.common.Util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.webservices.EndPoint;

public class WebServicesJsonVariableModifier extends VariableModifer {

    private static final Log LOG = LogFactory.getLog(WebServicesJsonVariableModifier.class);

    public WebServicesJsonVariableModifier(PaginationInfo paginationInfo) {
        super(paginationInfo);
    }

    /**
     * The first key element must be "request". The body map is created on the endpoint when
     * absent, so later steps find it.
     */
    @Override
    public void updateRequestBody(String[] variableElements, Object variableValue) {
        if (Util.isEmpty(variableElements) || !"request".equalsIgnoreCase(variableElements[0])) {
            LOG.debug("PAGING: Update request body - Variable key does not begin with keywork 'request': " + variableElements[0]);
            return;
        }

        EndPoint ep = (EndPoint) getPaginationInfo().getEndpoint();

        Map<String, Object> bodyMap = ep.getBody();
        if (null == bodyMap) {
            bodyMap = new HashMap<String, Object>();
            ep.setBody(bodyMap);
        }

        boolean isFormData = (null != bodyMap.get("bodyFormat") && bodyMap.get("bodyFormat").equals("formData"));
        if (isFormData) {
            // Only the first element after "request" is used, because of the break. For example,
            // ["request","page"] with value 3 stores "page" -> "3" in bodyFormData. Values are
            // stored as their toString form, and null stays null.
            for (String variableElement : variableElements) {
                if ("request".equalsIgnoreCase(variableElement)) {
                    continue;
                }

                Map<String, Object> bodyFormMap = (Map<String, Object>) bodyMap.get("bodyFormData");
                if (null == bodyFormMap) {
                    bodyFormMap = new HashMap<String, Object>();
                    bodyMap.put("bodyFormData", bodyFormMap);
                }
                bodyFormMap.put(variableElement, null == variableValue ? null : variableValue.toString());
                break;
            }
            return;
        }

        String jsonBody = (String) bodyMap.get("jsonBody");
        // A missing or empty body starts from an empty JSON object.
        if (Util.isEmpty(jsonBody)) {
            jsonBody = "{}";
        }

        JsonParser parser = new JsonParser();
        JsonObject jsonObject = parser.parse(jsonBody).getAsJsonObject();
        JsonObject jsonObjectToUpdate = jsonObject;

        // Walks every element except "request" and the last one, adding empty objects where a name
        // is missing. For example, ["request","paging","offset"] on "{}" yields {"paging":{}}, and
        // the walk ends positioned on the inner object.
        int index = 0;
        for (index = 0; index < variableElements.length; index++) {
            String variableElement = variableElements[index];
            if ("request".equalsIgnoreCase(variableElement) || index >= (variableElements.length - 1)) {
                continue;
            }
            if (null == jsonObjectToUpdate.get(variableElement)) {
                jsonObjectToUpdate.add(variableElement, parser.parse("{}").getAsJsonObject());
            }
            jsonObjectToUpdate = jsonObjectToUpdate.getAsJsonObject(variableElement);
        }

        // After the loop, index equals the array length, so --index selects the last element as
        // the property name. Booleans and Numbers keep their JSON type. Any other value goes
        // through the String cast, and null is added there as a JSON null.
        if (variableValue instanceof Boolean) {
            jsonObjectToUpdate.addProperty(variableElements[--index], (Boolean) variableValue);
        } else if (variableValue instanceof Number) {
            jsonObjectToUpdate.addProperty(variableElements[--index], (Number) variableValue);
        } else {
            jsonObjectToUpdate.addProperty(variableElements[--index], (String) variableValue);
        }
        // The whole tree is written back as JSON text, so the next request sees the change.
        bodyMap.put("jsonBody", new Gson().toJson(jsonObject));
    }

    /**
     * Mirrors the update path but never creates structure: an empty body map, form map, or JSON
     * text means there is nothing to remove.
     */
    @Override
    public void removeFromRequestBody(String[] variableElements) {
        if (Util.isEmpty(variableElements) || !"request".equalsIgnoreCase(variableElements[0])) {
            LOG.debug("PAGING: Remove from request body - Variable key does not begin with keywork 'request': " + variableElements[0]);
            return;
        }

        EndPoint ep = (EndPoint) getPaginationInfo().getEndpoint();
        Map<String, Object> bodyMap = ep.getBody();
        if (Util.isEmpty(bodyMap)) {
            return;
        }

        boolean isFormData = (null != bodyMap.get("bodyFormat") && bodyMap.get("bodyFormat").equals("formData"));
        if (isFormData) {
            // As with updates, only the first element after "request" names the form field, and a
            // field that is absent is ignored.
            for (String variableElement : variableElements) {
                if ("request".equalsIgnoreCase(variableElement)) {
                    continue;
                }

                Map<String, Object> bodyFormMap = (Map<String, Object>) bodyMap.get("bodyFormData");
                if (Util.isEmpty(bodyFormMap)) {
                    return;
                }

                if (bodyFormMap.containsKey(variableElement)) {
                    LOG.debug("PAGING: Removing '" + variableElement + " from form data.");
                    bodyFormMap.remove(variableElement);
                }
                break;
            }
            return;
        }

        String jsonbody = (String) bodyMap.get("jsonBody");
        if (Util.isEmpty(jsonbody)) {
            return;
        }
        JsonElement rootElement = new JsonParser().parse(jsonbody);
        JsonElement elemElementToRemove = rootElement;

        // Intermediate elements step into nested objects, and the last element is removed from the
        // object reached. For example, ["request","paging","offset"] removes "offset" from
        // "paging". If a step finds nothing or JSON null, the loop stops and the body is rewritten
        // unchanged.
        for (int index = 0; index < variableElements.length; index++) {
            String variableElement = variableElements[index];
            if ("request".equalsIgnoreCase(variableElement)) {
                continue;
            }
            if (index == (variableElements.length - 1)) {
                LOG.debug("PAGING: Removing '" + variableElement + " from json: " + elemElementToRemove);
                elemElementToRemove.getAsJsonObject().remove(variableElement);
            } else {
                elemElementToRemove = elemElementToRemove.getAsJsonObject().get(variableElement);
                if (null == elemElementToRemove || elemElementToRemove.isJsonNull()) {
                    break;
                }
            }
        }
        jsonbody = new Gson().toJson(rootElement);
        bodyMap.put("jsonBody", new Gson().toJson(rootElement));
    }

}
