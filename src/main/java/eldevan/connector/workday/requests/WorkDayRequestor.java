package eldevan.connector.workday.requests;

import java.util.Map;

/**
 * Fetches the next page of workers of one slice, keyed by worker id; null once the last page was read.
 */
public interface WorkDayRequestor {

    Map<String, Map<String, Object>> getAllWorkers();
}
