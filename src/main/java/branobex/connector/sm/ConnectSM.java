/*
 * Opens a TCP or TLS connection to the agent in the constructor and exchanges length-prefixed
 * frames over it. Send counts the length again over the bytes actually written; Receive reads the
 * 10-character prefix, then the body, decrypts it, and turns an "ER" reply into an IOException.
 * Instances with the same application name can share a fair semaphore that caps open transactions:
 * connect takes a permit, and closeSockets or a failed connect gives it back. Send reconnects when
 * the socket is gone, taking a permit again.
 */
package branobex.connector.sm;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.tools.GeneralException;
import branobex.tools.Util;

/**
 * One TCP connection to the agent. A frame on the wire is the text the callers build: "a ", the
 * body length as 8 hex digits, then the body (general header and record). Text goes out in the
 * configured character set, or in the EBCDIC set for the MSCS types that need it. With encryption
 * on, the record after the 31-character general header is encrypted with the key that the key
 * file gives for the transaction's SIID.
 */
public class ConnectSM {
	private static Log log = LogFactory.getLog(ConnectSM.class);

	static final int GEN_HEADER_LEN = 31;
	/**
	 * Shared by every instance in the JVM; the first instance to ask for an application name sets
	 * that name's maximum, and later maximums for the same name are ignored.
	 */
	private static final Map<String, Semaphore> activeTrans = new HashMap<String, Semaphore>();

	public boolean disableOnePhaseAggregation;
	public boolean shouldWaitForClose;

	private String strHost;
	private int nPort;
	private String strMSCSName, strMSCSType, strMSCSAdmin;
	private String strEncrypt;
	private String charset;
	private Charset wireCharset;
	private int timeoutMillis;
	private boolean isSSLEnabled;
	private int connectRetry = 1;
	private long TLSCommWait;
	private Semaphore transLimit;
	private boolean holdsTrans;
	private SMEncrypt smEncrypt;
	private ENC_KEYS_rec_typ keyList;
	private Socket socket;
	private InputStream in;
	private OutputStream out;

	public ConnectSM(String appName, String strHost, int nPort, String strMSCSName, String strMSCSType,
			String strMSCSAdmin, String strEncrypt, String desKeyFileName, String charset, int sm_timeout,
			boolean limitNoOftrans, String ebcdicCharset, boolean isSSLEnabled, boolean disableOnePhaseAggregation,
			String smSocketConnectRetry, String strMaxActiveTrans, long TLSCommWait) throws GeneralException {
		this.strHost = strHost;
		this.nPort = nPort;
		this.strMSCSName = strMSCSName == null ? "" : strMSCSName;
		this.strMSCSType = strMSCSType == null ? "" : strMSCSType;
		this.strMSCSAdmin = strMSCSAdmin == null ? "" : strMSCSAdmin;
		// Only the first character is kept; null or empty means "-", no encryption, "T" selects
		// triple DES in crypt, and any other value single DES.
		this.strEncrypt = Util.isNullOrEmpty(strEncrypt) ? "-" : strEncrypt.trim().substring(0, 1);
		this.charset = charset;
		// sm_timeout is in minutes: 5 gives a read timeout of 300000 ms.
		this.timeoutMillis = sm_timeout * 60 * 1000;
		this.isSSLEnabled = isSSLEnabled;
		this.disableOnePhaseAggregation = disableOnePhaseAggregation;
		this.TLSCommWait = TLSCommWait;
		if (Util.isNotNullOrEmpty(smSocketConnectRetry)) {
			// Values below 1 still give one connection attempt.
			connectRetry = Math.max(1, Util.atoi(smSocketConnectRetry.trim()));
		}
		try {
			// The configured charset applies unless it differs from UTF-8, an EBCDIC set is given
			// and the upper-cased MSCS type is in the comma-separated SMConstants list; with no
			// charset, ISO-8859-1 is used.
			if ("UTF-8".equals(charset) || Util.isNullOrEmpty(ebcdicCharset)
					|| !Arrays.asList(SMConstants.strMSCSTypeRequiresEncodeing.split(",")).contains(this.strMSCSType.toUpperCase())) {
				wireCharset = Charset.forName(Util.isNullOrEmpty(charset) ? "ISO-8859-1" : charset);
			} else {
				wireCharset = Charset.forName(ebcdicCharset);
			}
			if (!"-".equals(this.strEncrypt)) {
				smEncrypt = new SMEncrypt();
				keyList = smEncrypt.loadDesKeyFile(desKeyFileName);
				if (keyList == null) {
					throw new GeneralException("Failed to load the encryption key file " + desKeyFileName);
				}
			}
		} catch (GeneralException e) {
			// GeneralException passes through unchanged; anything else, such as an unknown charset
			// name, is wrapped.
			throw e;
		} catch (Exception e) {
			throw new GeneralException(e.getMessage(), e);
		}
		if (limitNoOftrans) {
			synchronized (activeTrans) {
				transLimit = activeTrans.get(appName);
				if (transLimit == null) {
					int max = Util.isNotNullOrEmpty(strMaxActiveTrans) ? Util.atoi(strMaxActiveTrans.trim()) : 1;
					// Fair, so waiting connections get permits in arrival order; a missing maximum
					// or one below 1 gives a single permit.
					transLimit = new Semaphore(Math.max(1, max), true);
					activeTrans.put(appName, transLimit);
				}
			}
		}
		// May block in acquire until another connection of the same application releases its
		// permit.
		connect();
	}

