package branobex.connector;

import com.ibm.eNetwork.ECL.ECLErr;
import com.ibm.eNetwork.ECL.ECLPS;
import com.ibm.eNetwork.ECL.event.ECLPSEvent;
import com.ibm.eNetwork.ECL.event.ECLPSListener;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.tools.GeneralException;

/**
 * This class is an ECLPSListener. Its' main concern is managing the 
 * timing of command execution.
 * 
 */
public class HACommandHandler implements ECLPSListener {

    //////////////////////////////////////////////////////////////////
    //
    // Fields
    //
    //////////////////////////////////////////////////////////////////

    /**
     * Logger.
     */
    private static Log log = LogFactory.getLog(HACommandHandler.class);

    
    /**
     * Not referenced in this class; execute takes its timeouts from the caller or the scraper.
     */
    private static final int DEFAULT_WAIT = 100000;
    private HAScreenScraper _scraper;
    /**
     * True only while a command runs. Screen events arriving at other times are ignored.
     * Completion, a processing error or an interrupt sets it back to false.
     */
    boolean _executingCommand;
    /**
     * Zero means the command echo has not been found yet, so parseScreen still has to locate it.
     */
    int _pageNum;
    /**
     * Command text without the enter key, padded with spaces to a whole number of screen rows. It
     * is matched against the screen to find the echo.
     */
    private String _command = null;
    private String _readyPrompt = null; // String to look for when Ready
    private String _morePrompt = null;  // String to look for when More
    private HAPageListener _listener;
    private String _errorMessage = null;
    /**
     * Last page handed to the listener, used to drop repeated updates. It is reset to null when a
     * command completes.
     */
    private String _lastScreen;

    //////////////////////////////////////////////////////////////////
    //
    //  Constructors
    //
    //////////////////////////////////////////////////////////////////
    
    private HACommandHandler() {
        _pageNum = 0;
        _executingCommand = false;
    }
    
    public HACommandHandler(HAScreenScraper scraper) {
        this();
        _scraper = scraper;
       // Both prompts are read once here, so later changes to the application attributes are not
       // seen.
       _morePrompt = scraper.getMorePrompt();
       _readyPrompt = scraper.getReadyPrompt();
    }


    //////////////////////////////////////////////////////////////////
    //
    //  Public Methods
    //
    //////////////////////////////////////////////////////////////////
    
    /**
     * Execute a command, waiting until the command completes or timeout occurs
     * @param cmd command to execute
     * @param timeout amount of time to wait
     * @throws GeneralException
     */
    public synchronized String execute(String cmd, int timeout) throws GeneralException {
        // With a timeout of -1 this returns whatever pages have arrived so far, possibly none.
        DefaultListener listener = new DefaultListener();
        execute(cmd, listener, timeout);
        return listener.getOutput();
    }
    
    /**
     * Execute a command, notifying the listener when additional pages are recieved.
     * @param cmd command to execute
     * @param listener HAPageListener to notify on additional pages 
     * @param timeout amount of time to wait for the command to complete.
     * @throws GeneralException
     */
    public synchronized void execute(String cmd, HAPageListener listener, int timeout ) throws GeneralException {
        
       
        //prepare for the command..
        _executingCommand = true;
        // State is reset before the keys are sent. This method holds the monitor until wait, so
        // events for this command are handled only after that point.
        _errorMessage = null;
        _pageNum = 0;
        _listener = listener;
        
        // Anything from the last enter key onward is left out of the echo text used for matching.
        int index = cmd.lastIndexOf(HAScreenScraper.ENTER_KEY);
        if (index == -1) {
            if (log.isDebugEnabled()) {
                log.debug("execute cmd did not include enter key. Adding it in automatically.");
            }
            // The enter key is appended so the host receives the command, and index then marks the
            // end of the command text.
            cmd += HAScreenScraper.ENTER_KEY;
            index = cmd.lastIndexOf(HAScreenScraper.ENTER_KEY);
        }
        String cmdStr = cmd.substring(0, index);
        
        // a pain.. it appears that if we are near the end of screen 
        // ECL or LEI is erroring and not finding the first line on screen 
        // when we use GetString... so pad the end of the screen 
        // when we SendKeys command so we don't get pissy
        int numCols = _scraper.getColCount();
        // With 80 columns and a 100-character command: 100 % 80 = 20, padLen = 60, so _command is
        // 160 characters. A 160-character command gives padLen = 80 and is left unpadded.
        int padLen =   numCols - (cmdStr.length() % numCols); 
        if (padLen < numCols) {
            char[] spaces = new char[padLen];
            Arrays.fill(spaces, ' ');
            _command = cmdStr + (new String(spaces)); 
        }
        else {
            _command = cmdStr;
        }

        // One key string is sent: clear, then the command, then the enter key.
        _scraper.send(HAScreenScraper.CLEAR_KEY + cmd);
        
        //wait for command to complete  using listener
        //  a timeout of -1 returns immediately, the listener still gets the pages
        if (timeout != -1 ) {
            try {
                // Any negative value other than -1 uses the scraper's default timeout. Zero makes
                // wait block until notified.
                if (timeout < 0) {
                    timeout =_scraper.getTimeout();
                }
                
                    // wait releases the monitor so PSNotifyEvent can run. It ends on notifyAll or
                    // when the timeout expires.
                    wait(timeout);
               // Still executing means neither completion nor an error arrived in time.
               if (_executingCommand) {
                   throw new GeneralException("Command Timedout'" + cmd + "'");
               }
            }
            catch (InterruptedException e) {
                _executingCommand = false;
                throw new GeneralException("Thread interrupted during command '" 
                        + cmd + "':" + e.getMessage());
            }
            
            // Set by PSNotifyEvent when processing a page threw an exception.
            if (_errorMessage != null) {
                throw new GeneralException(_errorMessage);
            }
        }
       
    }

