package branobex.connector;

import com.sap.conn.jco.JCoDestination;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.Application;
import branobex.object.Attributes;
import branobex.object.ResourceObject;
import branobex.tools.Util;

public class SAPHRInternalConnector extends SAPInternalConnector {

	private static Log log = LogFactory.getLog(SAPHRInternalConnector.class);
	private final DateFormat _dateFormatter = new SimpleDateFormat("yyyyMMdd");
	protected JCoDestination _destination = null;
	/**
	 * Set true for partition aggregation. The iterator then yields employee ids instead of
	 * Employee objects.
	 */
	private boolean _isPartitionAggregation = false;
	private HashMap<String,String> _supervisorCache;
	private HashMap<String,String> _supervisorJSONDataCache;
	/**
	 * Together with delta aggregation, a non-empty value switches iteration to fetching each
	 * account by id.
	 */
	public String _lastAggregationDate = null;
	private String _applicationName;
	/**
	 * Reference "today" for FUTURE detection, for the ENDDA filters, and for the stored last
	 * aggregation date.
	 */
	private Date _serverDate;
	ManagerRelationshipModel managerRelationshipModel = null;

	enum ManagerRelationshipModel {
		SS,
		OOSP,
		CUSTOMRULE
	}

  	/**
  	 * ACTIVE and FUTURE share stat2 code "3". Employee tells them apart by comparing the action
  	 * start date with the server date, so the code alone never identifies FUTURE.
  	 */
  	enum EmploymentStatus {
		ACTIVE("3"), /* Employee that is Active and is not FUTURE */
		INACTIVE("1"), /* Employee that is On Leave */
		WITHDRAWN("0"), /* Employee that is Withdrawn */
		RETIREE("2"), /*Employee that is has Retired*/
		FUTURE("3");  /* Employee that is Future hires */
		public String stat2Code;
		EmploymentStatus(String code) {
			stat2Code = code;
		}
		@Override
		public String toString() {
			return String.valueOf(stat2Code);
		}
	}

	protected class Employee {

		private String _employeeId;
		private EmploymentStatus _status;
		private String _actionStartDate;
		private String _actionEndDate;
		private Date _date;

		/**
		 * Takes either an explicit employee status or the stat2 field code;
		 * a non-empty stat2 code decides the status.
		 *
		 * @throws ParseException
		 */
		public Employee(String employeeid, EmploymentStatus status, String actionStartDate, String actionEndDate, String stat2) throws ParseException {
			this._employeeId = employeeid;
			this._actionStartDate = actionStartDate;
			this._actionEndDate = actionEndDate;
			if(Util.isNotNullOrEmpty(stat2)) {
				if(Util.nullSafeCaseInsensitiveEq(EmploymentStatus.ACTIVE.toString(), stat2)) {
					// actionStartDate must be in yyyyMMdd form here, or a ParseException reaches
					// the caller.
					this._date = _dateFormatter.parse(actionStartDate);
					if( null != _serverDate && this._date.after(_serverDate) ) {
						this._status = EmploymentStatus.valueOf(EmploymentStatus.FUTURE.name());
					} else {
						this._status = EmploymentStatus.valueOf(EmploymentStatus.ACTIVE.name());
					}
				}
				else if(Util.nullSafeCaseInsensitiveEq(EmploymentStatus.WITHDRAWN.toString(), stat2)) {
					this._status = EmploymentStatus.valueOf(EmploymentStatus.WITHDRAWN.name());
				}
				else if(Util.nullSafeCaseInsensitiveEq(EmploymentStatus.INACTIVE.toString(), stat2)) {
					this._status = EmploymentStatus.valueOf(EmploymentStatus.INACTIVE.name());
				}
				else if(Util.nullSafeCaseInsensitiveEq(EmploymentStatus.RETIREE.toString(), stat2)) {
					this._status = EmploymentStatus.valueOf(EmploymentStatus.RETIREE.name());
				}
			} else {
				this._status = status;
			}
		}

		public String getEmployeeId() {
			return this._employeeId;
		}

		public String getStatus() {
			return this._status.name();
		}

		public EmploymentStatus getStatusCode() {
			return this._status;
		}

		public String getActionStartDate() {
			return this._actionStartDate;
		}

		public String getActionEndDate() {
			return this._actionEndDate;
		}

		@Override
		public String toString() {
			StringBuilder result = new StringBuilder();
			result.append(this.getClass().getName());
			result.append(" Object ==> ");
			result.append(" Employee Id: ");
			result.append(this._employeeId);
			if(null != this._status && null != this._actionStartDate && null != this._actionEndDate) {
				result.append(" Employment Status: ");
				result.append(this._status.name());
				result.append(" Employment Status Code: ");
				// Appending the enum prints its stat2 code through toString, after the name on the
				// line above.
				result.append(this._status);
			}
			if(null != this._actionStartDate) {
				result.append(" Action start date: ");
				result.append(this._actionStartDate);
			}
			if(null != this._actionEndDate) {
				result.append(" Action end date: ");
				result.append(this._actionEndDate);
			}
			return result.toString();
		}
	}