	private void connect() throws GeneralException {
		IOException last = null;
		// The loop stops at the first success because socket becomes non-null; holdsTrans makes
		// retries reuse the permit already taken.
		for (int i = 0; i < connectRetry && socket == null; i++) {
			Socket s = null;
			try {
				if (transLimit != null && !holdsTrans) {
					transLimit.acquire();
					holdsTrans = true;
				}
				s = isSSLEnabled ? SSLSocketFactory.getDefault().createSocket() : new Socket();
				// Fixed 30-second connect timeout, separate from the sm_timeout read timeout.
				s.connect(new InetSocketAddress(strHost, nPort), 30000);
				s.setSoTimeout(timeoutMillis);
				if (s instanceof SSLSocket) {
					((SSLSocket) s).startHandshake();
					if (TLSCommWait > 0) {
						Thread.sleep(TLSCommWait);
					}
				}
				in = s.getInputStream();
				out = s.getOutputStream();
				socket = s;
			} catch (IOException e) {
				last = e;
				log.warn("Connection to " + strHost + ":" + nPort + " failed: " + e.getMessage());
			} catch (InterruptedException e) {
				// Restores the interrupt flag and stops retrying; socket stays null, so the
				// failure below is thrown.
				Thread.currentThread().interrupt();
				break;
			} finally {
				// Closes the socket of a failed attempt; the one kept in socket stays open.
				if (s != null && socket != s) {
					try {
						s.close();
					} catch (IOException e) {
						log.debug(e.getMessage());
					}
				}
			}
		}
		if (socket == null) {
			// Returns the permit so a failed connection holds no transaction slot.
			release();
			throw new GeneralException("Unable to connect to " + strHost + ":" + nPort
					+ (last != null ? ": " + last.getMessage() : ""), last);
		}
	}

	public void Send(String strReq) throws IOException {
		if (socket == null || socket.isClosed()) {
			try {
				connect();
			} catch (GeneralException e) {
				throw new IOException(e.getMessage(), e);
			}
		}
		// drop the caller's "a " and length: the length is counted again over the bytes sent
		String body = strReq.startsWith("a ") ? strReq.substring(10) : strReq;
		// The clear body is also passed as the header text, so crypt reads the SIID before
		// anything is encrypted.
		byte[] data = crypt(body.getBytes(wireCharset), body, true);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		// A 45-byte body gives "a " followed by 45 in 8 hex digits, 10 characters that Receive
		// reads back as the prefix.
		frame.write(("a " + SMConstants.ConvertToHexString(data.length, 8)).getBytes(wireCharset));
		frame.write(data);
		if (log.isTraceEnabled())
			log.trace("Send: " + body);
		out.write(frame.toByteArray());
		out.flush();
	}

