package branobex.connector;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.Compressor;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import branobex.tools.Util;

/**
 * IdentityIQ Connector for SAPHR
 * This is a connector that talk with SAP application and perform aggregation and provisioning
 * It use SAP JCO API
 */
public class SAPHRInternalConnector extends SAPInternalConnector{
        
    private static Log log = LogFactory.getLog(SAPHRInternalConnector.class);

    /**
     * SimpleDateFormat keeps parse state, so this single instance must not be used from more than
     * one thread at a time. The fixed-width yyyyMMdd form also makes string comparison in the
     * PA0000 queries follow date order.
     */
    private final DateFormat _dateFormatter = new SimpleDateFormat("yyyyMMdd");

    public static final SAPConnector.AttributeMapper ATTRIBUTE_MAPPER = new SAPHRConnector.HRAttributeMapper();
    
    /**
     * Include future hired employee in get all employee
     */
    public boolean _getAllFutureHired = false;

    
    /**
     * Manager Relationship Model can be :- SS, OOSP or CUSTOMRULE
     */
    private String _managerRelationshipModel;
    
    /**
     * Check connector is connected
     */
    protected JCoDestination _destination = null;
    
    /**
     * Flag set to true if partition aggregation
     */
    private boolean _isPartitionAggregation = false;
    
    /**
     * Flag set to true if single get(getObject operation)
     */
    private boolean _isSingleGet = false;
    
    private String _applicationName;
    
    /**
     * Server date
     */
    private Date _serverDate;
    
    /**
     * Offset date for future hired candidates in yyyyMMdd format
     */
    private String _dateForRangeFutureHiring = null;
    
    
    /**
     * Client number
     */
    private String _clientNumber = null;
    
    ManagerRelationshipModel managerRelationshipModel = null;
    
    /**
     * Check whether iterator is for calculating the total employees.
     */
    public boolean _isGetPartitionIds = false;
    
    private StringBuilder _sprsl = null;
    
    private StringBuilder _mandt = null;
    
    enum ManagerRelationshipModel {
        SS,
        OOSP,
        CUSTOMRULE
    }
    
    /*Employee Status is based on Current Date */
    enum EmploymentStatus {
        ACTIVE ("3"),
        INACTIVE ("1"),
        WITHDRAWN ("0"),
        RETIREE ("2"),
        /**
         * FUTURE carries the same STAT2 code as ACTIVE, so toString() gives "3" for both; only the
         * constant itself tells them apart.
         */
        FUTURE ("3");
        public String stat2Code;
        private EmploymentStatus(String code){
            stat2Code = code;
        }
        @Override
        public String toString(){
            return String.valueOf(stat2Code);
        }
    }

