/*
 * Loads key files, derives a per-session key, and encrypts or decrypts byte buffers through
 * Encryption. Two static maps are shared by all instances: key lists by file name and session keys
 * by SIID. Callers first obtain a key list with loadDesKeyFile, then a session key with
 * getKeyFromMap, then pass that key and an algorithm to EncryptString or DecryptString. Writes to
 * the maps and most reads lock on the map itself.
 */
package branobex.connector.sm;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.SortedMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SMEncrypt {
	private static Log log = LogFactory.getLog(SMEncrypt.class);

	private static HashMap<String, ENC_KEYS_rec_typ> _desKeyMap = null;
	private static HashMap<String, ENC_SYNC_DTLS_rec_typ> _keyMap = null;

	/**
	 * The first construction creates the shared maps, and later instances reuse them.
	 */
	public SMEncrypt() {
		if (_desKeyMap == null) {
			_desKeyMap = new HashMap();
			if (_keyMap == null) {
				_keyMap = new HashMap();
			}
		}
	}

	/**
	 * Also loads the named key file, so a missing file fails the construction with
	 * FileNotFoundException.
	 */
	public SMEncrypt(String desKeyFileName) throws FileNotFoundException {
		if (_desKeyMap == null) {
			_desKeyMap = new HashMap();
			if (_keyMap == null) {
				_keyMap = new HashMap();
			}
		}
		loadDesKeyFile(desKeyFileName);
	}

	/**
	 * A null or blank name, or a path that does not exist, raises FileNotFoundException after
	 * logging. Otherwise Init reads the file. A successful list is stored under the file name, and
	 * a failed read logs and returns null.
	 */
	public ENC_KEYS_rec_typ loadDesKeyFile(String desKeyFileName) throws FileNotFoundException {
		ENC_KEYS_rec_typ keyList = null;
		if (_desKeyMap.size() < 0) {
			keyList = _desKeyMap.get(desKeyFileName);
		}
		if (keyList != null) {
			return keyList;
		}
		try {
			if ((desKeyFileName == null) || ("".equals(desKeyFileName.trim()))) {
				throw new FileNotFoundException(
						"The encryption key file does not exists. Please check the file name");
			}
			File KeyFile = new File(desKeyFileName);

			if (!KeyFile.exists()) {
				FileNotFoundException fnfe = new FileNotFoundException("The encryption key file " + desKeyFileName
						+ " does not exists. Please check the file name");
				if (log.isErrorEnabled()) {
					log.error(fnfe.getMessage());
				}
				throw fnfe;
			}
		} catch (FileNotFoundException e) {
			if (log.isErrorEnabled()) {
				log.error(e.getMessage(), e);
			}
			throw e;
		}
		keyList = Init(desKeyFileName);
		if (keyList != null) {
			addDesKeyListToMap(desKeyFileName, keyList);
		} else if (log.isErrorEnabled()) {
			log.error("Error in loading deskey file");
		}
		return keyList;
	}

	public void addDesKeyListToMap(String desKeyFileName, ENC_KEYS_rec_typ keyList) {
		if ((_desKeyMap != null) && (desKeyFileName != null)) {
			synchronized (_desKeyMap) {
				_desKeyMap.put(desKeyFileName, keyList);
			}
		}
	}

	public ENC_KEYS_rec_typ getDesKeyListFromMap(String desKeyFileName) {
		ENC_KEYS_rec_typ keyList = null;
		if ((_desKeyMap != null) && (desKeyFileName != null)) {
			keyList = _desKeyMap.get(desKeyFileName);
		}
		return keyList;
	}

	/**
	 * Returns the cached key for this SIID, or encodes the SIID in the named charset, derives a
	 * key from it with SelectKey, and caches it. The charset is looked up in availableCharsets by
	 * name. Returns null when keyList is null, encoding fails or selection fails. Failures are not
	 * cached, so the next call tries again.
	 */
	public ENC_SYNC_DTLS_rec_typ getKeyFromMap(String SIID, ENC_KEYS_rec_typ keyList, String encoding) {
		SortedMap<String, Charset> charsets = Charset.availableCharsets();

		Charset ch = charsets.get(encoding);
		ENC_SYNC_DTLS_rec_typ key = null;
		if ((_keyMap != null) && (keyList != null)) {
			synchronized (_keyMap) {
				key = _keyMap.get(SIID);
			}
			if (key == null) {
				byte[] bSIID = null;
				try {
					bSIID = SIID.getBytes(ch.name());
				} catch (UnsupportedEncodingException e) {
					if (log.isWarnEnabled()) {
						log.warn(e.getMessage(), e);
					}
				}
				if (bSIID != null) {
					key = SelectKey(bSIID, keyList);
					if (log.isDebugEnabled()) {
						log.debug(new StringBuilder().append("Key returned is ").append(key).toString());
					}
					if (key != null) {
						synchronized (_keyMap) {
							_keyMap.put(SIID, key);
						}
					}
				}
			}
		}
		return key;
	}

	public boolean isSIIDInMap(String SIID) {
		if ((_keyMap != null) && (SIID != null)) {
			synchronized (_keyMap) {
				return _keyMap.containsKey(SIID);
			}
		}
		return false;
	}

	/**
	 * Returns true only when an entry for this SIID existed and was removed.
	 */
	public boolean removeKeyFromMap(String SIID) {
		if ((_keyMap != null) && (isSIIDInMap(SIID))) {
			ENC_SYNC_DTLS_rec_typ key = _keyMap
					.get(SIID);
			key = null;
			synchronized (_keyMap) {
				_keyMap.remove(SIID);
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns the key list that ENC_init_keys filled, or null after logging its error text when
	 * the return code is nonzero.
	 */
	public ENC_KEYS_rec_typ Init(String fileName) {
		Encryption enc = new Encryption();
		ENC_KEYS_rec_typ keyList = new ENC_KEYS_rec_typ();
		ENC_ERR_rec_typ err = new ENC_ERR_rec_typ();

		long retCode = enc.ENC_init_keys(fileName, keyList, err);
		if (retCode != 0L) {
			if (log.isErrorEnabled()) {
				log.error(err.getErrorMsg());
			}
			keyList = null;
		}
		enc = null;
		err = null;

		return keyList;
	}

	/**
	 * Uses the SIID bytes and their length as the derivation input. Returns null after logging
	 * when ENC_init_key returns nonzero.
	 */
	public ENC_SYNC_DTLS_rec_typ SelectKey(byte[] SIID, ENC_KEYS_rec_typ keyList) {
		Encryption enc = new Encryption();
		ENC_ERR_rec_typ err = new ENC_ERR_rec_typ();
		ENC_SYNC_DTLS_rec_typ key = new ENC_SYNC_DTLS_rec_typ();

		long retCode = enc.ENC_init_key(SIID, SIID.length, true, keyList, key, err);
		if (retCode != 0L) {
			if (log.isErrorEnabled()) {
				log.error(err.getErrorMsg());
			}
			key = null;
		}
		enc = null;
		err = null;

		return key;
	}

	/**
	 * Allocates the exact output size for the algorithm before encrypting. Returns null for an
	 * algorithm without sizing (ENC_SMALLBUFF) or when ENC_encr fails.
	 */
	public byte[] EncryptString(byte[] origStr, ENC_SYNC_DTLS_rec_typ key, EncConstants.ENC_ENCR_ALGRTM encType) {
		Encryption enc = new Encryption();
		ENC_ERR_rec_typ err = new ENC_ERR_rec_typ();
		int len = getRequiredEncryptedBufferLen(origStr, encType);
		if (len == -1) {
			if (log.isErrorEnabled()) {
				log.error("Invalid encryption type. Stopping encryption");
			}
			return null;
		}
		byte[] encryptedData = new byte[len];
		long retCode = enc.ENC_encr(key, origStr, origStr.length, encType, encryptedData, encryptedData.length, err);
		if (retCode != 0L) {
			encryptedData = null;
			if (log.isErrorEnabled()) {
				log.error(err.getErrorMsg());
			}
		}
		enc = null;
		err = null;

		return encryptedData;
	}

	/**
	 * Unlike EncryptString, a decryption failure throws SMException instead of returning null. An
	 * unsized algorithm still returns null. The result is the array that ENC_decr places in the
	 * MsgObject.
	 */
	public byte[] DecryptString(byte[] encBytes, ENC_SYNC_DTLS_rec_typ key, EncConstants.ENC_ENCR_ALGRTM encType)
			throws SMException {
		Encryption enc = new Encryption();
		ENC_ERR_rec_typ err = new ENC_ERR_rec_typ();
		int len = getRequiredDecryptedBufferLen(encBytes, encType);
		if (len == -1) {
			if (log.isErrorEnabled()) {
				log.error("Invalid encryption type. Stopping decryption");
			}
			return null;
		}
		MsgObject decryptedData = new MsgObject();
		long retCode = enc.ENC_decr(key, encBytes, encBytes.length, encType, decryptedData, len, err);
		if (retCode != 0L) {
			decryptedData = null;

			String errorMsg = new String(
					"Failed to decrypt data. Check the encryption settings before retrying the operation. One possible reason could be that there is a mismatch in the encryption key file used");
			SMException smex = new SMException(errorMsg);
			if (log.isErrorEnabled()) {
				log.error(smex.getMessage());
			}
			throw smex;
		}
		enc = null;
		err = null;

		return decryptedData.data;
	}

	/**
	 * ENC_DES adds 4 bytes. ENC_TDES adds 16 and rounds up to a multiple of 16: 10 bytes gives 26,
	 * which rounds to 32, and 16 bytes gives exactly 32. Returns -1 for any other algorithm.
	 */
	private int getRequiredEncryptedBufferLen(byte[] inputBuffer, EncConstants.ENC_ENCR_ALGRTM encType) {
		if (encType == EncConstants.ENC_ENCR_ALGRTM.ENC_DES) {
			return 4 + inputBuffer.length;
		}
		if (encType == EncConstants.ENC_ENCR_ALGRTM.ENC_TDES) {
			if ((8 + inputBuffer.length + 8) % 16 == 0) {
				return 8 + inputBuffer.length + 8;
			}
			return 8 + inputBuffer.length + 8 + (16 - (8 + inputBuffer.length + 8) % 16);
		}

		return -1;
	}

	/**
	 * Reverses the fixed overhead only: ENC_DES removes 4 and ENC_TDES removes 16. The 32-byte
	 * TDES result from 10 input bytes therefore gives 16, not 10. Returns -1 for any other
	 * algorithm.
	 */
	private int getRequiredDecryptedBufferLen(byte[] inputBuffer, EncConstants.ENC_ENCR_ALGRTM encType) {
		if (encType == EncConstants.ENC_ENCR_ALGRTM.ENC_DES) {
			return inputBuffer.length - 4;
		}
		if (encType == EncConstants.ENC_ENCR_ALGRTM.ENC_TDES) {
			return inputBuffer.length - 16;
		}

		return -1;
	}
}
