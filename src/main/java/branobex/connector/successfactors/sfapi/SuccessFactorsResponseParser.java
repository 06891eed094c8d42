package branobex.connector.successfactors.sfapi;

import java.util.List;
import java.util.Map;

import branobex.connector.successfactors.SuccessFactorsAccountAggregator.TYPE;

import com.successfactors.sfapi.sfobject.SFObject;

/**
 * Turns one record of a SOAP query into the attribute map of a person, and tells which user ids it
 * has read.
 */
public interface SuccessFactorsResponseParser {

	Map<String, Object> parse(SFObject sfobject, List<String> userListInExecution, List<String> personIdList, TYPE type) throws Exception;

	List<String> getparsedUserIds();
}