    /**
     * Look for the passed string from the end of the screen
     * @param presentation ECLPS screen
     * @param textToMatch string to match
     * @return int location of the match
     */
    protected int findFromEnd(ECLPS presentation, String textToMatch) {
        // 2 searches backward
        return presentation.SearchText(textToMatch, 2);
    }
    
    //////////////////////////////////////////////////////////////////
    //
    // ECLPSLister Implementation
    //
    //////////////////////////////////////////////////////////////////
    
    /* (non-Javadoc)
     * @see com.ibm.eNetwork.ECL.event.ECLPSListener#PSNotifyStop(com.ibm.eNetwork.ECL.ECLPS, int)
     */
    public void PSNotifyStop(ECLPS ps, int reason) {
        
        if (log.isInfoEnabled()) { 
            log.info("ECLPSListener:PSNotifyStop '" + reason + "'");
        }
        
    }

    /* (non-Javadoc)
     * @see com.ibm.eNetwork.ECL.event.ECLPSListener#PSNotifyError(com.ibm.eNetwork.ECL.ECLPS, com.ibm.eNetwork.ECL.ECLErr)
     */
    public void PSNotifyError(ECLPS ps, ECLErr err) {
        if (log.isErrorEnabled()) {
            log.error("ECLPSListener:PSNotifyError '" + err + "'");
        }      
    }

    /**
     * This method handles screen scraping. It looks for ECL events and handles
     *  pulling the data off the screen. When more than one screen of data is 
     *  coming back, this method waits until all pages are retrieved and then sends
     *  the 'Complete' notification to the registerd listener
     * @param evt ECLPSEvent
     */
    public synchronized void  PSNotifyEvent(ECLPSEvent evt) {

        // Screens drawn outside execute, such as during logon rules, are not treated as command
        // output.
        if (!_executingCommand) {
            return;
        }
        
        int eventType = evt.GetType();
        if (eventType == 1)  { // event type of screen update        
            ECLPS eventPS = evt.GetPS();
            try {
               
                // A result of 0 is treated as not found.
                int pPos = findFromEnd(eventPS, _readyPrompt);
                int mPos = findFromEnd(eventPS, _morePrompt);
                
                // When neither prompt is on the screen, the update is skipped until a later update
                // shows one of them.
                if (mPos == 0 && pPos == 0) {
                    if (log.isDebugEnabled()) {
                        log.debug("NO MORE OR READY PROMPT-skipping..");
                        log.debug(HAScreenScraper.dumpScreen(eventPS));
                    }
                    return;
                }
                
                int cols = eventPS.GetSizeCols();
                
                String screen = parseScreen(eventPS);
                if (screen != null) {
                    
                    // a prompt only counts when it starts a line
                    
                    boolean hasMore = false;
                    
                    // A match counts only at a row start, meaning its index is a multiple of cols.
                    // This holds because every parsed screen begins on a row boundary.
                    int morePromptIndex = screen.lastIndexOf(_morePrompt);
                    if (morePromptIndex != -1 && morePromptIndex % cols == 0) {
                        // found the more prompt truncate the screen
                        screen = screen.substring(0, morePromptIndex);
                        hasMore = true;
                    }
                    
                    // remove the prompt from the command output
                    boolean hasCompleted = false;
                    // The search runs on text already cut at the more prompt, so only a ready
                    // prompt before it counts.
                    int promptIndex = screen.lastIndexOf(_readyPrompt);
                    if (promptIndex != -1  && promptIndex % cols == 0) {
                        screen = screen.substring(0, promptIndex);
                        hasCompleted = true;
                        
                    }
                    
                    boolean isDuplicate = false;
                    if ( screen.length() > 0) {
                        // Several update events can show the same page. A page identical to the
                        // previous one is not passed on.
                        if (_lastScreen != null && _lastScreen.compareTo(screen) == 0) {
                            isDuplicate = true;
                            if (log.isDebugEnabled()) {
                                log.debug("Page not updated... ignoring.");
                            }
                        }
                        else {
                            _listener.nextPage(screen);
                            _lastScreen = screen;
                        }
                    }
                    
                    if (hasMore && !isDuplicate) {
                        log.debug("Has More.. Pushing enter...");
                        // Asks for the next page. Its content arrives as a later event.
                        pressEnter(eventPS);
                    }
                    
                    if (hasCompleted) {
                        log.debug("READY prompt found command complete!");
                        // The flag is cleared and the listener is told before execute is woken, so
                        // execute sees completion rather than a timeout.
                        _executingCommand = false;
                        _listener.complete();
                        _lastScreen=null;
                        notifyAll(); // notify that we are complete.
                    }
                    if ( !hasCompleted && !hasMore) {
                        log.warn("Neither a MORE or READY prompt!");
                    }
                    
                }
                else if (log.isDebugEnabled()) {
                    log.debug("IGNORING BLANK SCREEN.");
                }
            }
            catch(Exception e) {
                // The message is kept for execute, which throws it after waking.
                _errorMessage = "PSNotifyEvent error:" + e.toString();
                _executingCommand = false;
                notifyAll();
            }
  
        }
    }
    
