/*
 * Drives one host session through ECL for an Application: the constructor looks up the logon and
 * logoff rules named in the application's attributes and creates the HACommandHandler, and logon()
 * then connects and runs the logon rule. Connecting builds an ECLSession from the "haProperties"
 * map plus host and port, registers this object for communication events and registers the command
 * handler for screen-update events. Commands pass to the handler, which sends keys back through
 * send() and reads the prompts and column count from here. logon() must run before any screen
 * method, because the session, presentation and information-area fields stay null until connect()
 * sets them; close() nulls them again.
 */
package branobex.connector;

import com.ibm.eNetwork.ECL.ECLCommNotify;
import com.ibm.eNetwork.ECL.ECLConnection;
import com.ibm.eNetwork.ECL.ECLErr;
import com.ibm.eNetwork.ECL.ECLOIA;
import com.ibm.eNetwork.ECL.ECLPS;
import com.ibm.eNetwork.ECL.ECLSession;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.api.BranoBexContext;
import branobex.api.BranoBexFactory;
import branobex.object.Application;
import branobex.object.Rule;
import branobex.tools.GeneralException;

/**
 * Drives a host session through ECL, running logon and logoff rules
 * and executing commands on the screen.
 * 
 */
public class HAScreenScraper implements ECLCommNotify {

    //////////////////////////////////////////////////////////////////
    //
    // Fields
    //
    //////////////////////////////////////////////////////////////////

    /**
     * Logger.
     */
    private static Log log = LogFactory.getLog(HAScreenScraper.class);

    /**
     * Constants for ENTER and CLEAR
     */
    public static final String ENTER_KEY = "[enter]";
    /**
     * Sent ahead of every command by HACommandHandler.execute, so each command starts on a cleared
     * screen.
     */
    public static final String CLEAR_KEY = "[clear]";
    
    private ECLOIA _informationArea;
    private ECLSession _session;
    private ECLPS _presentation;
    /**
     * Set only by the NotifyEvent callback and cleared by close(); logoff() uses it to decide
     * whether to run the logoff rule at all.
     */
    private boolean _connected;
    /**
     * Filled by NotifyError and quoted in the exception connect() throws when communication does
     * not start.
     */
    private String _errorMessage =  null;
    /**
     * Created in the constructor, set to null by close(), and recreated by connect(), so a closed
     * scraper can log on again.
     */
    private HACommandHandler _commandHandler;
    private Rule _logonRule;
    private Rule _logoffRule;
    private Application _app;
    //////////////////////////////////////////////////////////////////
    //
    //  Constructors
    //
    //////////////////////////////////////////////////////////////////

    /**
     * Default Constructor 
     */
    private HAScreenScraper() {
        _connected = false;
    }
    
    /**
     * Makes no connection; it fails with ConnectorException when the application is null, when
     * either rule attribute is missing, or when a named rule cannot be found.
     */
    public HAScreenScraper(Application app) throws ConnectorException, GeneralException {
        this();
        if (app == null) {
            throw new ConnectorException("Application can not be null!");
        }
        
        _app =app;
        
        String logonRuleName = app.getStringAttributeValue("logonRule");
        if ( logonRuleName == null) {
            throw new ConnectorException("Logon Rule name must be specified.");
        }
        _logonRule = getRule(logonRuleName);
        
        String logoffRuleName = app.getStringAttributeValue("logoffRule"); 
        if ( logoffRuleName == null) {
            throw new ConnectorException("Logoff Rule name must be specified.");
        }
        _logoffRule = getRule(logoffRuleName);
        // Must come after _app is set, because the handler's constructor reads the more and ready
        // prompts through this object's getters.
        _commandHandler = new HACommandHandler(this);
    }
    
    //////////////////////////////////////////////////////////////////
    //
    //  Public Methods
    //
    //////////////////////////////////////////////////////////////////
  
    public String getHost() {
        return _app.getStringAttributeValue("host");
    }
    public String getPort() {
        return _app.getStringAttributeValue("port");
    }
    
    /**
     * Returns null, not an empty set, when the application has no "haProperties" map; entries with
     * a null key or value are dropped, and values are stored as their toString() text.
     */
    public Properties getProperties() {
        
        Properties props = null;
        Map map = (Map) _app.getAttributeValue("haProperties");
        
        if (map != null) {
            props = new Properties();
            Set<Map.Entry> entries = map.entrySet();
            if (entries != null) {
            for (Map.Entry entry : entries) {
                String key = (String) entry.getKey();
                Object value = entry.getValue();
                if (key != null && value != null) {
                    props.put(key, value.toString());
                }
            }
            }
        }
        return props;
    }
  
