/*
 * Per-session key state: SMEncrypt.SelectKey has Encryption.ENC_init_key fill one of these, and
 * getKeyFromMap caches it by SIID for later encryption and decryption.
 */
package branobex.connector.sm;

public class ENC_SYNC_DTLS_rec_typ {
	EncConstants.ENC_plat_typ platform_type;
	boolean active;
	boolean is_des;
	EncConstants.ENC_MSG_TYPE_typ next_msg;
	int session_id;
	byte[] key_data = new byte[EncConstants.ENC_KEY_DATA_LEN];
	byte[] ar_key_data = new byte[EncConstants.ENC_KEY_DATA_LEN];
	long os_handle;
	int kid;
	char[] name;
	boolean internal_key;
	long[] des_tbl = new long[64];
	long[] des_tbl2 = new long[64];
	long[] des_decr_tbl = new long[64];
	long[] des_decr_tbl2 = new long[64];
}