    /**
     * Parse the output screen, accounting for paging
     * @param eventPS ECLPS 
     * @return String screen
     * @throws GeneralException
     */
    private synchronized String  parseScreen(ECLPS eventPS) throws GeneralException {
        int cols = eventPS.GetSizeCols();
        // One extra slot: for a 24x80 screen, GetSize is 1920 and the buffer is 1921.
        char buffer[] = new char[eventPS.GetSize() + 1 ];
    
        if (log.isDebugEnabled()) {
            log.debug(HAScreenScraper.dumpScreen(eventPS));
        }
        
        String screen = null;
        try {
        if (_pageNum  == 0) {
            //On the first page..  search for the command
            int cmdPos = findFromEnd(eventPS, _command);
            if (cmdPos == 0 ) { //did not find the command just return
                log.debug("Didn't not find the command string..skipping.");
                return null;
            }
             // start at the line following the command,
             // accounting for commands spanning several lines
            int start = ((cmdPos - ((cmdPos -1) % cols) + cols) + 
                        ((((_command.length() -1) ) / cols) * cols));
             
            // Positions are 1-based. For cols = 80, cmdPos = 165 and a 160-character _command: 165
            // - 4 + 80 = 241, plus (159 / 80) * 80 = 80, so start = 321. On a 1920 screen, length
            // = 1921 - 321 = 1600, which reads positions 321 to 1920.
            int length = buffer.length - start;
            int num = eventPS.GetString(buffer, buffer.length, start, length);
            screen = new String(buffer, 0, num);
            _pageNum++;
            if (log.isDebugEnabled()) {
                log.debug("page [" + _pageNum + "] read : " + num + 
                  " start: " + start +  " total: " + length);
            }
        }
        else {
           // Later pages are read whole, from the first screen position.
           int num = eventPS.GetString(buffer, buffer.length);
           if (log.isDebugEnabled()) {
               log.debug("page [" + _pageNum + "] read : " + num );
           }
            ++_pageNum;
            screen =  new String(buffer, 0 , num);
        }
    }
    catch (ECLErr e) {
        throw new GeneralException(e);
    }
        return (screen != null) ? screen : null;
    }
    
    /**
     * Does nothing when ps is null.
     */
    private synchronized void pressEnter(ECLPS ps) throws GeneralException {
        
        if (ps != null) {
            try {
                ps.SendKeys(HAScreenScraper.ENTER_KEY);
            }
            catch (ECLErr e) {
                throw new GeneralException(e);
            }
        }
        
    }
    
    /**
     * Gathers every page, in order, into one string for execute(String, int).
     */
    public class DefaultListener implements HAPageListener {
        
        boolean _complete;
        StringBuffer _output = null;
        
        public DefaultListener() {
            _output = new StringBuffer();
            _complete = false;
        }
        
        @Override
        public void nextPage(String page) {
            _output.append(page);
        }
        
        public String getOutput() {
            return _output.toString();
        }

        /**
         * Only records completion; waking execute is done by the handler's own notifyAll.
         */
        @Override
        public void complete() {
            // nothing to do here- main lock is notified.
            _complete = true;
        }

    } //end DefaultListener
    
} // end HACommandHandler