    public int getIdleTimeout() {
        int idleTimeout =_app.getIntAttributeValue("defaultIdleTimeout");
        // A zero or negative setting falls back to 500000.
        if (idleTimeout <= 0) {
            idleTimeout = 500000;
        }
        return idleTimeout;
    }
    
   /**
    * Default Timeout for timeout opeartions
    * @return timeout in milliseconds
    */
    public int getTimeout() {
        int to =  _app.getIntAttributeValue("defaultTimeout"); 
        // A zero or negative setting falls back to 10000 ms; this value also bounds contentFound
        // polling, waitForInput and commands run without an explicit timeout.
        if (to <= 0) {
            to = 10000;
        }
        return to;
    }
    
    
    public String getMorePrompt() {
        return _app.getStringAttributeValue("morePrompt");
    }
    
    public String getReadyPrompt() {
        return _app.getStringAttributeValue("readyPrompt");
    }
    
    public void logon() throws GeneralException {
       // Connecting first lets the logon rule drive the screen through the "scraper" entry of its
       // argument map.
       connect();   
       Map<String,Object> args = getRuleContext();
       BranoBexContext context = BranoBexFactory.getCurrentContext();
       Object result = context.runRule(_logonRule, args);
       if (result != null && log.isDebugEnabled()) {
           log.debug("Logon rule returned: " + result);
           
       }
    }
    
