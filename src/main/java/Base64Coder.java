/*
 * Base64-encodes a string's bytes in the platform charset, or a raw byte array.
 */
import org.bouncycastle.util.encoders.Base64;

public class Base64Coder {
	public static String encodeString(String data) {
		return Base64.toBase64String(data.getBytes());
	}

	public static String encode(byte[] data) {
		return Base64.toBase64String(data);
	}
}
