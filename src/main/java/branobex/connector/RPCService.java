package branobex.connector;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.tools.GeneralException;
import branobex.tools.Util;
import branobex.tools.xml.XMLObjectFactory;
import eldevan.ConnectorServices;

/**
 * Client of the Windows helper service (IQService): sends an RpcRequest over TCP and reads back the RpcResponse.
 *
 * Wire format, both ways: a 4-byte big-endian length, then that many bytes of UTF-8 XML of the host's
 * serializer. A request is a Map with "request" (the RpcRequest) and "encryptedAttributes" (the names or
 * wildcard patterns of the arguments whose values were encoded with {@link #encode(String)}); the answer
 * is an RpcResponse.
 */
public class RPCService {

    private static Log _log = LogFactory.getLog(RPCService.class);

    /** Connect and read timeout in milliseconds. */
    private static final int TIMEOUT = 60000;

    private String _host;
    private int _port;
    private boolean _keepConnection;
    private boolean _checkForErrors = true;
    private List<String> _encryptedAttributes = new ArrayList<String>();
    private ConnectorServices _connectorServices;
    private Socket _socket;

    public RPCService(String host, int port) {
        this(host, port, false);
    }

    /**
     * @param keepConnection true keeps one connection open for all calls until close(); false opens one per call.
     */
    public RPCService(String host, int port, boolean keepConnection) {
        _host = host;
        _port = port;
        _keepConnection = keepConnection;
    }

    public void setConnectorServices(ConnectorServices services) {
        _connectorServices = services;
    }

    public ConnectorServices getConnectorServices() {
        return _connectorServices;
    }

    /** Names an argument (or a pattern with '*') whose values are sent encoded. */
    public void addEncryptedAttribute(String name) {
        if (name != null && !_encryptedAttributes.contains(name))
            _encryptedAttributes.add(name);
    }

    /** When true (the default) execute throws if the response carries errors. */
    public void checkForErrors(boolean check) {
        _checkForErrors = check;
    }

    /** The transport encoding of a secret: Base64 of its UTF-8 bytes. */
    public static String encode(String value) {
        if (value == null) return null;
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends the request and returns the response.
     * @throws GeneralException if the service can't be reached or, when checking for errors, it reports any.
     */
    public synchronized RpcResponse execute(RpcRequest request) throws GeneralException {
        Map<String, Object> message = new LinkedHashMap<String, Object>();
        message.put("request", request);
        message.put("encryptedAttributes", _encryptedAttributes);
        String xml = XMLObjectFactory.getInstance().toXml(message);
        Object answer;
        try {
            Socket socket = connect();
            try {
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
                out.writeInt(bytes.length);
                out.write(bytes);
                out.flush();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] reply = new byte[in.readInt()];
                in.readFully(reply);
                answer = XMLObjectFactory.getInstance().parseXml(null, new String(reply, StandardCharsets.UTF_8), false);
            } finally {
                if (!_keepConnection) close();
            }
        } catch (IOException e) {
            close();
            throw new GeneralException("Unable to reach the IQService at " + _host + ":" + _port + " for "
                    + request.getServiceName() + "/" + request.getMethod() + ": " + e, e);
        }
        if (!(answer instanceof RpcResponse))
            throw new GeneralException("Invalid answer from the IQService at " + _host + ":" + _port + ".");
        RpcResponse response = (RpcResponse) answer;
        if (_checkForErrors && response.hasErrors())
            throw new GeneralException("Errors returned from IQService. " + Util.listToCsv(response.getErrors()));
        return response;
    }

    private Socket connect() throws IOException {
        if (_socket == null || _socket.isClosed()) {
            if (Util.isEmpty(_host))
                throw new IOException("IQServiceHost is not set");
            if (_log.isDebugEnabled()) _log.debug("Connecting to the IQService at " + _host + ":" + _port);
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(_host, _port), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            _socket = socket;
        }
        return _socket;
    }

    /** Closes the connection, if one is open. */
    public synchronized void close() {
        if (_socket != null) {
            try {
                _socket.close();
            } catch (IOException e) {
                if (_log.isDebugEnabled()) _log.debug("Closing the IQService connection: " + e);
            }
            _socket = null;
        }
    }
}