	public String Receive() throws IOException {
		if (in == null) {
			throw new IOException("Not connected to " + strHost + ":" + nPort);
		}
		String prefix = new String(readFully(10), wireCharset);
		if (!prefix.startsWith("a ")) {
			throw new IOException("Invalid message received from " + strHost + ":" + nPort + ": " + prefix);
		}
		// The length is parsed as hex; malformed digits throw NumberFormatException rather than
		// IOException.
		byte[] data = readFully(Integer.parseInt(prefix.substring(2), 16));
		// The header is taken before decryption, which is correct because it is never encrypted.
		String header = new String(data, 0, Math.min(GEN_HEADER_LEN, data.length), wireCharset);
		data = crypt(data, header, false);
		String msg = new String(data, wireCharset);
		if (log.isTraceEnabled())
			log.trace("Receive: " + msg);
		if (msg.length() >= GEN_HEADER_LEN + 2 && "ER".equals(msg.substring(GEN_HEADER_LEN, GEN_HEADER_LEN + 2))) {
			// the agent refused the transaction: its message text follows the header
			throw new IOException(msg.substring(GEN_HEADER_LEN + 2));
		}
		return msg;
	}

	private byte[] readFully(int len) throws IOException {
		byte[] buf = new byte[len];
		int off = 0;
		while (off < len) {
			// read can return fewer bytes than asked for, so the loop continues until len bytes
			// arrive; -1 ends it with EOFException.
			int n = in.read(buf, off, len - off);
			if (n < 0)
				throw new EOFException("Connection closed by " + strHost + ":" + nPort);
			off += n;
		}
		return buf;
	}

	/** Encrypts or decrypts the record that follows the general header; the header stays clear. */
	private byte[] crypt(byte[] data, String header, boolean encrypt) throws IOException {
		// With encryption off, or with no record after the header, the data is returned unchanged.
		if (smEncrypt == null || data.length <= GEN_HEADER_LEN) {
			return data;
		}
		// Characters 1 to 9 of the header are the transaction SIID that selects the key.
		ENC_SYNC_DTLS_rec_typ key = smEncrypt.getKeyFromMap(header.substring(1, 10), keyList, wireCharset.name());
		if (key == null) {
			throw new IOException("No encryption key for transaction " + header.substring(1, 10));
		}
		byte[] rec = SMConstants.copyOfRange(data, GEN_HEADER_LEN, data.length);
		EncConstants.ENC_ENCR_ALGRTM alg = "T".equals(strEncrypt) ? EncConstants.ENC_ENCR_ALGRTM.ENC_TDES
				: EncConstants.ENC_ENCR_ALGRTM.ENC_DES;
		try {
			rec = encrypt ? smEncrypt.EncryptString(rec, key, alg) : smEncrypt.DecryptString(rec, key, alg);
		} catch (SMException e) {
			throw new IOException(e.getMessage(), e);
		}
		if (rec == null) {
			throw new IOException("Encryption failed");
		}
		// The clear header and the processed record are joined; the record's length may differ
		// from the input's.
		byte[] res = new byte[GEN_HEADER_LEN + rec.length];
		System.arraycopy(data, 0, res, 0, GEN_HEADER_LEN);
		System.arraycopy(rec, 0, res, GEN_HEADER_LEN, rec.length);
		return res;
	}

	/**
	 * Closes the connection. When shouldWaitForClose is set the transaction was ended, so the
	 * agent's own close is awaited first (a short while at most).
	 */
	public void closeSockets() {
		// The fields are cleared first, so a later Send sees no socket and reconnects.
		Socket s = socket;
		socket = null;
		in = null;
		out = null;
		if (s != null) {
			try {
				// Reads and discards input until the agent closes (-1) or the 2-second timeout
				// fires.
				if (shouldWaitForClose && !s.isClosed()) {
					s.setSoTimeout(2000);
					InputStream is = s.getInputStream();
					while (is.read() >= 0) {
						// discard what is left until the agent closes
					}
				}
			} catch (SocketTimeoutException e) {
				log.debug("Agent did not close the connection in time");
			} catch (IOException e) {
				log.debug(e.getMessage());
			}
			try {
				s.close();
			} catch (IOException e) {
				log.debug(e.getMessage());
			}
		}
		// Reset so that the next close does not wait unless the flag is set again.
		shouldWaitForClose = false;
		release();
	}

	/**
	 * holdsTrans guards against a double release when both connect failure and closeSockets run.
	 */
	private void release() {
		if (transLimit != null && holdsTrans) {
			holdsTrans = false;
			transLimit.release();
		}
	}

	public String GetEncryptionType() {
		return strEncrypt;
	}

	public String GetMSCSName() {
		return strMSCSName;
	}

	public String GetMSCSType() {
		return strMSCSType;
	}

	public String GetMSCSAdmin() {
		return strMSCSAdmin;
	}

	public String getCharset() {
		return charset;
	}
}
