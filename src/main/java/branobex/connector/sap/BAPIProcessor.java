package branobex.connector.sap;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoTable;

import connector.common.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectorException;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * BAPIProcessor
 * 
 *         <p>
 *         This class helps in invoking the call method to build structure and execute function.
 *
 */
public class BAPIProcessor {

    private static Log log = LogFactory.getLog(BAPIProcessor.class);

    /**
     * These maps hold state between createInputForBAPI and executeBAPI. They are public and filled
     * by key prefix.
     */
    public Map<String, Object> mandatoryInputMap = new HashMap<>();

    public Map<String, Object> metadataMap = new HashMap<>();

    public Map<String, Object> additionalInputParamMap = new HashMap<>();
    
    BAPIExecute execObj = null;
    
    ResourceObject _resourceObject = null;
    
    Schema _schema = null;

    public BAPIProcessor() {
        execObj = new BAPIExecute();
    }

    public void createInputForBAPI(Map<String, Object> paramMap)
            throws ConnectorException {
        String key = "";

        //retrieving the input parameters from the parameter map 
        for (Map.Entry<String, Object> mapValues : paramMap.entrySet()) {
            // This uses contains rather than a prefix test, and replace strips every occurrence.
            // "mandatoryInputParams_PERNR" becomes "PERNR". One key can match several prefixes and
            // land in more than one map.
            if (mapValues.getKey().contains("mandatoryInputParams_")) {
                key = mapValues.getKey().replace("mandatoryInputParams_", "");
                mandatoryInputMap.put(key, mapValues.getValue());
                if (log.isDebugEnabled()) {
                    log.debug("Value for input map :" + key + "-"
                            + mapValues.getValue());
                }
            }
            if (mapValues.getKey().contains("metadata_")) {
                key = mapValues.getKey().replace("metadata_", "");
                metadataMap.put(key, mapValues.getValue());
                if (log.isDebugEnabled()) {
                    log.debug("Value for config map :" + key + "-"
                            + mapValues.getValue());
                }
            }
            if (mapValues.getKey().contains("additionalInputParams_")) {
                key = mapValues.getKey().replace("additionalInputParams_", "");
                additionalInputParamMap.put(key, mapValues.getValue());
                if (log.isDebugEnabled()) {
                    log.debug("Value for additional attribute map :" + key
                            + "-" + mapValues.getValue());
                }
            }
            // read the resourceObject and store it as a local value
            // so that we dont need to iterate to find the value again
            if (mapValues.getKey().equals("ResourceObject")) {
                _resourceObject = (ResourceObject) mapValues.getValue();
            }      
            if(mapValues.getKey().equals("schema")) {
                _schema = (Schema)mapValues.getValue();
            }
        }
        
        // This runs after the loop so _resourceObject and _schema are set whatever the entry
        // order.
        readAdditionalAttributes(mandatoryInputMap,
                additionalInputParamMap);
    }
    
    /**
     * This method read the additional attribute and provide it to the
     * call method to execute the function.
     * @param manadatoryInputMap
     * @param additionalInputParamMap
     */
    private void readAdditionalAttributes(Map<String, Object> manadatoryInputMap,
            Map<String, Object> additionalInputParamMap) {
        
        Map<String,Object> addAttributes = new HashMap<>();
        
        for(Map.Entry<String, Object> attributes  : additionalInputParamMap.entrySet()) {
            // Each additional parameter value must be a Map, otherwise the cast throws
            // ClassCastException.
            addAttributes = (Map<String, Object>) attributes.getValue();
            for(Map.Entry<String, Object> inputAttr : addAttributes.entrySet()) {
                // For a key containing "schema.", its value names the BAPI parameter that receives
                // a resource object attribute. Any other entry is copied as a literal value and
                // overwrites a mandatory input of the same name.
                if(inputAttr.getKey().contains("schema.")) {
                        getValueForSchema(inputAttr.getKey(), (String)inputAttr.getValue());
                }    
                else{
                    manadatoryInputMap.put(inputAttr.getKey(), inputAttr.getValue());
                }
            }    
        }
        
    }
    
    /**
     * This method reads the value of a schema attribute from the resource object
     * into the input map under the actual parameter name
     * @param key
     * @param actualParamName
     */    
    private void getValueForSchema(String key, String actualParamName) {
        boolean isExists = false;
        // The attribute name is the text after the last dot, so "schema.firstname" gives
        // "firstname".
        int delimiterIndex = key.lastIndexOf(".");
        String schemaAttributeName = key.substring((delimiterIndex + 1), key.length());
        
        //check schema for attribute
        isExists = checkIfSchemaAttributeExists(schemaAttributeName);
            if (isExists) {
                if (null != _resourceObject) {
                    // The attribute value may be null. The structure builder then leaves that
                    // field unset.
                    mandatoryInputMap.put(actualParamName, _resourceObject.get(schemaAttributeName));
                } else {
                    log.debug("Could not get value for " + schemaAttributeName);
                }
            } else {
                log.debug("Schema attribute " + schemaAttributeName
                        + " does not exist");
            }
    }

    /**
     * Method to check if the account attribute exists in schema list
     * @param schemaAttribute
     * @return
     */
    private boolean checkIfSchemaAttributeExists(String schemaAttribute) {
        // This requires _schema to be set; a null schema throws NullPointerException here.
        if(_schema.getAttributeNames().contains(schemaAttribute)) {
            return true;
        }
            return false;
    }
    
    /**
     * This method executes the BAPI
     * @param mandatoryInputListForBAPI
     * @return JCOTable
     * @throws ConnectorException
     * @throws JCoException
     */
    public JCoTable executeBAPI(
            List<String> mandatoryInputListForBAPI)
            throws ConnectorException, JCoException {
        
        JCoTable table = null;
        
        if (log.isDebugEnabled()) {
            if (null != mandatoryInputMap.get("EMPLOYEE_STATUS")) {
                log.debug("input Map for aggregate filter BAPI for status "
                        + mandatoryInputMap.get("EMPLOYEE_STATUS") + ":"
                        + mandatoryInputMap);
            } else {
                log.debug("input Map for additional attribute BAPI "
                        + metadataMap.get("bapiName") + ":"
                        + mandatoryInputMap);
            }
            for (Map.Entry<String, Object> attributes : mandatoryInputMap
                    .entrySet()) {
                log.debug(attributes.getKey() + ":" + attributes.getValue());
            }
        }
            // The caller's mandatory list is changed in place by this call.
        try {
            table = execObj.buildStructureAndExecuteFunction(mandatoryInputMap,
                    metadataMap, mandatoryInputListForBAPI);
        
        } finally {
            // This runs whether or not execution succeeds, so no entries carry over to the next call.
            clearMapData();
        }
        
        return table;
    }
    
    private void clearMapData() {  
        if(!Util.isEmpty(mandatoryInputMap)){
            mandatoryInputMap.clear();
        }
        if(!Util.isEmpty(metadataMap)){
            metadataMap.clear();
        }
        if(!Util.isEmpty(additionalInputParamMap)){
            additionalInputParamMap.clear();
        }
    }
}