    public void logoff() {
       
        // Logoff only runs the rule; it never calls close(), so the session stays open afterwards.
        if (!_connected) {
            log.debug("Not connected, but logoff requested.");
            return;
        }
        
        try {
            Map<String,Object> args = getRuleContext();
            BranoBexContext context = BranoBexFactory.getCurrentContext();
            context.runRule(_logoffRule, args);
        }
        catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("Exception during logoff:" + e.getMessage() + 
                   " Ignoring...", e);
            }
        }
    }

    private void connect() throws GeneralException {
        
      Properties props =  getProperties();
      
      if ( props == null ) {
          // An application without "haProperties" still connects, using only the session keys set
          // below.
          props = new Properties();
      }
      if (_commandHandler == null) {
          _commandHandler = new HACommandHandler(this);
      }
     
        try {
            // These keys are put after the application's properties, so they replace any of the
            // same name supplied in "haProperties".
            props.put("SESSION_HOST_PORT", getPort());
            props.put("SESSION_HOST", getHost());
            props.put("SESSION_QUIETMODE", "true");
            _session = new ECLSession(props);
            // Registered before StartCommunication so that NotifyEvent and NotifyError see the
            // connection attempt itself.
            _session.RegisterCommEvent(this, false);
            _session.StartCommunication();

            if (!_session.IsCommStarted())  {
                // Closing here releases the half-built session before the caller sees the failure.
                close();
                throw new GeneralException("Comm was not started...: " + _errorMessage);
            }
        
            _informationArea = _session.GetOIA();
            _presentation = _session.GetPS();
            // 1 registers for screen update events
            _presentation.RegisterPSEvent(_commandHandler, 1);
        }
        catch(ECLErr e) {
            // Same cleanup as above when ECL itself throws during setup.
            close();
            throw new GeneralException(e);
        }
     
    }
    
    public boolean waitForInput() {
        // Blocks for at most getTimeout() milliseconds and reports whether the host became ready
        // for input.
        return _informationArea.WaitForInput(getTimeout());
    }
    
    public int getRowCount() { 
        return _presentation.GetSizeRows();
    }
    
    public int getColCount () {
        return _presentation.GetSizeCols();
    }
    
    public void waitForContent(String content) throws GeneralException {
        
        // Polls instead of listening for events; see contentFound for the timing.
        boolean found = contentFound(content);
        if (!found) {
            // The current screen text is put into the message to show what arrived instead.
            throw new GeneralException("Error waiting for " +
                    "[" + content + "]: Received: [" +
                    getScreen() +
                    "]" );
        }
    }
    
    public void waitForMorePrompt() throws GeneralException {
        waitForContent(getMorePrompt());
    }
    
    public void waitForReadyPrompt() throws GeneralException {
        waitForContent(getReadyPrompt());
    }
    
    /**
     * Each pass waits for input, searches forward, then sleeps 500 ms, until a positive position
     * is found or getTimeout() has passed; with 10000 ms and an immediate waitForInput this is
     * about 20 passes. The check happens only between passes, so a slow waitForInput can stretch
     * the total past the timeout.
     */
    public boolean contentFound(String content) throws GeneralException {
        boolean found = false;
        try {
            long startTime = System.currentTimeMillis();
            long duration = System.currentTimeMillis() - startTime;
            long   timeout = getTimeout();
            
            while (duration < timeout) {
                waitForInput();
                
                int loc = searchScreen(content);
                // SearchText reports a miss as 0, so only a positive position counts as a match.
                if (loc > 0) {
                    found = true;
                    break;
                }
                
                Thread.sleep(500);
                duration = System.currentTimeMillis() - startTime;    
            }
        }
        catch(InterruptedException e) {
            throw new GeneralException("Thread interrupted waiting for [" +
                content + "] : " + e.getMessage());
        }
        
        return found;
    }
    /**
     * Search the current screen for passed string
     * @param toMatch string to match
     * @param forward true to search forward, false to search backward
     * @return int location found on screen
     */
    public int searchScreen(String toMatch, boolean forward) {
       
        if (log.isDebugEnabled()) {
            log.debug("Looking for [" + toMatch + "]\n");
            log.debug(dumpScreen(_presentation));
        }
        
        // 1 searches forward, 2 backward
        int direction = 1;
        if (!forward) {
            direction = 2;
        }
      return _presentation.SearchText(toMatch, direction);
    }
    
    /**
     * Search the current screen, searching forward
     * @param toMatch string to match
     * @return int location found on screen
     */
    public int searchScreen(String toMatch) {
        // The no-direction form always searches forward, from the top of the screen.
        return searchScreen(toMatch, true);
    }
    
    
    public int getCursor() throws GeneralException {
        return _presentation.GetCursorPos();
    }
    
    public void setCursor(int pos) throws GeneralException {
        try {
            _presentation.SetCursorPos(pos);
        }
        catch (ECLErr e) {
            throw new GeneralException(e);
        }
    }
    
    /**
     * Return the Screen as a String
     * @return String screen
     */
    public String getScreen() throws GeneralException {
        
        String screen = null;
        try {
            // The buffer has one slot more than the screen size; the count GetString returns
            // bounds the string, so any unused slots are left out.
            char[] buffer = new char[_presentation.GetSize() +1];
            int len = _presentation.GetString(buffer, buffer.length);
            screen = new String(buffer, 0, len);
        }
        catch(ECLErr e) {
            throw new GeneralException(e);
        }
        return screen;
    }
    
    
    /**
    * Wrapper to send to the scraper
    * @param s string to send
    */
   public void send(String s) throws GeneralException {
       
       try {
           // The whole string, including bracketed key names such as ENTER_KEY, goes to the host
           // in one SendKeys call.
           _presentation.SendKeys(s);
       }
       catch (ECLErr e) {
           throw new GeneralException(e);
       }    
   }
   
   public void sendEnter() throws GeneralException {
       send(ENTER_KEY);
   }
   
   public void sendClear() throws GeneralException {
       send(CLEAR_KEY);
   }

   
   public void sendAndWait(String s,String errMsg) throws GeneralException {
       send(s);
       boolean input = waitForInput();
       // A false from waitForInput means the host was not ready within getTimeout(); the caller's
       // message is prefixed to the error.
       if (!input) {
           throw new GeneralException(errMsg + " timeout occurred waiting....");
       }
   }
   
   public void waitForContentAndInput(String s) throws GeneralException {
       waitForContent(s);
       // The result of waitForInput is ignored here; only a missing string raises an error.
       waitForInput();
   }
   
   
   public String executeCommand(String cmd) throws GeneralException {
       return executeCommand(cmd, getTimeout());
   }

   public String executeCommand(String cmd, int timeout) throws GeneralException {
       // The handler collects every page into one string; a timeout of -1 returns at once, and any
       // other negative value uses getTimeout().
       return _commandHandler.execute(cmd, timeout);  
   }
   
   public void executeCommand(String cmd, HAPageListener listener) throws GeneralException {
       executeCommand( cmd, listener, getTimeout());  
   }
   
   public void executeCommand(String cmd, HAPageListener listener, int timeout) 
   throws GeneralException {
       
       // Pages go to the caller's listener as they arrive instead of being joined into a single
       // string.
       _commandHandler.execute(cmd, listener, timeout);  
   }
   
   //////////////////////////////////////////////////////////////////
   //  ECLCommNotify Implementation
   //////////////////////////////////////////////////////////////////
    
    

    /* (non-Javadoc)
     * @see com.ibm.eNetwork.ECL.ECLCommNotify#NotifyEvent(com.ibm.eNetwork.ECL.ECLConnection, boolean)
     */
    public void NotifyEvent(ECLConnection connection, boolean connected) {

        // Called by ECL on each connect or disconnect; logoff() reads this flag.
        this._connected = connected;
    }

    /* (non-Javadoc)
     * @see com.ibm.eNetwork.ECL.ECLCommNotify#NotifyStop(com.ibm.eNetwork.ECL.ECLConnection, int)
     */
    public void NotifyStop(ECLConnection connection, int reason) {
        
        if (log.isDebugEnabled()) {
            log.debug("ECLCommNotify:NotifyStop '" + reason + "'");
        }

    }

    /* (non-Javadoc)
     * @see com.ibm.eNetwork.ECL.ECLCommNotify#NotifyError(com.ibm.eNetwork.ECL.ECLConnection, com.ibm.eNetwork.ECL.ECLErr)
     */
    public void NotifyError(ECLConnection connection, ECLErr e) {
        if (e != null) {
            // Kept so that connect() can report why communication failed to start.
            _errorMessage = e.GetMsgText();
            if (log.isErrorEnabled()) {
                log.error("ECLCommNotify:NotifyError '" + _errorMessage + "'");
            }
        }
    }
   
    //////////////////////////////////////////////////////////////////
    //
    //  Private Methods
    //
    //////////////////////////////////////////////////////////////////
    
    private Rule getRule(String ruleName) throws ConnectorException {
        
        if (ruleName == null) {
            throw new ConnectorException("Rulename cannot be null.");
        }
        Rule rule;
        try {
            BranoBexContext context  = BranoBexFactory.getCurrentContext();
            // Rules are resolved by name in the current BranoBex context.
            rule = (Rule) context.getObject(Rule.class, ruleName);
            if (rule == null) {
                throw new ConnectorException("Could Not find rule named '" + 
                        ruleName  + "'");
            }
        }
        catch(GeneralException e) {
            // Lookup failures are rethrown as ConnectorException so the constructor only declares
            // that kind for rule problems.
            throw new ConnectorException(e);
        }
        return rule;
    }
    
    private Map<String,Object> getRuleContext() {
        Map<String,Object> args = new HashMap<String,Object>();
        // Rules receive this scraper under "scraper" and the application under "application".
        args.put("scraper", this);
        args.put("application", _app);
        return args;
    }
   
    protected synchronized static String dumpScreen(ECLPS presentation) {
        
        StringBuffer sb = new  StringBuffer();
        try {
            int cols = presentation.GetSizeCols();
            // Screen positions start at 1, so reading starts from position 1, the top-left corner.
            int total  = 1;
            int presentationSize  = presentation.GetSize();
            
            while (total < presentationSize) {
                // Each read asks for one column more than a row holds, and total moves on by the
                // count actually read.
                char[] buffer = new char[cols + 1];
                int len = presentation.GetString(buffer, buffer.length, total, buffer.length);
                
                if ( len > 0) {
                    sb.append(buffer);
                    sb.append("\n");
                    total+=len;
                }
            }
        }
        catch (Exception e) {
            // we are dead.. ignore it.
        }
        // Errors while reading are swallowed, so the text gathered so far is returned, possibly
        // empty.
        return sb.toString();
        
    }

    
    public void close() {
        
        // unregister the event first.
        if (_presentation != null) {
            // Unregistering before the session stops means the command handler gets no further
            // screen events.
            _presentation.UnregisterPSEvent(_commandHandler);
            _presentation = null;
        }
        
        if (_session != null) {
            _session.StopCommunication();
            _session = null;
        }
        _connected = false;
        _informationArea = null;
        // Dropping the handler means the next connect() builds a new one, with fresh state and
        // prompts read again from the application.
        _commandHandler = null;
    }
    

}
