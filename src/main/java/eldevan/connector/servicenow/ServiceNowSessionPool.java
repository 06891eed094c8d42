/*
 * Keeps a fixed number of numbered session slots per application name and lends them out one at a
 * time. getInstance creates or returns the pool for a name in a shared static map. getSession pops
 * a free slot key and returns it with the slot's stored session ID, and releaseSession stores the
 * updated ID and pushes the key back. All slot state is guarded by LOCK, which is also the monitor
 * that borrowers wait on and releases notify. Clearing the active flag drains the pool: borrowers
 * block until every key is back, and then the pool is rebuilt with empty IDs and reactivated.
 */
package eldevan.connector.servicenow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import eldevan.ConnectorException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceNowSessionPool {

    private static Log log = LogFactory.getLog(ServiceNowSessionPool.class);

    /**
     * Keyed by application name; getInstance reads and writes it under the class lock, and
     * releaseSession puts the pool back under that same lock.
     */
    public static Map<String, ServiceNowSessionPool> sessionPoolList = new HashMap<String, ServiceNowSessionPool>();

    public final Object LOCK = new Object();
    /**
     * Maps slot keys 1..capacity to the last session ID stored for each, null until a release
     * stores one.
     */
    private HashMap<Integer, String> sessionPool;
    /**
     * Free keys; a key popped by getSession is absent from here until releaseSession pushes it
     * back.
     */
    private Stack<Integer> freeSessionKeys;
    private String applicationName;
    private Integer capacity;
    private Integer sessionRetryCounter;
    private Boolean active;

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String appName) {
        this.applicationName = appName;
    }

    public int getFreeSessionKeysSize() {
        return freeSessionKeys.size();
    }

    public Boolean isActive() {
        return this.active;
    }

    public void setActive(Boolean actv) {
        active = actv;
    }

    public int getSessionRetryCounter() {
        return sessionRetryCounter;
    }

    public void setSessionRetryCounter(Integer sessionCounter) {
        this.sessionRetryCounter = sessionCounter;

        if (log.isDebugEnabled()) {
            log.debug("Session retry counter has been changed to " + sessionCounter);
        }
    }

    public int getCapacity() {
        return capacity;
    }

    private ServiceNowSessionPool() {
    }

    private ServiceNowSessionPool(Integer size, Integer retryCounter) {
        sessionPool = new HashMap<Integer, String>();
        freeSessionKeys = new Stack<Integer>();
        this.capacity = size;
        this.sessionRetryCounter = retryCounter;
        initializeSessionPool(size);
        active = true;
    }

    /**
     * The first call for a name fixes the size and retry counter; later calls with other values
     * return the existing pool unchanged.
     */
    public static synchronized ServiceNowSessionPool getInstance(String appName, Integer size, Integer retryCounter) {

        if (sessionPoolList.containsKey(appName)) {
            return sessionPoolList.get(appName);
        }

        sessionPoolList.put(appName, new ServiceNowSessionPool(size, retryCounter));
        sessionPoolList.get(appName).setApplicationName(appName);

        if (log.isDebugEnabled()) {
            log.debug("Session pool has been created for " + appName + " with size " + size + " and retry counter " + retryCounter);
        }

        return sessionPoolList.get(appName);
    }

    /**
     * Fills keys only when the map is empty, so a second call does nothing. Keys are pushed
     * 1..size, so the stack hands out the highest first: with size 3, the first three borrowers
     * get 3, 2, 1.
     */
    public void initializeSessionPool(Integer size) {

        if (sessionPool.isEmpty()) {
            for (int i = 1; i <= size; i++) {
                sessionPool.put(i, null);
                freeSessionKeys.push(i);
            }
        }
    }

    /**
     * Discards all stored session IDs and marks every key 1..capacity free; releaseSession calls
     * this only after every key has come back.
     */
    public void reinitializeSessionPool() {

        synchronized (LOCK) {
            freeSessionKeys = null;
            sessionPool = null;
            sessionPool = new HashMap<Integer, String>();
            freeSessionKeys = new Stack<Integer>();

            for (int i = 1; i <= this.getCapacity(); i++) {
                sessionPool.put(i, null);
                freeSessionKeys.push(i);
            }

            if (log.isDebugEnabled()) {
                log.debug("Session pool has been reinitialized for application " + getApplicationName());
            }
        }
    }

    /**
     * Only grows the pool: for oldSize 2 and newSize 4, keys 3 and 4 are added as free, and a
     * newSize not larger than oldSize changes nothing. oldSize must equal the current capacity for
     * the new keys to follow on.
     */
    public void resizeSessionPool(Integer oldSize, Integer newSize) {
        synchronized (LOCK) {
            if (oldSize < newSize) {
                for (Integer i = oldSize + 1; i <= newSize; i++) {
                    sessionPool.put(i, null);
                    freeSessionKeys.push(i);
                }

                this.capacity = newSize;

                if (log.isDebugEnabled()) {
                    log.debug("Session pool has been resized for " + getApplicationName() + " from " + oldSize + " to " + newSize);
                }
            }
        }
    }

    /**
     * Returns [key as a string, stored session ID], or null when no key is free. While the pool is
     * inactive, the caller waits on LOCK in ten-minute slices until a release reactivates it, then
     * takes a key the same way.
     */
    public ArrayList<String> getSession() {
        ArrayList<String> session = new ArrayList<String>();
        Integer key = null;

        synchronized (LOCK) {
            if (this.isActive()) {
                if (freeSessionKeys.isEmpty()) {
                    return null;
                }

                key = freeSessionKeys.pop();
                session.add(key.toString());
                session.add(sessionPool.get(key));
            } else {
                while (!this.isActive()) {
                    if (log.isDebugEnabled()) {
                        log.debug("Thread ID :: " + Thread.currentThread().getId() + " is waiting for session.");
                    }

                    try {
                        LOCK.wait(10 * 60 * 1000);
                    } catch (InterruptedException e) {
                        throw new ConnectorException(e.getMessage(), null, e);
                    }

                }

                if (freeSessionKeys.isEmpty()) {
                    return null;
                }

                key = freeSessionKeys.pop();
                session.add(key.toString());
                session.add(sessionPool.get(key));
            }
        }

        return session;
    }

    public void releaseSession(ArrayList<String> session) {
        synchronized (LOCK) {
            // Only the part of the session ID before the first ';' is kept, so "abc123; Path=/" is
            // stored as "abc123"; a null ID stays null.
            sessionPool.put(Integer.parseInt(session.get(0)), (session.get(1) != null) ? (session.get(1).split(";"))[0] : session.get(1));
            freeSessionKeys.push(Integer.parseInt(session.get(0)));
            synchronized (ServiceNowSessionPool.class) {
                sessionPoolList.put(getApplicationName(), this);
            }

            if (log.isDebugEnabled()) {
                log.debug("Thread ID :: " + Thread.currentThread().getId() + " updating session pool with session key :: " + session.get(0));
            }

            // While active, one waiter is woken for the freed key. While inactive, nothing is
            // woken until the last key returns; then all waiters are released at once, since they
            // wait for reactivation rather than for a key.
            if (this.isActive()) {
                LOCK.notify();
            } else if (this.getCapacity() == freeSessionKeys.size()) {
                this.reinitializeSessionPool();
                this.setActive(true);

                if (log.isDebugEnabled()) {
                    log.debug("Session pool has been activated for application " + getApplicationName());
                }

                LOCK.notifyAll();
            }
        }
    }

}
