package branobex.connector.sm;

import java.util.ArrayList;
import java.util.List;

/** The DES keys read from a key file, in file order. */
public class ENC_KEYS_rec_typ {
	List<byte[]> keys = new ArrayList<byte[]>();
}