	protected class SAPHRIterator extends SAPJCOIterator {
		Set<Object> _employeeIdList;
		List<String> _skippedEmployeeIds;
		StringBuilder _aggregationErrorMessage;

		/**
		 * Getting the list of subordinates:
		 * Employee - Position - Org - Position - Subordinates.
		 * Get the assigned position for the Employee id.
		 * Get the organization for the Employees(s) position.
		 * Get the position for each organization.
		 * Collect the subordinates of each of those positions.
		 *
		 * @param id - Employee id.
		 */
		public List<String> getListOfSubordinatesOOSPPModel(JCoDestination destination, String id) {
			List<String> subordinates = null;
			Set<String>  orgSet = null;
			Set<String> postionOfEachOrgSet = null;

			Set<String> positionsSet = getAssignedPositions(destination,id);
			if ( log.isDebugEnabled() )
				log.debug("Position for the employee id " + id + " is "+positionsSet);

			if(!Util.isEmpty(positionsSet)) {
				for( String position : positionsSet ) {
					// The first non-empty result becomes the accumulator, and later results are
					// merged into it.
					if(Util.isEmpty(orgSet)) {
						orgSet = getAssignedOrganization(destination,position);
					} else {
						Set<String> assignOrg =  getAssignedOrganization(destination,position);
						if(!Util.isEmpty(assignOrg)) {
							orgSet.addAll(assignOrg);
						}
					}
				}
				if ( log.isDebugEnabled() )
					log.debug("Organization Ids for the positions id " + positionsSet + " is "+orgSet);

				if(!Util.isEmpty(orgSet)) {
					for( String organizationId : orgSet) {
						if(Util.isEmpty(postionOfEachOrgSet)) {
							postionOfEachOrgSet = getPositionForEachOrganization(destination, organizationId);
						} else {
							Set<String> posForEachOrg = getPositionForEachOrganization(destination, organizationId);
							if(!Util.isEmpty(posForEachOrg)) {
								postionOfEachOrgSet.addAll(posForEachOrg);
							}
						}
					}
					if ( log.isDebugEnabled() )
						log.debug("Position Id for the organization ids " + orgSet + " is "+postionOfEachOrgSet);
					if(!Util.isEmpty(postionOfEachOrgSet)) {
						for( String eachPositionId : postionOfEachOrgSet ) {
							List<String> subordinatesList = getSubOrdinates(destination, eachPositionId);
							if(!Util.isEmpty(subordinatesList)) {
								if(Util.isEmpty(subordinates)) {
									subordinates = subordinatesList;
								} else {
									subordinates.addAll(subordinatesList);
								}
							}
						}
						if ( log.isDebugEnabled() )
							log.debug("Subordinates assigned for the Position ids " + postionOfEachOrgSet + " are " + subordinates);
					}
				}
			}
			return subordinates;
		}

		/*
		 * Get the subordinate for the position id.
		 */
		public List<String> getSubOrdinates(JCoDestination destination ,String positionId) {
			List<String> subordinateList = null;
			try{
				String todayDate = _dateFormatter.format(_serverDate);
				List<String> fields = new ArrayList<String>();
				List<String> queryOption = new ArrayList<String>();
				fields.add("SOBID");
				// Reads HRP1001 relationships from position (S) to person (P). ENDDA >= server
				// date keeps only relationships still valid today. Any failure is logged and null
				// is returned.
				queryOption.add(" OTYPE = 'S' ");
				queryOption.add("OBJID = '"+positionId+ "'");
				queryOption.add("SCLAS = 'P'");
				queryOption.add(createQueryString("ENDDA >= '", todayDate));
				subordinateList = querySAPTable(destination, "HRP1001", queryOption, fields,"DATA", "#");
				if ( log.isDebugEnabled() )
					log.debug("Person associate to position id " + positionId + " are " + subordinateList );

			} catch(Exception e) {
				if ( log.isErrorEnabled() )
					log.debug("Person for position id : "+positionId + " not found because of exception " + e.getMessage());
			}
			return subordinateList;
		}

