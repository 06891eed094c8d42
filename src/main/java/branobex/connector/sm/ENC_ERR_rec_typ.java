package branobex.connector.sm;

/** Error code and text of the last failed encryption call. */
public class ENC_ERR_rec_typ {
	EncConstants.ENC_ERR_CODE_typ err_code = EncConstants.ENC_ERR_CODE_typ.ENC_OK;
	String err_msg = "";

	long set(EncConstants.ENC_ERR_CODE_typ code, String msg) {
		err_code = code;
		err_msg = msg;
		return code.ordinal();
	}

	public String getErrorMsg() {
		return err_msg;
	}
}
