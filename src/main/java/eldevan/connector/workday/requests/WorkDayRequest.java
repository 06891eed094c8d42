package eldevan.connector.workday.requests;

import workday.com.Get_Workers_Request;

/**
 * Builds the Get_Workers request of one slice of workers for a 1-based page number.
 */
public interface WorkDayRequest {

    Get_Workers_Request getRequest(int pageNumber);
}