        @Override
        public ResourceObject getObject(String objectType, String identity, Map<String, Object> options) throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException, ConnectorException {

            ResourceObject object = null;
            
            List<String> fields = new ArrayList<String>();
            
            List<String> opt = new ArrayList<String>();
            
            Schema schema = null;
            
            boolean isEmpAggregate = true;

            // Any failure in getSchema becomes SchemaNotDefinedException, since schema is still
            // null when the catch runs.
            try{
                schema = getSchema(objectType);
            }catch(Exception e){
                if (null == schema)
                {
                    throw new SchemaNotDefinedException("Schema not found in getObject");
                }
            }
            
            try {
                upgrade();
                
                if(Util.isNotNullOrEmpty(identity)) {
                    // The connection, attribute setup and manager model are loaded only on the
                    // first call; later calls on this instance reuse them.
                    if (null == _destination) {
                        this._destination = connect();
                        initializeAllAttributes(_destination);
                        initializeManagerRelationshipModel(schema);
                    }
                    if (isAccount(schema)) {
                        if(log.isDebugEnabled()) {
                            log.debug("Getting details for employee " + identity);
                        }

                        //If not partition aggregation and Delta Aggregation then we are in Single get mode
                        if (!_isSingleGet && !_isDeltaAggregation && !_isPartitionAggregation) {
                            _isSingleGet = true;
                        }
                        SAPHRIterator hrObj = new SAPHRIterator(schema);
                        String todayDate = _dateFormatter.format(_serverDate);
                        // Surrounding whitespace is trimmed from the id before it is used in the
                        // PERNR condition.
                        String empid = identity.toString().trim();
                        fields.add("PERNR");
                        fields.add("BEGDA");
                        fields.add("ENDDA");
                        fields.add("STAT2");
                        
                        // Finds the PA0000 record valid today, that is, with BEGDA on or before
                        // today and ENDDA on or after it.
                        opt.add(createQueryString("PERNR = '", empid));
                        opt.add(createQueryString("BEGDA <= '", todayDate));
                        opt.add(createQueryString("ENDDA >= '", todayDate));
                        List<Object> personIds = hrObj.querySAPTable(_destination, "PA0000", opt, fields, "DATA", null, "#");
                        
                        //Check if employee is future hired
                        if (Util.isEmpty(personIds)) {
                            // With no current record, records starting after today are tried, so
                            // future hires are still found; ENDDA is not checked here.
                            opt.clear();
                            opt.add(createQueryString("PERNR = '", empid));
                            opt.add(createQueryString("BEGDA > '", todayDate));
                            personIds = hrObj.querySAPTable(_destination, "PA0000", opt, fields, "DATA", null, "#");
                            
                            if (Util.isEmpty(personIds)) {
                                if(log.isErrorEnabled()) {
                                    log.error("Id : " + identity + " not found in getObject");
                                }

                                if (_isSingleGet) {
                                    throw new ObjectNotFoundException();
                                }
                            }
                        }
                        
                        // When several records match, each one builds an object and the last one
                        // built is returned.
                        if (!Util.isEmpty(personIds)) {
                            for (Object emp : personIds) {
                                if (log.isDebugEnabled()) {
                                    log.debug("Employee details " + emp.toString());
                                }
                                Employee tempEmp = (Employee) emp;

                                // During delta aggregation a future-hire record is built only if
                                // it falls inside the future-hire offset window.
                                if (_isDeltaAggregation && tempEmp.getStatusCode().equals(EmploymentStatus.FUTURE)) {
                                    isEmpAggregate = false;
                                    if (checkForOffsetExceptions(tempEmp)) {
                                        isEmpAggregate = true;
                                    }
                                }

                                if (isEmpAggregate) {
                                    object = buildAccountObject(_destination, schema, tempEmp, new HashMap<String, Object>());

                                    if (null == object) {
                                        if (log.isErrorEnabled()) {
                                            log.error("Id : " + identity + " not found");
                                        }

                                        if (_isSingleGet) {
                                            throw new ObjectNotFoundException();
                                        }
                                    }
                                }
                            }
                        }                        
                   }
                }
                else {
                    if(log.isErrorEnabled()) {
                        log.error("Id : " + identity + " not found in getObject");
                    }

                    if (_isSingleGet) {
                        throw new ObjectNotFoundException();
                    }
                }
                 
            } catch (ObjectNotFoundException e) {
                throw new ObjectNotFoundException( "Id : " + identity + " not found. Either employee is not present or filter criteria does not match.");
            } catch (Exception e) {
                throw new ConnectorException("Id : " + identity + " not found", e);
            }
               
                return object;
        }

        /**
         * Returns true only when future hires are enabled and the action start date lies in the
         * inclusive range from the server date to the offset date. With no offset date configured,
         * every future hire counts. For example, with an offset 30 days after the server date, a
         * start 10 days out passes and one 31 days out is skipped. A date that fails to parse
         * becomes a ConnectorException.
         */
        public boolean checkForOffsetExceptions(Employee emp) throws ConnectorException{
            
            boolean isEmpFutureHired = false;
            
            try {
                if(_getAllFutureHired) {
                    if (Util.isNotNullOrEmpty(_dateForRangeFutureHiring)) {
                        Date actionStartDate = _dateFormatter.parse(emp.getActionStartDate());
                        Date futureOffsetStartDate = _dateFormatter.parse(_dateForRangeFutureHiring);

                        boolean isActionSDLTEquals = (actionStartDate.before(futureOffsetStartDate) || actionStartDate.equals(futureOffsetStartDate));
                        boolean isActionSDGTEquals = (actionStartDate.after(_serverDate) || actionStartDate.equals(_serverDate));

                        if(isActionSDLTEquals && isActionSDGTEquals) {
                            isEmpFutureHired = true;
                        }
                        else if(log.isErrorEnabled()) {
                            log.error("Skipped the employee id : " + emp.getEmployeeId() + " as based on 'Offset' employee is future hired and not in range");
                        }
                    }
                    else {
                        isEmpFutureHired = true;
                    }
                }
                else if(log.isErrorEnabled()) {
                    log.error("Skipped the employee id : " + emp.getEmployeeId() + " as based on 'Offset' employee is future hired and not in range");
                }
                return isEmpFutureHired;
            }
            catch(Exception e) {
                if(log.isErrorEnabled()) {
                    log.error("Exception in check for offset " + e.getMessage() + " for id : " + emp.getEmployeeId());
                }
                throw new ConnectorException(e);
            }  
        }

