package branobex.connector;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.tools.FTPFileTransport;
import branobex.tools.FileTransport;
import branobex.tools.GeneralException;
import branobex.tools.SCPFileTransport;
import branobex.tools.Util;

/**
 * The Abstract File based connector is used as the super for connectors that use files as
 * their collector for data.
 *
 */
public abstract class AbstractFileBasedConnector extends AbstractConnector {

    private static Log log = LogFactory.getLog(AbstractFileBasedConnector.class);

    ////////////////////////////////////////////////////////////////////////
    //
    // Constants
    //
    ////////////////////////////////////////////////////////////////////////

    /** The transport of the file. **/
    public static final String CONFIG_TRANSPORT = "filetransport";

    /** Regular expression used to iterate over many files */
    public static final String CONFIG_REGULAR_EXPRESSION ="regularExpression";
    
    /** The user that will be used in the transport. **/
    public static final String CONFIG_TRANSPORT_USER = "transportUser";

    /** The password for the user that will be used in the transport. **/
    public static final String CONFIG_TRANSPORT_USER_PW = "transportUserPassword";

    /** The SCP private key. **/
    public static final String CONFIG_SCP_PRIVATE_KEY = "scpPrivateKey";

    /** The complete path to the file. **/
    public static final String CONFIG_FILE = "file";

    /** The port to use to connect to on the transport server. **/
    public static final String CONFIG_PORT = "port";

    /** The directory to place the file in if copied locally. **/
    @Deprecated
    public static final String CONFIG_DEST_DIR = "fileTransferDestinationDirectory";


    /** Possible transport types. **/
    public static final String TRANSPORT_TYPE_LOCAL = "local";
    public static final String TRANSPORT_TYPE_FTP = "ftp";
    public static final String TRANSPORT_TYPE_SCP = "scp";


    ////////////////////////////////////////////////////////////////////////
    //
    // Members
    //
    ////////////////////////////////////////////////////////////////////////

    private List<FileTransport> _transports = new ArrayList<FileTransport>();
    /**
     * Filled by buildFileStats with name, path, length and last-modified time; null until a file
     * is found.
     */
    Map<String,Object> _fileStats;

    ////////////////////////////////////////////////////////////////////////
    //
    // Constructors
    //
    ////////////////////////////////////////////////////////////////////////

    /**
     * Constructor that takes the application.
     *
     * @param  application  The application we are connecting to.
     */
    public AbstractFileBasedConnector(Application application) {
        super(application);
    }

    ////////////////////////////////////////////////////////////////////////
    //
    // Helper methods
    //
    ////////////////////////////////////////////////////////////////////////

    /**
     * Return an InputStream to the file in the incoming file. If the
     * file is on a remote server, it is read through the configured
     * transport.
     *
     *  @param  filename    The filename to return.
     *
     *  @return An InputStream to the file.
     */
    protected InputStream getFileStream(String filename)
        throws GeneralException {
        return getFileStream(filename, null);
    }

    private void buildFileStats(File file) {
        // Missing files leave earlier stats untouched; a later file overwrites the same four keys.
        if (null!=file&&file.exists()) {
            if (_fileStats==null) {
                _fileStats = new HashMap<String,Object>();
            }
            _fileStats.put("fileName", file.getName());
            _fileStats.put("absolutePath", file.getAbsolutePath());
            _fileStats.put("length", file.length());
            _fileStats.put("lastModified", file.lastModified());
        }
    }

    /**
     * Return an InputStream to the file in the incoming file. If the
     * file is on a remote server and a destination is given, then copy
     * it to the local file system and return the stream from the local
     * copy.
     *
     *  @param  filename    The filename to return.
     *  @param  destination Destination of the file being transferred (local)
     *
     *  @return An InputStream to the file.
     */
    protected InputStream getFileStream(String filename, String destination)
        throws GeneralException {

        InputStream stream = null;

        // Checked before the try so it is not wrapped a second time below.
        if (null == filename) {
            throw new GeneralException("Filename cannot be null.");
        }

        try {
            // Get the transport.
            String transport = getStringAttribute( CONFIG_TRANSPORT );

            // If no transport, or we are using a local transport, then
            // just get the local file.
            if ( (null != transport) && (0 != TRANSPORT_TYPE_LOCAL.compareTo(transport)) ) {
                // Host and user are required for any remote transport; port may be null.
                String host = getRequiredStringAttribute("host");
                String user = getRequiredStringAttribute(CONFIG_TRANSPORT_USER);
                String port = getStringAttribute(CONFIG_PORT);

                // Put all tha attributes we will need in a map to pass in.
                Map<String,Object>connectMap = new HashMap<String, Object>(getAttributes());

                connectMap.put("host", host);
                connectMap.put("user", user);
                connectMap.put(CONFIG_PORT, port);

                if (0 == TRANSPORT_TYPE_FTP.compareTo(transport)) {
                    // FTP requires a password, while SCP accepts a key, a password or neither.
                    String pw = getRequiredEncryptedAttribute(CONFIG_TRANSPORT_USER_PW);

                    connectMap.put("password", pw);
                    String mode = getStringAttribute("connectionMode");
                    if ( mode != null ) {
                    	connectMap.put("connectionMode", mode);
                    }

                    stream = ftpContents(connectMap, filename, destination);
                }
                else if (0 == TRANSPORT_TYPE_SCP.compareTo(transport)) {
                    String privateKey = getStringAttribute(CONFIG_SCP_PRIVATE_KEY);

                    if (null != privateKey) {
                        if(log.isDebugEnabled()){
                        	log.debug("Setting private key.");
                        }
                        // Add SCP keys if found.
                        connectMap.put("privateKey", privateKey);
                    }

                    String pw = getEncryptedAttribute(CONFIG_TRANSPORT_USER_PW);
                    if (null != pw) {
                        connectMap.put("password", pw);
                    }

                    stream = scpContents(connectMap, filename, destination);
                }
                else {
                    throw new GeneralException("Unknown transport: " + transport);
                }
            }
            else {
                File file = new File(filename);
                
                /* 
                 * if there is just a file name in the config, 
                 * usually meaning relative to app directory, look for it
                 * but in current dir first.
                 */
                if (!file.exists() &&
                    !file.isAbsolute()) {
                    String appHome = getAppHome();
                    if (null != appHome) {
                        file =
                            new File(appHome + 
                                     File.separator +
                                     filename);
                        if (!file.exists()) {
                            /* try to make it relative to current directory */
                            file = new File(filename);
                        }
                    }
                }
                
                // A local file that is not found gives a null stream, not an exception.
                if (file.exists()) {
                    buildFileStats(file);
                    stream = new BufferedInputStream(new FileInputStream(file));
                }

            }

            // When a destination is given, the stats describe the destination file, replacing any
            // taken above.
            if (null!=destination) {
                File file = new File(destination);
                buildFileStats(file);
            }

        }
        catch (Exception e) {
            // Every failure, including the GeneralExceptions thrown above, comes out wrapped in a
            // new GeneralException.
            throw new GeneralException(e);
        }

        return stream;
    }

        
    /**
     * This method reads the file from the ftp server, and returns the stream.
     * @param connectMap - Map of values needed to connect and send.
     * @param filename - absolute path to the file to copy
     * @return An input stream to the file.
     */
    private InputStream ftpContents(Map<String,Object> connectMap, String filename, String destination )
        throws GeneralException, IOException {

        FileTransport transport = new FTPFileTransport();
        InputStream stream = this.getInputStream(transport, connectMap, filename, destination);
        
        return stream;
    }

