/*
 * Wraps a membership iterator as a Callable, so its initialisation and preloading can run as a
 * submitted task.
 */
package branobex.connector.activedirectory;

import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GroupMembershipAggregator implements Callable<MembershipIterator> {
	private Log _log = null;
	private MembershipIterator _membershipIterator;

	public GroupMembershipAggregator(MembershipIterator membershipIterator) {
		this._membershipIterator = membershipIterator;
		_log = LogFactory.getLog(_membershipIterator.getClass());
	}
	
	
	@Override
	public MembershipIterator call() throws Exception {
		_membershipIterator.init();
		_membershipIterator.preloadMembership(false);
		return _membershipIterator;
	}
}