    @Override
    public List<Partition> getIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter, Map<String, Object> ops) throws ConnectorException {
        if(log.isDebugEnabled()) {
            log.debug("Inside getIterator Partition method. SuggestedPartitionCount for application " + _applicationName + " is: " + suggestedPartitionCount);
        }
        List<Partition> partitions = new ArrayList<Partition>();
        Schema schema = getSchema(objectType);

        SAPHRIterator iterator = new SAPHRIterator(schema);

        try {
            //Connecting again since we are generating employee list rather than relying on previously obtained employee list calculated in the iterator.
            iterator._destination = connect();
            // Tells the iterator that this pass only collects employee ids for counting; the flag
            // is not cleared here.
            _isGetPartitionIds = true;
            iterator.getObjectIds();
        } catch(Exception e) {
            if(log.isErrorEnabled()) {
                log.error("Exception while creating partitions for application " + _applicationName + ". Exception: " + e);
            }
            throw new ConnectorException(e);
        }

        if(log.isDebugEnabled()) {
            log.debug("Total number of employee ids are: " + iterator._employeeIds.size());
        }

        if(!Util.isEmpty(iterator._employeeIds)) {
            double employeeidListSize = iterator._employeeIds.size();

            // Ids per partition is the ceiling of ids divided by the suggested count. For example,
            // 10 ids and 4 suggested give 3 per partition and chunks of 3, 3, 3 and 1. With 10 ids
            // and 6 suggested the size is 2, so only 5 partitions are built. A suggested count of
            // 0 divides to infinity, which casts to Integer.MAX_VALUE and yields one partition
            // holding every id.
            int maxCountPerPartition = (int)Math.ceil(employeeidListSize / suggestedPartitionCount);
            if(log.isDebugEnabled()) {
                log.debug("Number of employee ids per partitioning is: " + maxCountPerPartition);
            }

            int i=0;
            
            int startIndex = 0;

            List<List<String>> partitionList = new ArrayList<List<String>>();

            for (int partIndex = 0 ; partIndex < employeeidListSize ; partIndex += maxCountPerPartition) {

                partitionList.add(iterator._employeeIds.subList(partIndex, (int)Math.min(partIndex+maxCountPerPartition, employeeidListSize)));

            }

            for(List<String> employeePartition:partitionList) {

                Partition partition = new Partition();

                partition.setObjectType(objectType);

                partition.setSize(employeePartition.size()); 

                // The name's total is the suggested count, not the number of partitions built, so
                // with 10 ids and 6 suggested the last name reads "partition 5 of 6".
                partition.setName(getPartitionName(objectType, i, suggestedPartitionCount));

                Attributes<String, Object> attrs = new Attributes<String, Object>();

                attrs.put("startObject", startIndex);

                attrs.put("endObject", startIndex + employeePartition.size());

                try {
                    String commaSeparatedIds = Util.listToCsv(employeePartition);
                    // The partition carries its ids as a compressed comma-separated list under
                    // EmployeesPartition. Each chunk is a subList view, so it is encoded here
                    // before the iterator is closed.
                    String compressed = Compressor.compress(commaSeparatedIds);
                    attrs.put("EmployeesPartition", compressed);
                } catch (GeneralException e) {                          
                    if(log.isErrorEnabled()) {
                        log.error("Exception while compressing employee ids for application " + _applicationName + ". Exception: " + e);
                    }
                    throw new ConnectorException(e);
                }

                partition.setAttributes(attrs);

                partitions.add(partition);

                if(log.isDebugEnabled()) {
                    log.debug("Partition " + i + " has size: " + employeePartition.size() + ". Employee object List : "+ employeePartition.toString());
                }
                i++;
            }   
        }

        iterator.close();
        // Returns null rather than an empty list when no employee ids were found.
        return partitions.size() > 0 ? partitions : null;    
    }
    
    /**
     * This method is invoke when test connection button is clicked
     * It connects, pings the destination and validates the attributes
     */
    @Override
    public void testConfiguration() throws ConnectionFailedException, ConnectorException {
        try {
            LoggerUtil.setApplication(getApplication().getName());
            LoggerUtil.setAppType(getApplication().getType());
            LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);

            // Authentication state is cleared first so connect() runs without a user or password
            // left over from an earlier call.
            _isAuthReq = false;
            
            _authUser = null;
            _authPasswd = null;
            
            JCoDestination destination = connect();
            if(destination == null) {
                throw new ConnectorException(new Message("error_message_sap_destination_get_failed", new Object[0]));
            }
            // Pinging checks that the server answers; a JCoException from connecting or pinging
            // becomes ConnectionFailedException.
            destination.ping();
            validateAttribute();
        }
        catch (JCoException e) {
            throw new ConnectionFailedException("Problem connecting to SAP." + e.toString());
        }
    }
    
        @Override
        public CloseableIterator<ResourceObject> iterateObjects(Partition partition) throws ConnectorException {
            upgrade();

            // A partition without an object type is read as account, and the partition is passed
            // on through the options map.
            String objectType = partition.getObjectType();
            if (objectType == null) {
                objectType = "account";
            }

            if(log.isDebugEnabled()) {
                log.debug("iterateObjects with partition processing partition: " + partition.getName());
            }

            HashMap<String,Object> ops = new HashMap<String,Object>();
            ops.put("partition", partition);

            return iterateObjects(objectType, null, ops);

        }
        
        private String getPartitionName(String type, int currentPartition, int total) {

            // Partition numbers shown are 1-based, so index 0 of 4 becomes "Account partition 1 of
            // 4".
            return Util.capitalize(type) + " partition " + (currentPartition + 1) + " of " + total;

          }
        
        @Override
        public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options) throws ConnectorException{
            upgrade();
            
            Schema schema = getSchema(objectType);
            initializeManagerRelationshipModel(schema);
            if(options!=null){
                // The partition is replaced on every call and becomes null when options lack it,
                // while the partition flag stays set once turned on.
                _partition = (Partition) options.get("partition");
                if(null!=_partition){
                    _isPartitionAggregation = true;
                    if(log.isDebugEnabled()) {
                        log.debug("Iterating partition: " + _partition.getName() + " with size "+_partition.getSize()+" for application " + _applicationName);
                    }
                }
                // A missing deltaAggregation option reads as false, so each call resets delta
                // mode.
                _isDeltaAggregation = Util.otob(options.get("deltaAggregation"));
                
                // The check runs after both flags are set, so delta and partition aggregation are
                // rejected together before any iterator is made.
                if(_isPartitionAggregation && _isDeltaAggregation) {
                    throw new ConnectorException("Delta aggregation and Partition cannot be enabled at same time.");
                }
            }
            SAPHRIterator iterator = new SAPHRIterator(schema);
            iterator.init();
            return iterator;
        }
        
        /**
         * Initializes the manager relationship model based on the declared value
         * @throws ConnectorException
         */
        public void initializeManagerRelationshipModel(Schema schema) throws ConnectorException{
            // An empty setting defaults to SS. Matching is exact and case-sensitive, and an
            // unrecognized value leaves managerRelationshipModel as it was, which is null on first
            // use.
            this._managerRelationshipModel = Util.otos(getSchemaConfig(schema,"managerRelationshipModel", isAccount(schema)));
            if(Util.isNotNullOrEmpty(_managerRelationshipModel)){
                if(_managerRelationshipModel.equals("SS")){
                    managerRelationshipModel = ManagerRelationshipModel.SS;
                }else if(_managerRelationshipModel.equals("OOSP")){
                    managerRelationshipModel = ManagerRelationshipModel.OOSP;
                }else if(_managerRelationshipModel.equals("CUSTOMRULE")){
                    managerRelationshipModel = ManagerRelationshipModel.CUSTOMRULE;
                }else{
                    if(log.isInfoEnabled()){
                        log.info("Invalid mode manager model ");
                    }
                }
                if(log.isInfoEnabled()){
                    log.info("Manager relationship model is :- "+ managerRelationshipModel);
                }
            }else{
                managerRelationshipModel = ManagerRelationshipModel.SS;
                if(log.isInfoEnabled()){
                    log.info("Manager relationship model is :- "+ managerRelationshipModel);
                }
            }
        }
  
        @Override
        public ProvisioningResult provision(ProvisioningPlan plan) throws GeneralException {
            ProvisioningResult result = new ProvisioningResult();
            Schema schema = null;
            String operationOption = getStringAttribute("provisionRule");
            String provisioningRule = getStringAttribute("saphrProvisionRule");
            boolean isGlobal = false;
            boolean isOperationRule = false; 
            if(log.isDebugEnabled()) {
                log.debug("RULE TYPE IS " + operationOption);
            }

            // With no provisionRule set, the global rule is used. Only the exact values globalRule
            // or operationRule do anything; any other value leaves the result empty.
            if (!Util.isNullOrEmpty(operationOption)) {          
                isGlobal = "globalRule".compareTo(operationOption) == 0;
                isOperationRule = "operationRule".compareTo(operationOption) == 0;
        
            }
            else {
                    isGlobal = true;
            }
            if(plan!=null) {
                if (log.isDebugEnabled()) {
                    log.debug("Provisioning plan1: " + plan.toXml());
                }
                List<ProvisioningPlan.AbstractRequest> requests = plan.getAllRequests();
                if(Util.size(requests)>0) {
                    if (log.isDebugEnabled()) {
                        log.debug(" Account size is  " + Util.size(requests));
                    }
                    
                    try {
                        upgrade();
                        
                        if(isGlobal){
                            if (log.isDebugEnabled()) {
                                log.debug(" Executing Global Rule :-  " + provisioningRule);
                            }
                            // The global rule runs once for the whole plan with a null schema and
                            // no request.
                            result= handleSapHrOperations(provisioningRule, schema, plan, null);
                        } else if(isOperationRule){
                                // Each request gets its own result, and provision returns the
                                // result of the last request.
                                for(ProvisioningPlan.AbstractRequest req:requests){
                                    schema = schemaForRequest(req);
                                    result = handleSapHrObjectRequest(schema,plan,req);
                                    req.setResult(result);
                                }                
                        }else{
                            if (log.isDebugEnabled()) {
                                log.debug(" Provisioning rule is not specified");
                            }
                        }
                    } catch (GeneralException e) {
                        // Errors are recorded on the result instead of being thrown, so the caller
                        // must inspect the result.
                        result.addError(e.getMessage());
                    } catch (Exception e) {
                       result.addError(e.getMessage());
                    }
                }  
                
                
                if (log.isDebugEnabled()) {
                    log.debug("Final Provisioning plan: " + plan.toXml());
                }
            }
            return result;
        }
        
        /**
         * Return the schema associated with the given request
         * @param request ProvisioningRequest
         * @throws SchemaNotDefinedException
         */
        private Schema schemaForRequest(ProvisioningPlan.AbstractRequest request) throws SchemaNotDefinedException{
            Schema schema;
            // A group request uses the schema for its own type when one exists and falls back to
            // the group schema otherwise.
            if ( request.isGroupRequest() ) {
                // if there is no group schema don't get upset
                schema = getSchema(request.getType(), false);
                if ( schema == null )
                    schema = getSchema("group");
            }
            else  {
                schema = getSchema("account");
            }
            return schema;
        }
        
        private ProvisioningResult handleSapHrObjectRequest( Schema schema, ProvisioningPlan plan, ProvisioningPlan.AbstractRequest abstrReq)throws Exception{
            ProvisioningResult result = null;
            // Operations other than the six handled below leave the result null, and that null is
            // set on the request.
            ProvisioningPlan.ObjectOperation op = abstrReq.getOp() ;
            LoggerUtil.setOperation(op.toString());
            String objectType = schema.getObjectType();
            if(Util.isNotNullOrEmpty(objectType)){
                LoggerUtil.setObjectType(objectType);
            }
            
            String provisionigOperationRule = null;
            switch (op){                    
                case Create:
                    provisionigOperationRule = getStringAttribute("saphrCreateProvisioningRule");
                    if(log.isDebugEnabled()) {
                        log.debug(" Provisioning rule is " + provisionigOperationRule);
                    }
                    result = handleSapHrOperations(provisionigOperationRule,schema,plan,abstrReq);
                    break;
                
                case Delete:
                    provisionigOperationRule = getStringAttribute("saphrDeleteProvisioningRule");
                    if(log.isDebugEnabled()) {
                        log.debug(" Provisioning rule is " + provisionigOperationRule);
                    }
                    result = handleSapHrOperations(provisionigOperationRule,schema,plan,abstrReq);
                    break;
                
                case Modify:
                    provisionigOperationRule = getStringAttribute("saphrModifyProvisioningRule");
                    if(log.isDebugEnabled()) {
                        log.debug(" Provisioning rule is " + provisionigOperationRule);
                    }
                    result = handleSapHrOperations(provisionigOperationRule,schema,plan,abstrReq);
                    break;
                    
                case Enable:
                    provisionigOperationRule = getStringAttribute("saphrEnableProvisioningRule");
                    if(log.isDebugEnabled()) {
                        log.debug(" Provisioning rule is " + provisionigOperationRule);
                    }
                    result = handleSapHrOperations(provisionigOperationRule,schema,plan,abstrReq);
                    break;
                    
                case Disable:
                    provisionigOperationRule = getStringAttribute("saphrDisableProvisioningRule");
                    if(log.isDebugEnabled()) {
                        log.debug(" Provisioning rule is " + provisionigOperationRule);
                    }
                    result = handleSapHrOperations(provisionigOperationRule,schema,plan,abstrReq);
                    break;
                
                case Unlock:
                    provisionigOperationRule = getStringAttribute("saphrUnlockProvisioningRule");
                    if(log.isDebugEnabled()) {
                        log.debug(" Provisioning rule is " + provisionigOperationRule);
                    }
                    result = handleSapHrOperations(provisionigOperationRule,schema,plan,abstrReq);
                    break;
                    
                default:
                    if(log.isDebugEnabled()) {
                        log.debug("Case not handled for operation " + op);
                    }
                    break;                      
            }
           return result;
        }

        private ProvisioningResult handleSapHrOperations( String provisionigOperationRule, Schema schema, ProvisioningPlan plan, ProvisioningPlan.AbstractRequest request) throws Exception{
            JCoDestination destination = null;
            ProvisioningResult result = new ProvisioningResult();
            // A missing rule name fails the request before any connection is opened.
            if(Util.isNullOrEmpty(provisionigOperationRule)){
                log.info("ProvisioningRule must be specified.");
                result.setStatus("failed");
                result.addError(new Message("error_message_custom_provisioning_configuration", new Object[0]));
                return result;
            }
            try {
                destination = connect();
                // These keys are the names the provisioning rule sees; request is present only for
                // per-operation rules.
                Map<String, Object> ruleContext = new HashMap<String, Object>();
                ruleContext.put("application", getApplication());
                ruleContext.put("destination", destination);
                ruleContext.put("schema", schema);
                ruleContext.put("plan", plan);
                ruleContext.put("connector", this);
                if(request!=null) {
                    ruleContext.put("request", request);
                }
                Object ruleResult = runRule(provisionigOperationRule, ruleContext);
                
                // A rule that returns anything other than a ProvisioningResult is treated as
                // committed.
                if(ruleResult instanceof ProvisioningResult){
                    result = (ProvisioningResult)ruleResult;
                }else{
                    result.setStatus("committed");
                    log.info("ProvisioningRule must return a ProvisioningResult.");
                }
            } catch (Exception e) {
                result.setStatus("failed");
                result.addError(e.getMessage());
            }
            return result;
        }


    
    @Override
    public String resolveDisplayName(String name) {
        
        // When the mapper has no usable name for the attribute, the raw attribute name is shown
        // instead.
        String displayName = ATTRIBUTE_MAPPER.getDisplayName(name);
        
        if(Util.getString(displayName) == null) {
            displayName = name;
            if(log.isDebugEnabled()) {
                log.debug("Could not find mapping for [" + name + "]");
            }
        }
        
        return displayName;
    }
    /**
     * Both builders must exist before this runs, because they start out null. Each call appends
     * again, so a second call repeats the SPRSL and MANDT clauses.
     */
    public void initializeOptionValues()
    {
        _sprsl.append("SPRSL = '");
        _sprsl.append(getLanguage());
        _sprsl.append("'");
        _mandt.append("MANDT = '");
        _mandt.append(_clientNumber);
        _mandt.append("'");
    }

}