		/*
		 * Get position for each organization.
		 */
		public Set<String> getPositionForEachOrganization(JCoDestination destination , String organizationId) {
			List<String> positionList = null;
			Set<String> positionSet = null;
			try{
				String todayDate = _dateFormatter.format(_serverDate);
				List<String> fields = new ArrayList<String>();
				List<String> queryOption = new ArrayList<String>();
				fields.add("SOBID");
				// Relationship from organization (O) to position (S), limited to those still valid
				// on the server date.
				queryOption.add(" OTYPE = 'O' ");
				queryOption.add("OBJID = '"+organizationId+ "'");
				queryOption.add("SCLAS = 'S'");
				queryOption.add(createQueryString("ENDDA >= '", todayDate));
				positionList = querySAPTable(destination, "HRP1001", queryOption, fields,"DATA", "#");
				if ( log.isDebugEnabled() )
					log.debug("Position associate to organizationId id " + organizationId + " are " + positionList );

			} catch(Exception e) {
				if ( log.isErrorEnabled() )
					log.debug("Positions for organization id : "+organizationId + " not found because of exception " + e.getMessage());
			}
			if(!Util.isEmpty(positionList)) {
				positionSet = new HashSet<String>();
				positionSet.addAll(positionList);
			}
			return positionSet;
		}

		/*
		 * Get organization for the position.
		 */
		public Set<String> getAssignedOrganization(JCoDestination destination , String positionId) {
			List<String> orgList = null;
			Set<String> orgSet = null;
			try{
				String todayDate = _dateFormatter.format(_serverDate);
				List<String> fields = new ArrayList<String>();
				List<String> queryOption = new ArrayList<String>();
				fields.add("SOBID");
				queryOption.add(" OTYPE = 'S' ");
				queryOption.add("OBJID = '"+positionId+ "'");
				queryOption.add("SCLAS = 'O'");
				// The RELAT '012' restriction applies only under the OOSP model.
				// managerRelationshipModel must be set before this call. Otherwise the comparison
				// fails inside the try and null is returned.
				if(managerRelationshipModel.equals(ManagerRelationshipModel.OOSP)) {
					queryOption.add(" RELAT = '012' ");
				}
				queryOption.add(createQueryString("ENDDA >= '", todayDate));
				orgList = querySAPTable(destination, "HRP1001", queryOption, fields,"DATA", "#");
				if ( log.isDebugEnabled() )
					log.debug("Organization associate to position id " + positionId + " are " + orgList );

			} catch(Exception e) {
				if ( log.isErrorEnabled() )
					log.debug("Organization for Position id : "+positionId + " not found because of exception " + e.getMessage());
			}
			if(!Util.isEmpty(orgList)) {
				orgSet = new HashSet<String>();
				orgSet.addAll(orgList);
			}
			return orgSet;
		}

		/*
		 * Get the position(s) for the employee id.
		 */
		public Set<String> getAssignedPositions(JCoDestination destination, String id) {
			List<String> positionList = null;
			Set<String> positionSet = null;
			try{
				String todayDate = _dateFormatter.format(_serverDate);
				List<String> fields = new ArrayList<String>();
				List<String> queryOption = new ArrayList<String>();
				fields.add("SOBID");
				// Relationship from person (P) to position (S), limited to those still valid on
				// the server date. Duplicate positions collapse into one set entry.
				queryOption.add("OTYPE = 'P'");
				queryOption.add("OBJID = '"+id+ "'");
				queryOption.add("SCLAS = 'S'");
				queryOption.add(createQueryString("ENDDA >= '", todayDate));
				positionList = querySAPTable(destination, "HRP1001", queryOption, fields,"DATA", "#");
				if ( log.isDebugEnabled() )
					log.debug("Position associate to employee id " + id + " are " + positionList );

			} catch(Exception e) {
				if ( log.isErrorEnabled() )
					log.debug("Position for employee id : "+id + " not found because of exception " + e.getMessage());
			}
			if(!Util.isEmpty(positionList)) {
				positionSet = new HashSet<String>();
				positionSet.addAll(positionList);
			}
			return positionSet;
		}

		/*
		 * Shifts the given yyyyMMdd date (or the server date when none is given)
		 * by the offset in days.
		 */
		public String getCalculatedDate(String initialDate, String offset, boolean toSubtract) {
			Date effectiveDate = null;
			if ( log.isDebugEnabled() ) {
				log.debug("InitialDate = "+ initialDate + " offset = " + offset + " toSubtract = " + toSubtract);
			}
			try {
				Calendar cal = Calendar.getInstance();
				int numberOffset = Util.atoi(offset);
				if(toSubtract) {
					numberOffset = -numberOffset;
				}
				if(null == initialDate) {
					cal.setTime(_serverDate);
				} else {
					Date initialFormattedDate = _dateFormatter.parse(initialDate);
					cal.setTime(initialFormattedDate);
				}
				cal.add(Calendar.DATE, numberOffset);
				effectiveDate =cal.getTime();
			} catch (Exception e) {
				if ( log.isErrorEnabled() ) {
					log.error("Exception while getCalculatedDate : " + e);
				}
			}
			return _dateFormatter.format(effectiveDate);
		}


