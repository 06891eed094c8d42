/*
 * Static helpers that each append one transaction-log criterion to a worker request criteria
 * object, so a delta aggregation returns only workers touched by the given business processes
 * within a date window. The four variants differ only in the window. The non-effective-dated one
 * sets both an updated range and an effective range, and the effective-dated one sets only an
 * effective range. The two future variants push the effective range past today. All of them
 * compute dates in the server time zone through WorkDayCommonHelperUtility, tag the criterion with
 * the Business_Process_Type log type, and fill its references through
 * addTransactionLogsForBusinessProcesses.
 */
package eldevan.connector.workday.requests;

import connector.common.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import workday.com.Effective_And_Updated_DateTime_DataType;
import workday.com.Transaction_Log_CriteriaType;
import workday.com.Transaction_Log_CriteriaTypeChoice_type0;
import workday.com.Transaction_Log_TypeObjectType;
import workday.com.Transaction_Log_TypeReferenceEnumeration;
import workday.com.Transaction_Type_ReferencesType;
import workday.com.Worker_Request_CriteriaType;

public class WorkDayDeltaAggregationRequests {

	private static Log log = LogFactory.getLog(WorkDayDeltaAggregationRequests.class);

	/**
	 * The updated range runs from the exact last aggregation instant to now. The effective range
	 * runs from the start of the last aggregation day, optionally moved back by
	 * pastEffectiveOffset days, to the end of today.
	 */
	public static void setNonEffectiveDatedDeltaRequest(String serverTimeZone, Date lastAggDate, String pastEffectiveOffset, List<String> deltaBusinessProcesses, Worker_Request_CriteriaType workerRequestCriteria) {

		Calendar effective_from = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);
		Calendar effective_through = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);
		Calendar updated_from = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);
		Calendar updated_through = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);

		// Set before lastAggDate is reassigned below, so the updated range keeps the exact time of
		// the last run rather than the start of that day.
		updated_from.setTime(lastAggDate);
		updated_through.setTime(WorkDayCommonHelperUtility.getCurrentDate(serverTimeZone));

		// The calendar passed in is effective_through, which is later set to this end-of-today
		// value.
		Date currentAggregationDate = WorkDayCommonHelperUtility.getEndOfDay(effective_through, WorkDayCommonHelperUtility.getCurrentDate(serverTimeZone));
		lastAggDate = WorkDayCommonHelperUtility.getStartOfDay(effective_from, lastAggDate);

		// Example: a last aggregation on day 10 at 14:30 with offset "3" gives an effective start
		// at the start of day 7; with no offset it starts at the start of day 10.
		if (Util.isNotNullOrEmpty(pastEffectiveOffset)) {

			int past_offset = Util.atoi(pastEffectiveOffset);
			log.debug("Creating delta request using past effective offset : " + past_offset);
			effective_from.setTime(lastAggDate);
			effective_from.add(Calendar.DATE, -past_offset);
		} else {
			log.debug("Past Effective offset is not provided");
			effective_from.setTime(lastAggDate);
		}

		effective_through.setTime(currentAggregationDate);

		Effective_And_Updated_DateTime_DataType localTransaction_Date_Range_Data = new Effective_And_Updated_DateTime_DataType();

		localTransaction_Date_Range_Data.setUpdated_From(updated_from);
		localTransaction_Date_Range_Data.setUpdated_Through(updated_through);
		localTransaction_Date_Range_Data.setEffective_From(effective_from);
		localTransaction_Date_Range_Data.setEffective_Through(effective_through);

		Transaction_Log_CriteriaType localTransaction_Log_Criteria_Data = new Transaction_Log_CriteriaType();

		Transaction_Log_CriteriaTypeChoice_type0 localTransaction_Log_CriteriaTypeChoice_type0 = new Transaction_Log_CriteriaTypeChoice_type0();

		Transaction_Type_ReferencesType localTransaction_Type_References = new Transaction_Type_ReferencesType();

		Transaction_Log_TypeReferenceEnumeration localType = new Transaction_Log_TypeReferenceEnumeration();
		// The references added below name business processes, so the log type is fixed to
		// Business_Process_Type.
		localType.setTransaction_Log_TypeReferenceEnumeration("Business_Process_Type");
		log.info("Business process list for delta aggregation ");

		addTransactionLogsForBusinessProcesses(deltaBusinessProcesses, localType, localTransaction_Type_References);

		localTransaction_Log_CriteriaTypeChoice_type0.setTransaction_Type_References(localTransaction_Type_References);

		localTransaction_Log_Criteria_Data.setTransaction_Date_Range_Data(localTransaction_Date_Range_Data);
		localTransaction_Log_Criteria_Data.setTransaction_Log_CriteriaTypeChoice_type0(localTransaction_Log_CriteriaTypeChoice_type0);

		// Each call appends rather than replaces, so calling several variants on one criteria
		// object leaves several transaction-log criteria on it.
		workerRequestCriteria.addTransaction_Log_Criteria_Data(localTransaction_Log_Criteria_Data);
	}
	
	/**
	 * Sets only an effective range, from the start of the last aggregation day to the end of
	 * today, with no updated range and no offset.
	 */
	public static void setEffectiveDatedDeltaRequest(String serverTimeZone, Date lastAggDate, List<String> deltaBusinessProcesses, Worker_Request_CriteriaType workerRequestCriteria) {

		Calendar effective_from = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);
		Calendar effective_through = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);

		Date currentAggregationDate = WorkDayCommonHelperUtility.getEndOfDay(effective_through, WorkDayCommonHelperUtility.getCurrentDate(serverTimeZone));
		lastAggDate = WorkDayCommonHelperUtility.getStartOfDay(effective_from, lastAggDate);

		// Example: a last aggregation on day 10 at 14:30, run on day 12, gives an effective range
		// from the start of day 10 to the end of day 12.
		effective_from.setTime(lastAggDate);

		effective_through.setTime(currentAggregationDate);

		Effective_And_Updated_DateTime_DataType localTransaction_Date_Range_Data = new Effective_And_Updated_DateTime_DataType();

		localTransaction_Date_Range_Data.setEffective_From(effective_from);
		localTransaction_Date_Range_Data.setEffective_Through(effective_through);

		Transaction_Log_CriteriaType localTransaction_Log_Criteria_Data = new Transaction_Log_CriteriaType();

		Transaction_Log_CriteriaTypeChoice_type0 localTransaction_Log_CriteriaTypeChoice_type0 = new Transaction_Log_CriteriaTypeChoice_type0();

		Transaction_Type_ReferencesType localTransaction_Type_References = new Transaction_Type_ReferencesType();

		Transaction_Log_TypeReferenceEnumeration localType = new Transaction_Log_TypeReferenceEnumeration();
		localType.setTransaction_Log_TypeReferenceEnumeration("Business_Process_Type");
		log.info("Business process list for delta aggregation ");
		addTransactionLogsForBusinessProcesses(deltaBusinessProcesses, localType, localTransaction_Type_References);

		localTransaction_Log_CriteriaTypeChoice_type0.setTransaction_Type_References(localTransaction_Type_References);

		localTransaction_Log_Criteria_Data.setTransaction_Date_Range_Data(localTransaction_Date_Range_Data);
		localTransaction_Log_Criteria_Data.setTransaction_Log_CriteriaTypeChoice_type0(localTransaction_Log_CriteriaTypeChoice_type0);

		workerRequestCriteria.addTransaction_Log_Criteria_Data(localTransaction_Log_Criteria_Data);
	}

	/**
	 * The updated range is the same as in the non-effective-dated delta, but the effective range
	 * starts tomorrow, so only transactions effective after today fall inside it.
	 */
	public static void setFutureNonEffectiveDatedDeltaRequest(String serverTimeZone, Date lastAggDate, int futureOffset, List<String> futureBusinessProcesses, Worker_Request_CriteriaType workerRequestCriteria) {

		Calendar effective_from = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);
		Calendar effective_through = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);
		Calendar updated_from = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);
		Calendar updated_through = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);

		updated_from.setTime(lastAggDate);
		updated_through.setTime(WorkDayCommonHelperUtility.getCurrentDate(serverTimeZone));

		Date currentAggregationDate = WorkDayCommonHelperUtility.getEndOfDay(effective_through, WorkDayCommonHelperUtility.getCurrentDate(serverTimeZone));
		lastAggDate = WorkDayCommonHelperUtility.getStartOfDay(effective_from, lastAggDate);

		// The start of today plus one day; e.g. a run on day 12 gives the start of day 13,
		// whatever lastAggDate is.
		effective_from.setTime(WorkDayCommonHelperUtility.getStartOfDay(effective_from, WorkDayCommonHelperUtility.getCurrentDate(serverTimeZone)));
		effective_from.add(Calendar.DATE, 1);

		effective_through.setTime(currentAggregationDate);

		// Example: futureOffset 30 on day 12 ends the range at the end of day 42; at 0 or below
		// the end stays at the end of today.
		if (futureOffset > 0) {
			effective_through.add(Calendar.DATE, futureOffset);
			log.debug("Fetching future worker non effective dated delta till : " + effective_through.getTime());
		}

		Effective_And_Updated_DateTime_DataType localTransaction_Date_Range_Data = new Effective_And_Updated_DateTime_DataType();

		localTransaction_Date_Range_Data.setUpdated_From(updated_from);
		localTransaction_Date_Range_Data.setUpdated_Through(updated_through);
		localTransaction_Date_Range_Data.setEffective_From(effective_from);
		localTransaction_Date_Range_Data.setEffective_Through(effective_through);

		Transaction_Log_CriteriaType localTransaction_Log_Criteria_Data = new Transaction_Log_CriteriaType();

		Transaction_Log_CriteriaTypeChoice_type0 localTransaction_Log_CriteriaTypeChoice_type0 = new Transaction_Log_CriteriaTypeChoice_type0();

		Transaction_Type_ReferencesType localTransaction_Type_References = new Transaction_Type_ReferencesType();

		Transaction_Log_TypeReferenceEnumeration localType = new Transaction_Log_TypeReferenceEnumeration();
		localType.setTransaction_Log_TypeReferenceEnumeration("Business_Process_Type");

		log.info("Business process list for future non effective dated delta aggregation ");
		addTransactionLogsForBusinessProcesses(futureBusinessProcesses, localType, localTransaction_Type_References);

		localTransaction_Log_CriteriaTypeChoice_type0.setTransaction_Type_References(localTransaction_Type_References);

		localTransaction_Log_Criteria_Data.setTransaction_Date_Range_Data(localTransaction_Date_Range_Data);
		localTransaction_Log_Criteria_Data.setTransaction_Log_CriteriaTypeChoice_type0(localTransaction_Log_CriteriaTypeChoice_type0);

		workerRequestCriteria.addTransaction_Log_Criteria_Data(localTransaction_Log_Criteria_Data);
	}

	/**
	 * Moves the whole effective window forward by futureOffset days and sets no updated range.
	 */
	public static void setFutureEffectiveDatedDeltaRequest(String serverTimeZone, Date lastAggDate, int futureOffset, List<String> futureBusinessProcesses, Worker_Request_CriteriaType workerRequestCriteria) {
		Calendar effective_from = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);
		Calendar effective_through = WorkDayCommonHelperUtility.intializeTransactionDate(serverTimeZone);

		Date currentAggregationDate = WorkDayCommonHelperUtility.getEndOfDay(effective_through, WorkDayCommonHelperUtility.getCurrentDate(serverTimeZone));
		lastAggDate = WorkDayCommonHelperUtility.getStartOfDay(effective_from, lastAggDate);

		effective_from.setTime(lastAggDate);
		// Both ends shift with no positive check, so a negative offset moves the window back.
		// Example: last run on day 10, today day 12 and offset 30 give the start of day 40 to the
		// end of day 42.
		effective_from.add(Calendar.DATE, futureOffset);

		effective_through.setTime(currentAggregationDate);
		effective_through.add(Calendar.DATE, futureOffset);

		Effective_And_Updated_DateTime_DataType localTransaction_Date_Range_Data = new Effective_And_Updated_DateTime_DataType();

		localTransaction_Date_Range_Data.setEffective_From(effective_from);
		localTransaction_Date_Range_Data.setEffective_Through(effective_through);

		Transaction_Log_CriteriaType localTransaction_Log_Criteria_Data = new Transaction_Log_CriteriaType();

		Transaction_Log_CriteriaTypeChoice_type0 localTransaction_Log_CriteriaTypeChoice_type0 = new Transaction_Log_CriteriaTypeChoice_type0();

		Transaction_Type_ReferencesType localTransaction_Type_References = new Transaction_Type_ReferencesType();

		Transaction_Log_TypeReferenceEnumeration localType = new Transaction_Log_TypeReferenceEnumeration();
		localType.setTransaction_Log_TypeReferenceEnumeration("Business_Process_Type");

		log.info("Business process list for future effective dated delta aggregation ");
		addTransactionLogsForBusinessProcesses(futureBusinessProcesses, localType, localTransaction_Type_References);

		localTransaction_Log_CriteriaTypeChoice_type0.setTransaction_Type_References(localTransaction_Type_References);

		localTransaction_Log_Criteria_Data.setTransaction_Date_Range_Data(localTransaction_Date_Range_Data);
		localTransaction_Log_Criteria_Data.setTransaction_Log_CriteriaTypeChoice_type0(localTransaction_Log_CriteriaTypeChoice_type0);

		workerRequestCriteria.addTransaction_Log_Criteria_Data(localTransaction_Log_Criteria_Data);
	}

	/**
	 * Adds one type reference per list entry, in list order, each built from the process name and
	 * the shared log-type object; a name that appears twice is added twice.
	 */
	public static void addTransactionLogsForBusinessProcesses(List<String> futureDataBusinessProcesses, Transaction_Log_TypeReferenceEnumeration localType, Transaction_Type_ReferencesType localTransaction_Type_References) {
		// An empty list adds no references, but callers still attach the empty references object
		// to their criterion.
		if (!Util.isEmpty(futureDataBusinessProcesses)) {
			log.info("Business processes for delta aggregation " + futureDataBusinessProcesses);
			for (String futureProcess : futureDataBusinessProcesses) {

				// Every reference is built with the same localType instance the caller passed in.
				Transaction_Log_TypeObjectType localTransaction_Type_Reference_for_future = WorkDayCommonHelperUtility.getTransactionLogTypeObjectType(futureProcess, localType);
				log.debug(futureProcess + " : Business process added for delta aggregation");
				localTransaction_Type_References.addTransaction_Type_Reference(localTransaction_Type_Reference_for_future);

			}
		}
	}
}
