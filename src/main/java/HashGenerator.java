/*
 * Returns the 32-byte SHA-256 digest of a message through the BC provider, which must already be
 * registered; if the lookup fails it prints the error and returns null.
 */
import java.security.MessageDigest;

public class HashGenerator {
	public byte[] generateSha256Hash(byte[] message)  {
		System.out.println("entry:HashGenerator");
		final String algorithm = "SHA-256";
		final String SECURITY_PROVIDER = "BC";
		MessageDigest digest = null;
		byte[] hash = null;
		try{
		System.out.println("67");
		digest = MessageDigest.getInstance(algorithm, SECURITY_PROVIDER);
		System.out.println("68");
		digest.reset();
		hash = digest.digest(message);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		System.out.println("exit:HashGenerator");
		return hash;
	}
}
