/*
 * Holds one synchronisation message: its type, session, flags and payload.
 */
package branobex.connector.sm;

public class ENC_SYNC_MSG_typ {
	EncConstants.ENC_MSG_TYPE_typ msg_type;
	int session_id;
	boolean active;
	boolean is_des;
	byte[] ar_msg = new byte[EncConstants.ENC_AR_MSG_LEN];
}
