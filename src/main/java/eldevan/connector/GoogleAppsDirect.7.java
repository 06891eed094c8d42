package eldevan.connector;

import connector.common.Util;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.LoggerUtil;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Connector for the Google Apps Admin Directory API.
 */
public class GoogleAppsDirect extends AbstractConnector
{
    /**
     * Customer alias used in the role URL path.
     */
    private String _customerID = "my_customer";

    /**
     * The error paths read the HTTP response message from this field after each request.
     */
    private HttpURLConnection _urlConnection;

    private static Log _log = LogFactory.getLog(GoogleAppsDirect.class);

    /**
     * Kept per instance, so warnings collect across calls. Each Result gets the whole list
     * gathered so far.
     */
    private List<String> warningMessages = new ArrayList<>();

    /**
     * Method to set a new password for the object with the specified native identifier.
     *
     * @param options     the password policy options; if "preExpire" is true the password is pre-expired
     * @see eldevan.AbstractConnector#setPassword(String, String, String, Date, Map)
     */
    @Override
    @SuppressWarnings("unchecked")
    public Result setPassword(String nativeIdentifier, String newPassword,
            String currentPassword, Date expiration, Map<String, Object> options)
            throws ConnectorException, ObjectNotFoundException {

        LoggerUtil.setOperation("SetPassword");
        if (_log.isDebugEnabled()) {_log.debug("Inside setPassword for nativeIdentifier - " + nativeIdentifier);}
        final Result result = new Result(Result.Status.Committed);

        try {
            init();

            int responseCode;
            StringBuffer urlBuffer = new StringBuffer();
            urlBuffer.append("https://www.googleapis.com/admin/directory/v1/users/");
            urlBuffer.append(nativeIdentifier);

            StringBuffer paramBuffer = new StringBuffer();

            JSONObject object = new JSONObject();
            object.put("password", newPassword);
            // preExpire must be a Boolean. Any other type fails the cast and goes to the generic
            // Exception handler.
            if (null != options && options.containsKey("preExpire")
                    && (Boolean) options.get("preExpire"))
                object.put("changePasswordAtNextLogin", "true");

            paramBuffer.append(object.toString());
            responseCode = processUpdateRequest(urlBuffer.toString(), false, "PUT", paramBuffer, false);

            // A missing user becomes ObjectNotFoundException. The catch for it sits before the
            // generic catch, so it is rethrown as is instead of becoming a retry or a
            // ConnectorException.
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                if (_log.isErrorEnabled()) {_log.error("ObjectNotFoundException occurred for nativeIdentifier - " + nativeIdentifier);}
                throw new ObjectNotFoundException();
            }
            if (responseCode != HttpURLConnection.HTTP_OK) {
                if (_log.isErrorEnabled()) {_log.error("In setPassword for nativeIdentifier - " + nativeIdentifier + "HTTP not ended OK. Reponse Code - "
                        + responseCode + " Error - "+ _urlConnection.getResponseMessage());}
                throw new ConnectorException("HTTP not ended OK. Reponse Code - "
                        + responseCode + " Error - "+ _urlConnection.getResponseMessage());
            }
        } catch (IOException e) {
            String message = getErrorMessage(e);
            if (_log.isErrorEnabled()) {_log.error("IOException occurred for nativeIdentifier - " + nativeIdentifier  + message, e);}
            // IO failures may return Retry, while parse failures below are never retried.
            if (shouldRetry(e, null))
                return new Result(Result.Status.Retry);
            else
                throw new ConnectorException("Exception occurred. Error message - " + message);
        } catch (ParseException e) {
            String message = getErrorMessage(e);
            if (_log.isErrorEnabled()) {_log.error("ParseException occurred for nativeIdentifier - " + nativeIdentifier + message, e);}
            throw new ConnectorException("Exception occurred. Error message - " + message, e);
        } catch (ObjectNotFoundException e) {
            if (_log.isErrorEnabled()) {_log.error("ObjectNotFoundException occurred for nativeIdentifier - " + nativeIdentifier  + (e.getMessage()), e);}
            throw e;
        } catch (Exception e) {
            String message = getErrorMessage(e);
            if (_log.isErrorEnabled()) {_log.error("Exception occurred for nativeIdentifier=" + nativeIdentifier, e);} 
            if (shouldRetry(e, null))
                return new Result(Result.Status.Retry);
            else
                throw new ConnectorException("Exception occurred. Error message - " + message);
        }
        if (_log.isDebugEnabled()) {_log.debug("Exiting setPassword");}
        return result;
    }

    /**
     * Returns true when any entry in the list is marked primary. Whitespace is stripped first, so
     * both "primary": true and "primary":"true" match. A null or empty list, and null or empty
     * entries, give false.
     */
    private boolean ifPrimaryTrue(List attributes) {
        if (_log.isDebugEnabled()) {_log.debug("Inside ifPrimaryTrue with attributes - " + attributes);}
        boolean primary = false;
        if(!Util.isEmpty(attributes))
        {
            for (int i = 0; i < attributes.size(); i++)
            {

                String attrValue = attributes.get(i) == null ? null : attributes.get(i).toString();
                if (Util.isNotNullOrEmpty(attrValue))
                {
                    String tempAttribute = ((String) attributes.get(i)).replaceAll("\\s","");
                    if (tempAttribute.contains("\"primary\":\"true\"")
                            || tempAttribute.contains("\"primary\":true")) {
                        primary = true;
                    }
                }
            }
            if (_log.isDebugEnabled()) {_log.debug("Exiting ifPrimaryTrue");}
        }
        return primary;
    }

    /**
     * Rewrites every entry holding the exact unquoted "primary":true to "primary":false, so that a
     * newly added primary value is the only one left. A rewritten entry has its whitespace
     * stripped and is moved to the end of the list.
     */
    private void removePrimary(List attributesList) {
        if (_log.isDebugEnabled()) {_log.debug("Inside removePrimary with attributes - " + attributesList);}
        String tempAttribute;
        boolean primary = false;
        for (int i = 0; i < attributesList.size(); i++) {
            primary = false;
            tempAttribute = (String) attributesList.get(i);
            if (tempAttribute.contains("\"primary\":true")) {
                primary = true;
            }
            if (primary) {
                String attribute = (String) attributesList.get(i);
                attributesList.remove(i);
                String newValue = attribute.replaceAll("\\s", "").replaceAll("\"primary\":true", "\"primary\":false");
                attributesList.add(newValue);
            }
        }
        if (_log.isDebugEnabled()) {_log.debug("Exiting removePrimary");}
    }

    /**
     * Builds the new full value list for a multi-valued attribute in updatedList and returns true
     * when the attribute should be sent as null. Add appends to updatedList without clearing it,
     * so the caller passes an empty list. The jsonArray argument is replaced by the attribute's
     * current value from object before it is read.
     */
    public boolean updateAttribute(JSONArray jsonArray, Map<String, Object> object, String attribute,List<String> updatedList, Item item) throws ParseException
    {
        if (_log.isDebugEnabled()) {_log.debug("Inside updateAttribute");}
        boolean empty = false;
        Item.Operation operation = item.getOperation();
        Object value = item.getValue();
        if (_log.isDebugEnabled()) { _log.debug("operation  - " + operation); }
        switch (operation)
        {
        case Add:
            // Add starts from the current values so that the request sends the whole list back
            // with the new entries appended.
            jsonArray = (JSONArray) object.get(attribute);
            if (jsonArray != null)
            {
                for (int i = 0; i < jsonArray.size(); i++) {
                    updatedList.add(jsonArray.get(i).toString());
                }
            }
            if(value instanceof String)
            {
                String itemValue = (String) value;
                List<String> itemValueList = new ArrayList<String>();
                itemValueList.add(itemValue);
                if (!Util.isEmpty(itemValueList))
                {
                    boolean primary = ifPrimaryTrue(itemValueList);
                    // If the added value claims primary, existing primaries are demoted first.
                    // This keeps at most one primary in the request.
                    if (primary)
                    {
                        removePrimary(updatedList);
                    }
                    updatedList.add(itemValue);
                }
            }
            else
            {
                // Any non-String value is treated as a list of JSON strings.
                List<String> itemValues = (List<String>)value;
                if (!Util.isEmpty(itemValues))
                {
                    boolean primary = ifPrimaryTrue(itemValues);
                    if (primary)
                        removePrimary(updatedList);
                    updatedList.addAll(itemValues);
                }
            }
            break;
        case Remove:
            jsonArray = (JSONArray) object.get(attribute);
            if (jsonArray != null)
            {
                JSONObject obj = new JSONObject();
                JSONParser parser = new JSONParser();

                if(value instanceof String)
                {
                    String itemValue = (String)value;
                    if(Util.isNotNullOrEmpty(itemValue))
                    {
                        // Values are parsed so removal matches by JSON content rather than by
                        // text. A value that is not a JSON object fails here and the
                        // ParseException reaches the caller. This changes the array stored in
                        // object in place.
                        obj = (JSONObject)parser.parse(itemValue);
                        jsonArray.remove(obj);
                    }
                }
                else
                {
                    List<String> itemValues = (List<String>)value;
                    if(!Util.isEmpty(itemValues))
                    {
                        for (String str : itemValues) {
                            obj = (JSONObject)parser.parse(str);
                            jsonArray.remove(obj);
                        }
                    }
                }

                // If the attribute had no current value, updatedList is left as it was and false
                // is returned, so nothing is cleared.
                updatedList.clear();
                for (int i = 0; i < jsonArray.size(); i++)
                {
                    updatedList.add(jsonArray.get(i).toString());
                }
                if (Util.isEmpty(updatedList))
                    empty = true;
            }
            break;
        case Set:
            // Set replaces all values. An empty string or empty collection leaves the list empty,
            // and the attribute is then sent as null.
            updatedList.clear();
            if(value instanceof String)
            {
                String itemValue = (String)value;
                if(Util.isNotNullOrEmpty(itemValue))
                {
                    updatedList.add(itemValue);
                }
            }
            else
            {
                Collection< ? extends String> itemVal = (Collection<String>) item.getValue();
                if(!Util.isEmpty(itemVal))
                    updatedList.addAll(itemVal);
            }
            if (Util.isEmpty(updatedList))
                empty = true;
            break;
        default:
            break;
        }
        if (_log.isDebugEnabled()) {_log.debug("Exiting updateAttribute");}
        return empty;
    }

    /**
     * Appends one "attr": value field to a JSON body that the caller has already opened with "{".
     * A length above 1 means a field is already present, so a comma is needed. For example, "{"
     * becomes {"emails": [{"address":"a"}, {"address":"b"}], and a following empty phones adds
     * ,"phones": null.
     */
    public void addToRequest(List<String> updatedList, boolean empty, StringBuffer params, String attribute) {
        if (_log.isDebugEnabled()) {_log.debug("Inside addToRequest with params - " + params + " attribute - " + attribute);}
        if (empty) {
            if(params.length()> 1)
                params.append(",");
            // An explicit null clears the attribute rather than leaving it unchanged.
            params.append("\"" + attribute + "\": null");
        } else {
            if(params.length()> 1)
                params.append(",");
            // List.toString gives [x, y] with no quoting, so each entry must already be JSON text.
            params.append("\"" + attribute + "\": " + updatedList.toString());
        }
        if (_log.isDebugEnabled()) {_log.debug("Exiting addToRequest");}
    }

    /**
     * Updates the account, group or role with the specified native identifier, depending on the object type.
     *
     * @see eldevan.AbstractConnector#update(String, List)
     */
    @Override
    public Result update(String nativeIdentifier, List<Item> items) throws ConnectorException, ObjectNotFoundException {
        if (_log.isDebugEnabled()) {_log.debug("Inside update for nativeIdentitfier - " + nativeIdentifier);}
        Result result = new Result(Result.Status.Committed);
        try{
            init();
            String name = "";
            Object value = null;
            boolean update = false;
            List<String> updatedList = new ArrayList<>();

            // The type names are matched exactly, including the capital R in "Role". Any other
            // type returns Committed without sending a request.
            if ("account".equals(objectType)) {
                result = updateAccount(nativeIdentifier, items);
            } else if ("group".equals(objectType)) {
                result = updateGroup(nativeIdentifier, items);
            } else if ("Role".equals(objectType)) {
                result = updateRole(nativeIdentifier, items);
            }
        } catch (ObjectNotFoundException e) {
            if (_log.isErrorEnabled()) {_log.error("ObjectNotFoundException occurred  in update for nativeIdentifier - "  + nativeIdentifier, e);}
            throw e;
        }  catch (Exception e) {
            String message = getErrorMessage(e);

            // Parse failures from attribute values are reported with a message that points at the
            // values.
            if(message.equalsIgnoreCase("Parse Error")) {
                message = "Please check attribute values.  One or more values are incorrect";
            }
            if (_log.isErrorEnabled()) {_log.error("Exception occurred in update for nativeIdentifier - " + nativeIdentifier + message, e);}
            if (shouldRetry(e, null)) {
                return new Result(Result.Status.Retry);
            } else {
                throw new ConnectorException("Exception occurred. Error message - " + message);
            }
        }
        if (_log.isDebugEnabled()) {_log.debug("Exiting update");}
        return result;
    }

    @SuppressWarnings({ "unchecked" })
    private int updateConnection( List members, String groupEmail, String type) {
        if (_log.isDebugEnabled()) {_log.debug("Inside updateConnection for group email - " + groupEmail);}
        int responseCode = 0;
        try {
            for (int i = 0; i < members.size(); i++) {
                StringBuffer urlBuffer = new StringBuffer("");
                urlBuffer.append("https://www.googleapis.com/admin/directory/v1/groups/");
                urlBuffer.append(groupEmail);
                urlBuffer.append("/members/");
                urlBuffer.append(members.get(i));

                JSONObject object = new JSONObject();
                object.put("role", type);

                StringBuffer paramBuffer = new StringBuffer("");
                paramBuffer.append(object.toString());

                responseCode = processUpdateRequest(urlBuffer.toString(), false, "PUT", paramBuffer, false);
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    if (_log.isErrorEnabled()) {_log.error("In updateConnection for group email - " + groupEmail + "HTTP not ended OK. Reponse Code - "
                            + responseCode + " Error - " + _urlConnection.getResponseMessage());}
                    // This exception is not caught by the IOException or ParseException handler
                    // below, so it reaches the caller unwrapped.
                    throw new ConnectorException("HTTP not ended OK. Reponse Code - "
                            + responseCode + " Error - " + _urlConnection.getResponseMessage());
                }
            }
        } catch (IOException | ParseException e) {
            if (_log.isErrorEnabled()) {_log.error("Exception occurred in updateConnection for group email - " + groupEmail, e);}
            throw new ConnectorException(e);
        }
        if (_log.isDebugEnabled()) {_log.debug("Exiting updateConnection");}
        return responseCode;
    }

    @SuppressWarnings({ "unchecked" })
    private Result manageConnection(String nativeIdentifier, String groupEmail, String type) {
        if (_log.isDebugEnabled()) {_log.debug("Inside manageConnection for nativeIdentifier - " + nativeIdentifier + " group email - " + groupEmail);}
        Result result = new Result(Result.Status.Committed);
        try {
            StringBuffer urlBuffer = new StringBuffer("");
            urlBuffer.append("https://www.googleapis.com/admin/directory/v1/groups/");
            urlBuffer.append(groupEmail);
            urlBuffer.append("/members");

            if (type.equalsIgnoreCase("POST")) {
                JSONObject object = new JSONObject();
                object.put("role", "MEMBER");
                object.put("email", nativeIdentifier);

                StringBuffer paramBuffer = new StringBuffer("");
                paramBuffer.append(object.toString());

                int responseCode = processUpdateRequest(urlBuffer.toString(), false, "POST", paramBuffer, false);
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    if (_log.isErrorEnabled()) {_log.error("In manageConnection for native identifier - " + nativeIdentifier + "HTTP not ended OK. Reponse Code - "
                            + responseCode + " Error - " + _urlConnection.getResponseMessage());}
                    // An existing membership is not an error. It is recorded as a warning and the
                    // result stays Committed.
                    if (responseCode == HttpURLConnection.HTTP_CONFLICT) {
                        if (_log.isErrorEnabled()) {_log.error("Group Email already present so skipping group email - " + groupEmail + " of - " + nativeIdentifier);}
                        warningMessages.add("Group e-mail " + groupEmail + " already present for " + nativeIdentifier);
                        result.setMessages(warningMessages);
                    } else {
                        throw new ConnectorException("HTTP not ended OK. Reponse Code - "
                                + responseCode + " Error - " + _urlConnection.getResponseMessage());
                    }
                }
            } else if (type.equalsIgnoreCase("DELETE")) {
                urlBuffer.append("/" + nativeIdentifier);
                int responseCode = processUpdateRequest(urlBuffer.toString(), false, "DELETE", null, false);
                // Removing a membership that does not exist is likewise only a warning.
                if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    if (_log.isErrorEnabled()) {_log.error("ObjectNotFoundException occurred in manageConnection for nativeIdentifier - " + nativeIdentifier
                            + " group email - " + groupEmail);}
                    if (_log.isErrorEnabled()) {_log.error("Group Email doesn't exist so skipping group email - " + groupEmail + " of - " + nativeIdentifier);}
                    warningMessages.add("Group e-mail " + groupEmail + " doesn't exist for " + nativeIdentifier);
                    result.setMessages(warningMessages);
                } else if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                    if (_log.isErrorEnabled()) {_log.error("In manageConnection for native identifier - " + nativeIdentifier + "HTTP not ended OK. Reponse Code - "
                            + responseCode + " Error - " + _urlConnection.getResponseMessage());}
                    throw new ConnectorException("HTTP not ended OK. Reponse Code - "
                            + responseCode + " Error - " + _urlConnection.getResponseMessage());
                }
            }
        } catch (IOException | ParseException e) {
            if (_log.isErrorEnabled()) {_log.error("Exception occurred in manageConnection for nativeIdentifier - " + nativeIdentifier
                    + " group email - " + groupEmail, e);}
            throw new ConnectorException(e);
        }
        if (_log.isDebugEnabled()) {_log.debug("Exiting manageConnection");}
        return result;
    }

    /**
     * Method to delete an account, group or role from GoogleAppsDirect.
     */
    @Override
    public Result delete(String nativeIdentifier, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
        LoggerUtil.setOperation("Delete");
        if (_log.isDebugEnabled()) {_log.debug("Inside delete for nativeIdentifier - " + nativeIdentifier);}
        Result result = new Result(Result.Status.Committed);
        StringBuffer urlBuffer = new StringBuffer();
        try {
            if ("account".equals(objectType)) {
                urlBuffer.append("https://www.googleapis.com/admin/directory/v1/users/");
                // Transfer the user's data to the new owner first when enabled in the config.
                if (config.getBoolean("enableDataTransferOnDelete")) {
                    // This runs before the delete request, so a failed transfer throws and the
                    // account is not deleted.
                    performDataTransfer(nativeIdentifier, (String) options.get("newOwner"));
                }
            } else if ("group".equals(objectType)) {
                urlBuffer.append("https://www.googleapis.com/admin/directory/v1/groups/");
            } else if ("Role".equals(objectType)) {
                urlBuffer.append("https://www.googleapis.com/admin/directory/v1/customer/");
                urlBuffer.append(_customerID);
                urlBuffer.append("/roles/");
            }
            // init runs after the URL is built but before any request from this method.
            init();
            urlBuffer.append(nativeIdentifier);
            int responseCode = processUpdateRequest(urlBuffer.toString(), false, "DELETE", null, false);
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                if (_log.isErrorEnabled()) {_log.error("ObjectNotFoundException occurred in delete for nativeIdentifier - " + nativeIdentifier);}
                throw new ObjectNotFoundException();
            }
            // Deletes succeed with 204 here, unlike the 200 expected by the PUT and POST calls.
            if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                if (_log.isErrorEnabled()) {_log.error("In delete for native identifier - " + nativeIdentifier + "HTTP not ended OK. Reponse Code - "
                        + responseCode + " Error - " + _urlConnection.getResponseMessage());}
                throw new ConnectorException("HTTP not ended OK. Reponse Code - "
                        + responseCode + " Error - " + _urlConnection.getResponseMessage());
            }
        } catch (ObjectNotFoundException e) {
            if (_log.isErrorEnabled()) {_log.error("ObjectNotFoundException occurred in delete for nativeIdentifier - " + nativeIdentifier, e);}
            throw e;
        } catch (Exception e) {
            String message = getErrorMessage(e);
            if (_log.isErrorEnabled()) {_log.error("Exception occurred in delete for nativeIdentifier - " + nativeIdentifier + message, e);}
            if (shouldRetry(e, null))
                return new Result(Result.Status.Retry);
            else
                throw new ConnectorException("Exception occurred. Error message - " + message);
        }
        if (_log.isDebugEnabled()) {_log.debug("Exiting delete");}
        return result;
    }
}
