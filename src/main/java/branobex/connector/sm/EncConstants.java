/*
 * Sizes, status codes and enums shared by the encryption and sync classes.
 */
package branobex.connector.sm;

import branobex.tools.Untraced;

@Untraced
public class EncConstants {
	/**
	 * Length of both key byte arrays in ENC_SYNC_DTLS_rec_typ.
	 */
	static final int ENC_KEY_DATA_LEN = 512;
	static final int ENC_SYNC_MSG_LEN = 300;
	static final int ENC_ERR_TXT_LEN = 500;
	static final int ENC_ADD_MSG_LEN = 4;
	static final int ENC_STRNG_RNDBUF_SIZE = 16;
	static final int ENC_MIN_RAND_BUF_LEN = 1000;
	static final int ENC_MAX_RAND_BUF_LEN = 3000;
	static final int ENC_AR_MSG_LEN = 256;
	static final int ENC_DES_MAX_KEYS = 9999;
	static final int ENC_DES_MIN_KEYS = 1;
	static final int ENC_HEX_DES_KEY_LEN = 16;
	static final int ENC_NUM_KEYS_STR_LEN = 4;
	static final int ENC_DES_KEY_LEN = 8;
	static final int ENC_BUFLEN_SIZE = 8;
	static final int CHECKSUM_LEN = 8;
	/**
	 * Severity levels in rising order, from 0 (OK) to 4 (fatal).
	 */
	static final int ESA_OK = 0;
	static final int ESA_SKIP = 1;
	static final int ESA_WARN = 2;
	static final int ESA_ERR = 3;
	static final int ESA_FATAL = 4;

	static enum ENC_plat_typ {
		ENC_GTW, ENC_HOST, ENC_GUI;
	}

	static enum ENC_LOCAL_REMOTE {
		ENC_LOCAL, ENC_REMOTE;
	}

	static enum ENC_ENCR_ALGRTM {
		ENC_DES, ENC_SMALLBUFF, ENC_TDES;

		/**
		 * Maps a stored number to an algorithm by its declaration position, so reordering the
		 * constants changes the mapping. For example, 2 gives ENC_TDES, and 7 or -1 falls back to
		 * ENC_DES. ENC_SMALLBUFF (1) has no buffer sizing in SMEncrypt, so EncryptString and
		 * DecryptString return null for it.
		 */
		public static ENC_ENCR_ALGRTM encTypeFromInt(int i) {
			for (ENC_ENCR_ALGRTM current : values()) {
				if (current.ordinal() == i)
					return current;
			}
			return ENC_DES;
		}
	}

	static enum ENC_CRYPT_ACTION_typ {
		ENC_ENCRYPT, ENC_DECRYPT;
	}

	static enum ENC_SYNC_SND_typ {
		ENC_NO_SEND_BUFF, ENC_SEND_BUFF;
	}

	static enum ENC_SYNC_STT_typ {
		ENC_NOT_SYNCED, ENC_SYNCED;
	}

	static enum ENC_ERR_CODE_typ {
		ENC_OK, ENC_FUNC_FAIL, ENC_IO_OPEN_ERR, ENC_IO_READ_ERR, ENC_IO_WRITE_ERR, ENC_DECR_AUTH_FAIL, ENC_DECR_INVL_KEY, ENC_IN_SYNC, ENC_MALLOC_FAIL, ENC_INITKX_FAIL, ENC_MSGTYP_MSMTCH, ENC_ACTIVE_MSMTCH, ENC_KEYTYP_MSMTCH, ENC_SYNC_ABORT, ENC_PRTCL_RSTRT, ENC_KEYSET, ENC_FILE_CORRUPT, ENC_OUTBUF_SMALL, ENC_DECR_NOSMALLBUF, ENC_DECR_ORIGLEN;
	}

	static enum ENC_MSG_TYPE_typ {
		ENC_NONE, ENC_MSG1, ENC_MSG2, ENC_MSG3, ENC_MSG4, ENC_MSG_RESTART, ENC_MSG_SYNCED;
	}
}
