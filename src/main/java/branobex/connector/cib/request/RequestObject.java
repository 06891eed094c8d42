/*
 * Contract for one parsed REST call: buildRequestInfo fills the path parts from the servlet
 * request and its path list, and the remaining methods turn query options and filters into strings
 * and back. getFilter, getBlockSize and getPageNo each read from an options map passed in by the
 * caller.
 */
package branobex.connector.cib.request;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import branobex.object.Filter;

/**
 * One REST call of the cloud bridge: its path parts (resource, target, sub-resource, ID), its query
 * options and filter, and the conversions between those and their query-string forms.
 */
public interface RequestObject {

	int getSuggestedPartitionCount();

	void setSuggestedPartitionCount(int suggestedPartitionCount);

	/**
	 * path is a raw List of the request's path segments, as the caller splits them.
	 */
	void buildRequestInfo(HttpServletRequest req, HttpServletResponse res, @SuppressWarnings("rawtypes") List path);

	void setResource(String resource);

	String getResource();

	void setTargetSystem(String targetSystem);

	String getTargetSystem();

	void setSubResource(String subResource);

	String getSubResource();

	void setResourceID(String resourceID);

	String getResourceID();

	void setQueryParam(String queryParam);

	String getQueryParam();

	boolean isTargetedRequest();

	void setObjectType(String objectType);

	String getObjectType();

	Map<String, Object> getOptions();

	Filter getFilter(Map<String, Object> options);

	int getBlockSize(Map<String, Object> options);

	int getPageNo(Map<String, Object> options);

	Object getParamFromQuery(Map<String, Object> map, String paramName, boolean removeFromMap);

	String buildStringFromOptionMap(Map<String, Object> map);

	Map<String, Object> buildOptionMapFromString(String input);

	String buildStringFromFilter(Filter filter);

	Filter buildFilterFromString(String filterString);
}