		/*
		 * Get Next object ResourceObject.
		 */
		@Override
		public ResourceObject getNextObject() throws ConnectorException {
			ResourceObject object = null;
			Employee id = null;
			try {
				Object nextObject = _objectNames.next();
				// The element type depends on the mode. Partition runs, and delta runs with a
				// stored last aggregation date, yield String ids that are fetched one by one.
				// Every other run yields prebuilt Employee objects.
				if ( _isPartitionAggregation ||
				((_isDeltaAggregation) && (Util.isNotNullOrEmpty(_lastAggregationDate)))) {
					LoggerUtil.setNativeIdentity((String)nextObject);
					object = getObject("account", (String)nextObject, null);
				} else {
					id = (Employee)nextObject;
					LoggerUtil.setNativeIdentity(id.getEmployeeId());
					object = buildAccountObject(_destination, _schema, id, getRuleState());
				}

				// A null account is recorded as skipped rather than failing the run. close()
				// subtracts these from the final count.
				if ( object == null ) {
					if ( _isPartitionAggregation ||
							((_isDeltaAggregation) && (Util.isNotNullOrEmpty(_lastAggregationDate)))) {
						_skippedEmployeeIds.add((String) nextObject);
					} else {
						_skippedEmployeeIds.add(id.getEmployeeId());
					}
				}
				return object;
			} catch( ConnectorException e) {
				// A ConnectorException leaves as an unchecked RuntimeException. Any other
				// exception is wrapped in a ConnectorException.
				throw new RuntimeException(e);

			} catch (Exception e) {
				throw new ConnectorException(e);
			}
		}

		@Override
		public ResourceObject next() {
			ResourceObject obj = null;
			try {
				// Skips ids that produced no account, so callers get null only once the ids run
				// out.
				while(obj == null && _objectNames.hasNext()) {
					obj = getNextObject();
				}
			} catch(ConnectorException e) {
				throw new RuntimeException(e);
			}
			return obj;
		}

		@Override
		public void close() {
			try{
				// Stores the date and releases the BAPI handles before the error check below, so a
				// failed run still records its date and frees its handles.
				setLastAggregationDate();
				cleanAllBapiHandles();
			} catch(ConnectorException e) {
				throw new RuntimeException("Exception in the clean bapi handles " + e.getMessage() +
						" for application " + _applicationName);
			}
			if ( log.isDebugEnabled() )
			log.debug("Employee ids Skipped during aggregation of application " + _applicationName + " is: " + _skippedEmployeeIds);
			if ( log.isInfoEnabled() ) {
			log.info("Employee ids count skipped during aggregation of application " + _applicationName + " is: " + _skippedEmployeeIds.size());
			// Counts accounts actually returned. For example, 120 ids with 5 skipped logs 115.
			int aggregationCount = (_employeeIdList.size() - _skippedEmployeeIds.size());
			log.info("Final account aggregation count of application " + _applicationName + " is: " + aggregationCount);
			}
			if( _supervisorCache != null )
   			   {
   			     _supervisorCache.clear();
   			   }
   			   _supervisorCache = null;

   			   if( _supervisorJSONDataCache != null )
   			   {
   				  _supervisorJSONDataCache.clear();
   			   }
   			   _supervisorJSONDataCache = null;

               try {
                     // Errors collected during iteration are raised only after cleanup has
                     // finished. _aggregationErrorMessage must be non-null at this point.
                     if(Util.isNotNullOrEmpty(_aggregationErrorMessage.toString())) {
                           _aggregationErrorMessage.append(". Please check the logs for more details.");
                           throw new RuntimeException(_aggregationErrorMessage.toString());
                     }
               }  catch (RuntimeException exception) {
                     throw exception;
               }
		}

		/**
		 *
		 * Storing the aggregation date
		 */
		public void setLastAggregationDate() {
			try {
				Application app = getApplication();
				Map<String, Object> attrMap = new HashMap<String, Object>();
				Attributes<String, Object> applicationAttributes = null;
				attrMap.put("lastAggregationDate", _dateFormatter.format(_serverDate));
				app.setAttribute("deltaAggregation", attrMap);
				if ( log.isDebugEnabled() ) {
					applicationAttributes = app.getAttributes();
					if(null != applicationAttributes) {
					log.debug("Setting value for lastAggregationDate " + applicationAttributes.getString("deltaAggregation"));
					}
				}
			} catch (Exception e) {
				if ( log.isErrorEnabled() ) {
					log.error("Exception during close method " + e);
				}
			}
		}
	}

}
