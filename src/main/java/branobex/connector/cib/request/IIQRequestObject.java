package branobex.connector.cib.request;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The default constructor leaves every field unset for filling through setters. The other
 * constructor parses the request at once.
 */
public class IIQRequestObject extends AbstractRequestObject {

	/**
	 * Empty (Default)Constructor
	 */
	public IIQRequestObject() {
		_resource = null;
		_targetSystem = null;
		_subResource = null;
		_resourceID = null;
		_queryParam = null;
		_isTargetedRequest = false;  //first slot is not Targets
		_options = null;
		_filter = null;
		_blockSize = 0;
		_pageNo = 0;
	}

	/*
	 * Builds the request information from the incoming request and path
	 */
	public IIQRequestObject(HttpServletRequest req,
			HttpServletResponse res,
			@SuppressWarnings("rawtypes") List path)
	{
		// Fields start at Java defaults here and are filled only by buildRequestInfo.
		buildRequestInfo(req, res, path);
	}
}
