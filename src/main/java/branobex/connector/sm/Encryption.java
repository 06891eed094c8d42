/*
 * Loads DES keys from a text file, derives a transaction's key set from an SIID, and encrypts or
 * decrypts a message under it with a CRC32 check on the clear text. ENC_init_keys fills an
 * ENC_KEYS_rec_typ, which ENC_init_key reads to fill an ENC_SYNC_DTLS_rec_typ; ENC_encr and
 * ENC_decr pass that record to the shared cipher helper. Every public method returns 0 on success.
 * On failure it returns the ordinal of an error code, which it also stores with its text in the
 * ENC_ERR_rec_typ passed in.
 */
package branobex.connector.sm;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Key file and message encryption. A key file holds DES keys, one a line as 16 hex digits
 * (blank lines and lines starting with # are skipped). A transaction's key is picked by its SIID.
 * ENC_DES: 4-byte CRC32 of the clear text, then the text in DES/CFB8 (same length).
 * ENC_TDES: 8-byte clear length, then text, CRC32 and zero padding in DESede/ECB, the whole
 * rounded up to 16 bytes; the three DES keys are the selected key and the two after it.
 */
public class Encryption {

	public long ENC_init_keys(String fileName, ENC_KEYS_rec_typ keyList, ENC_ERR_rec_typ err) {
		try (BufferedReader r = new BufferedReader(new FileReader(fileName))) {
			String line;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				// Each kept line must have exactly ENC_HEX_DES_KEY_LEN hex digits. The first bad
				// line stops the load, and any keys already added stay in keyList.
				if (line.length() != EncConstants.ENC_HEX_DES_KEY_LEN || !line.matches("[0-9A-Fa-f]+"))
					return err.set(EncConstants.ENC_ERR_CODE_typ.ENC_FILE_CORRUPT, "Invalid key in key file " + fileName + ": " + line);
				byte[] key = new byte[EncConstants.ENC_DES_KEY_LEN];
				// Each byte comes from the next two hex digits, so "0A..." gives 0x0A as the first
				// byte. The byte cast keeps values above 0x7F, so "FF" becomes -1.
				for (int i = 0; i < key.length; i++)
					key[i] = (byte) Integer.parseInt(line.substring(2 * i, 2 * i + 2), 16);
				keyList.keys.add(key);
			}
		} catch (IOException e) {
			return err.set(EncConstants.ENC_ERR_CODE_typ.ENC_IO_READ_ERR, "Cannot read key file " + fileName + ": " + e.getMessage());
		}
		// The count is checked only after the whole file is read, and it includes any keys keyList
		// already held before the call.
		int n = keyList.keys.size();
		if (n < EncConstants.ENC_DES_MIN_KEYS || n > EncConstants.ENC_DES_MAX_KEYS)
			return err.set(EncConstants.ENC_ERR_CODE_typ.ENC_FILE_CORRUPT, "Key file " + fileName + " holds " + n + " keys");
		return 0;
	}

	public long ENC_init_key(byte[] siid, int len, boolean internal, ENC_KEYS_rec_typ keyList, ENC_SYNC_DTLS_rec_typ key, ENC_ERR_rec_typ err) {
		if (keyList == null || keyList.keys.isEmpty())
			return err.set(EncConstants.ENC_ERR_CODE_typ.ENC_KEYSET, "No keys loaded");
		// Polynomial hash over the first len bytes of the SIID. It may overflow long, but floorMod
		// still yields 0 to n-1. With bytes {1, 2} and five keys, sum = 1*31 + 2 = 33 and kid = 3.
		long sum = 0;
		for (int i = 0; i < len; i++)
			sum = sum * 31 + (siid[i] & 0xff);
		int n = keyList.keys.size();
		key.kid = (int) Math.floorMod(sum, (long) n);
		// Copies the key at kid and the next two, wrapping past the end. For example, kid 3 of
		// five keys takes keys 3, 4 and 0; with a single key, that key is copied three times.
		for (int i = 0; i < 3; i++)
			System.arraycopy(keyList.keys.get((key.kid + i) % n), 0, key.key_data, i * EncConstants.ENC_DES_KEY_LEN, EncConstants.ENC_DES_KEY_LEN);
		key.internal_key = internal;
		key.is_des = true;
		key.active = true;
		return 0;
	}

	public long ENC_encr(ENC_SYNC_DTLS_rec_typ key, byte[] in, int inLen, EncConstants.ENC_ENCR_ALGRTM type, byte[] out, int outLen, ENC_ERR_rec_typ err) {
		try {
			if (type == EncConstants.ENC_ENCR_ALGRTM.ENC_DES) {
				if (outLen < inLen + 4)
					return err.set(EncConstants.ENC_ERR_CODE_typ.ENC_OUTBUF_SMALL, "Output buffer too small");
				// ByteBuffer writes big-endian, so out starts with the CRC32 of the clear text,
				// top byte first.
				ByteBuffer.wrap(out).putInt((int) crc(in, inLen));
				byte[] c = cipher(Cipher.ENCRYPT_MODE, key, type).doFinal(in, 0, inLen);
				System.arraycopy(c, 0, out, 4, c.length);
				return 0;
			}
			if (type == EncConstants.ENC_ENCR_ALGRTM.ENC_TDES) {
				// The encrypted part, outLen - 8 bytes, must be whole 8-byte DESede blocks and
				// must fit the text plus 4 CRC bytes. For inLen 10 and outLen 32, plain is 24
				// bytes: 10 text, 4 CRC and 10 zero bytes.
				if (outLen < inLen + 16 || (outLen - 8) % 8 != 0)
					return err.set(EncConstants.ENC_ERR_CODE_typ.ENC_OUTBUF_SMALL, "Output buffer too small");
				byte[] plain = new byte[outLen - 8];
				System.arraycopy(in, 0, plain, 0, inLen);
				ByteBuffer.wrap(plain, inLen, 4).putInt((int) crc(in, inLen));
				// The clear length goes in front unencrypted, so ENC_decr can find where the text
				// ends and the CRC begins.
				ByteBuffer.wrap(out).putLong(inLen);
				byte[] c = cipher(Cipher.ENCRYPT_MODE, key, type).doFinal(plain);
				System.arraycopy(c, 0, out, 8, c.length);
				return 0;
			}
			return err.set(EncConstants.ENC_ERR_CODE_typ.ENC_FUNC_FAIL, "Unsupported encryption type " + type);
		} catch (Exception e) {
			// Any cipher or array exception, such as out being shorter than outLen, is reported as
			// ENC_FUNC_FAIL.
			return err.set(EncConstants.ENC_ERR_CODE_typ.ENC_FUNC_FAIL, "Encryption failed: " + e.getMessage());
		}
	}

	public long ENC_decr(ENC_SYNC_DTLS_rec_typ key, byte[] in, int inLen, EncConstants.ENC_ENCR_ALGRTM type, MsgObject out, int outLen, ENC_ERR_rec_typ err) {
		try {
			byte[] plain;
			long sum;
			if (type == EncConstants.ENC_ENCR_ALGRTM.ENC_DES && inLen >= 4) {
				// Masking reads the signed int back as unsigned, matching CRC32.getValue. Without
				// it, a checksum with its top bit set would never compare equal.
				sum = ByteBuffer.wrap(in).getInt() & 0xffffffffL;
				plain = cipher(Cipher.DECRYPT_MODE, key, type).doFinal(in, 4, inLen - 4);
			} else if (type == EncConstants.ENC_ENCR_ALGRTM.ENC_TDES && inLen >= 16 && (inLen - 8) % 8 == 0) {
				long len = ByteBuffer.wrap(in).getLong();
				byte[] p = cipher(Cipher.DECRYPT_MODE, key, type).doFinal(in, 8, inLen - 8);
				// Bounds the stated length so the 4 CRC bytes after the text lie inside the
				// decrypted block. A value outside that range gives ENC_DECR_ORIGLEN.
				if (len < 0 || len > p.length - 4)
					return err.set(EncConstants.ENC_ERR_CODE_typ.ENC_DECR_ORIGLEN, "Invalid original length");
				sum = ByteBuffer.wrap(p, (int) len, 4).getInt() & 0xffffffffL;
				plain = new byte[(int) len];
				System.arraycopy(p, 0, plain, 0, plain.length);
			} else {
				return err.set(EncConstants.ENC_ERR_CODE_typ.ENC_FUNC_FAIL, "Unsupported encryption type or short input");
			}
			// A text longer than outLen, or one whose CRC32 differs from the stored value, is
			// rejected before out is touched.
			if (plain.length > outLen || sum != crc(plain, plain.length))
				return err.set(EncConstants.ENC_ERR_CODE_typ.ENC_DECR_AUTH_FAIL, "Decrypted data does not match its checksum");
			out.data = plain;
			out.len = plain.length;
			return 0;
		} catch (Exception e) {
			return err.set(EncConstants.ENC_ERR_CODE_typ.ENC_FUNC_FAIL, "Decryption failed: " + e.getMessage());
		}
	}

	private static long crc(byte[] b, int len) {
		CRC32 c = new CRC32();
		c.update(b, 0, len);
		return c.getValue();
	}

	private static Cipher cipher(int mode, ENC_SYNC_DTLS_rec_typ key, EncConstants.ENC_ENCR_ALGRTM type) throws Exception {
		Cipher c;
		if (type == EncConstants.ENC_ENCR_ALGRTM.ENC_TDES) {
			c = Cipher.getInstance("DESede/ECB/NoPadding");
			// DESede takes the first 24 bytes of key_data, which hold the three keys laid down by
			// ENC_init_key.
			c.init(mode, new SecretKeySpec(key.key_data, 0, 24, "DESede"));
		} else {
			c = Cipher.getInstance("DES/CFB8/NoPadding");
			// Both directions use the same fixed 8-byte IV, so decryption reproduces encryption.
			// CFB8 with no padding keeps the ciphertext the same length as the input.
			c.init(mode, new SecretKeySpec(key.key_data, 0, 8, "DES"), new IvParameterSpec(new byte[8]));
		}
		return c;
	}
}