    /**
     * This method reads the file from the remote server, and
     * returns the stream.
     *
     * @param connectMap - Map of values needed to connect and send.
     * @param filename - absolute path to the file to copy
     *
     * @return An input stream to the file.
     */
    private InputStream scpContents(Map<String,Object> connectMap, String filename, String destination)
        throws GeneralException, IOException {

        FileTransport transport = new SCPFileTransport();

        return this.getInputStream(transport, connectMap, filename, destination);
    }

    private void initTransfer(FileTransport transport, Map<String,Object> connectMap) throws GeneralException {
        // A null map is replaced so the flag below can still be added.
        if (connectMap==null) {
            connectMap = new HashMap<String,Object>();
        }

        // If set, disable completeDownload()
        boolean disableFtpComplete = getBooleanAttribute("ftpDisableComplete");
        if (disableFtpComplete) {
            // Only added when true; an absent key leaves completeDownload enabled.
            connectMap.put("ftpDisableComplete", new Boolean(disableFtpComplete));
        }

        // Connect and send.
        boolean success = transport.connect(connectMap);
        // A transport is tracked for cleanup only after a successful connect.
        if (!success) {
            throw new GeneralException("Unable to connect to file transfer server.");
        }

        _transports.add(transport);
    }

    private InputStream getInputStream(FileTransport transport, Map<String,Object> connectMap, String filename, String destination)
        throws GeneralException, IOException {

        InputStream stream = null;

        initTransfer(transport, connectMap);

        // If destination is specified, we will do a download rather than stream
        if (null!=destination) {
            File file = transport.downloadFile(filename, destination);
            if (null != file) {
                stream = new BufferedInputStream(new FileInputStream(file));
            }
            else {
                throw new GeneralException("Unable to download file [" + filename + "]");
            }
            closeTransport(transport);
            transport = null;
        }
        else {
            stream = transport.download(filename);
        }
        return stream;
    }


    private void closeTransport(FileTransport transport) {
        if ( null!= transport ) {
            // completeDownload runs before disconnect.
            transport.completeDownload();
            transport.disconnect();                
        }
    }

    /**
     * Reads and discards up to toSkip lines; zero or less reads none. Reading past the end yields
     * null lines without error.
     */
    public static void skipLines(BufferedReader reader, int toSkip) throws ConnectorException {
        try {
            //Read past the column labels and anything else
            int skipped = 0;
            while (skipped++ < toSkip) {
                String line = reader.readLine();
                if (log.isDebugEnabled()) {
                    log.debug("Skipping [" + line + "]");
                }
            }
        } 
        catch (IOException e){
            throw new ConnectorException(e);
        }
    }

    /**
     * Get the application home directory.
     */
    private String getAppHome() {
        // Failures are logged and give null, so the caller skips the app-home lookup.
        String home = null;

        try {
            home = Util.getApplicationHome();
        }
        catch (Exception e) {
            log.error("Unable to find application home.");
            // Ignore.
        }

        return home;
    }
    
    /**
     * Closes every tracked transport and empties the list. Errors are logged, not rethrown.
     */
    protected void closeResources() {
        try {
            if( _transports != null && _transports.size() > 0 ) {
                Iterator<FileTransport> it = _transports.iterator();
                while( it.hasNext() ) {
                    FileTransport ft = it.next();
                    closeTransport(ft);
                }
                _transports.clear();
            }            
        } catch ( Exception e ) {
            if( log.isErrorEnabled()  )
                log.error("error closing file resources:" + e.getMessage(), e); 
        }    
    }

}
