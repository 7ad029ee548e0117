/*
 * Handles the cryptography for one request. initialise registers the Bouncy Castle provider and
 * reads an X.509 certificate from a fixed local path, keeping its public key and expiry date in
 * the instance. generateSessionKey produces a 256-bit AES key, encryptUsingSessionKey encrypts
 * data with it, and encryptUsingPublicKey wraps it with the certificate key. initialise must come
 * first, because the other JCE lookups name the BC provider and the public-key cipher and
 * getCertExpiryDate read the fields it sets.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class EncrypterNew {
	private static final String JCE_PROVIDER = "BC";
	private static final String ASYMMETRIC_ALGO = "RSA/ECB/PKCS1Padding";
	private static final int SYMMETRIC_KEY_SIZE = 256;
	private static final String CERTIFICATE_TYPE = "X.509";

	private PublicKey publicKey;
	private Date certExpiryDate;

	public void initialise() throws IOException, GeneralSecurityException {
		System.out.println("entyr:EncrypterNew");
		FileInputStream fileInputStream = null;
		System.out.println("12");
		String publicKeyFileName = null;
		try {
			System.out.println("vv");
			// addProvider changes nothing and returns -1 when BC is already installed, so repeated
			// calls add no duplicate entry.
			Security.addProvider(new BouncyCastleProvider());
			System.out.println("vv1");
			publicKeyFileName = "C://cert//certificate.cer";
			System.out.println("publicKeyFileName:" + publicKeyFileName);
			final CertificateFactory certFactory = CertificateFactory
					.getInstance(CERTIFICATE_TYPE, JCE_PROVIDER);
			System.out.println("14");
			fileInputStream = new FileInputStream(new File(publicKeyFileName));
			System.out.println("15");
			final X509Certificate cert = (X509Certificate) certFactory
					.generateCertificate(fileInputStream);
			System.out.println("16");
			this.publicKey = cert.getPublicKey();
			System.out.println("publicKey::"+publicKey);
			// getNotAfter is the end of the certificate's validity period; formUIDData sends it as
			// yyyyMMdd.
			this.certExpiryDate = cert.getNotAfter();
			System.out.println("certExpiryDate::"+certExpiryDate);
		} catch (Exception e) {
			throw e;
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		System.out.println("exit:EncrypterNew");
	}

	public byte[] generateSessionKey() throws NoSuchAlgorithmException,
			NoSuchProviderException {
		System.out.println("Entry:generateSessionKey");
		byte[] symmKey = null;
		try {
			// The BC lookup throws NoSuchProviderException if initialise has not registered the
			// provider; the catch prints it and the method returns null instead of throwing.
			KeyGenerator kgen = KeyGenerator.getInstance("AES", JCE_PROVIDER);
			kgen.init(SYMMETRIC_KEY_SIZE);

			// Generate the secret key specs.
			SecretKey key = kgen.generateKey();
			symmKey = key.getEncoded();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("Exit:generateSessionKey");
		return symmKey;
	}

	/**
	 * encrypt the given byte data using the {@link PublicKey} of the class
	 * 
	 * @param data
	 *            byte array of the data that needs to be encrypted
	 * @return byte array of encrypted data
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public byte[] encryptUsingPublicKey(byte[] data) throws IOException,
			GeneralSecurityException {

		System.out.println("Entry:encryptUsingPublicKey");
		byte[] encSessionKey = null;

		try {
			Cipher pkCipher = Cipher.getInstance(ASYMMETRIC_ALGO, JCE_PROVIDER);
			pkCipher.init(Cipher.ENCRYPT_MODE, this.publicKey);
			// PKCS#1 v1.5 padding limits input to the modulus length minus 11 bytes, for example
			// 245 bytes for a 2048-bit key, so a 32-byte AES key fits; the output is always
			// modulus-sized.
			encSessionKey = pkCipher.doFinal(data);
			System.out.println("Exit:encryptUsingPublicKey");
		} catch (Exception e) {
			throw e;
		}
		return encSessionKey;

	}

	public byte[] encryptUsingSessionKey(byte[] skey, byte[] data)
			throws InvalidCipherTextException {
		System.out.println("entry:encryptUsingSessionKey");
		byte[] result = null;
		try {
			// AESEngine is wrapped only with PKCS7 padding, so init takes just the key, which must
			// be 16, 24 or 32 bytes long.
			final PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
					new AESEngine(), new PKCS7Padding());

			cipher.init(true, new KeyParameter(skey));

			// getOutputSize is an upper bound that includes the padding block; processBytes writes
			// whole blocks, doFinal writes the padded last one, and the result is trimmed to their
			// sum, so 20 input bytes give 32 output bytes.
			final int outputSize = cipher.getOutputSize(data.length);
			final byte[] tempOP = new byte[outputSize];

			final int processLen = cipher.processBytes(data, 0, data.length,
					tempOP, 0);
			final int outputLen = cipher.doFinal(tempOP, processLen);

			result = new byte[processLen + outputLen];
			System.arraycopy(tempOP, 0, result, 0, result.length);

		} catch (Exception e) {
			throw e;
		}
		System.out.println("exit:encryptUsingSessionKey");
		return result;
	}

	public Date getCertExpiryDate() {
		return this.certExpiryDate;
	}

	public String encode(String data) {
		return Base64Coder.encodeString(data);
	}

	public byte[] encode(byte[] data) {
		return (Base64Coder.encode(data).toString().getBytes());
	}
}
