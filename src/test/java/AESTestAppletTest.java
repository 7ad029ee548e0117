/*
 * Checks AESTestApplet end to end: one applet, started once with a parameterless stub, forms UID
 * data from two fingerprint templates, and unpack reverses it with a PKCS12 key pair. unpack reads
 * the session key and hash from the static DE127 string, so it must run right after the
 * formUIDData call it checks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.AppletStub;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.junit.BeforeClass;
import org.junit.Test;

import protobuf.Auth;

public class AESTestAppletTest {
	/**
	 * The bytes 0xfd, 0x80 and 0x00 test sign handling in hex and Base64 conversion.
	 */
	private static final byte[] fp1 = { 0x0a, 0x0b, 0x0c, (byte) 0xfd };
	private static final byte[] fp2 = { 0x1b, 0x00, (byte) 0x80 };

	private static PrivateKey privateKey;
	private static X509Certificate cert;
	private static AESTestApplet applet;

	@BeforeClass
	public static void startInPage() throws Exception {
		// The script must exit with 0 before the keystore is read from the working directory.
		assertEquals(0, new ProcessBuilder("sh", "../stubs/uidai-certificate.sh").inheritIO().start().waitFor());
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream("uidai.p12"), "changeit".toCharArray());
		privateKey = (PrivateKey) keyStore.getKey("uidai", "changeit".toCharArray());
		cert = (X509Certificate) keyStore.getCertificate("uidai");

		applet = new AESTestApplet();
		// the plug-in's stub: a page that gives no params
		applet.setStub((AppletStub) Proxy.newProxyInstance(AppletStub.class.getClassLoader(),
				new Class<?>[] { AppletStub.class }, (proxy, method, args) -> null));
		applet.init();
		applet.start();
	}

	private static Auth.Pid unpack(String stUIDData) throws Exception {
		byte[] de127 = Base64.decode(AESTestApplet.getStUIDDE127());
		assertEquals("001256", new String(de127, 0, 6));
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, privateKey);
		// Bytes 6 to 261 hold the 256-byte RSA block, and the session key inside must be 32 bytes,
		// an AES-256 key.
		byte[] sessionKey = rsa.doFinal(Arrays.copyOfRange(de127, 6, 262));
		assertEquals(32, sessionKey.length);
		String expiry = new SimpleDateFormat("yyyyMMdd").format(cert.getNotAfter());
		// The next 14 bytes end with the certificate's expiry as yyyyMMdd, so a key pair with
		// another end date fails here.
		assertEquals("002008" + expiry, new String(de127, 262, 14));
		assertEquals("003", new String(de127, 276, 3));
		// Bytes 279 to 281 give, as three digits, the count of all later bytes, which hold the
		// encrypted hash.
		assertEquals(de127.length - 282, Integer.parseInt(new String(de127, 279, 3)));

		Cipher aes = Cipher.getInstance("AES/ECB/PKCS7Padding", new BouncyCastleProvider());
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sessionKey, "AES"));
		byte[] uidData = Base64.decode(stUIDData);
		assertEquals("001", new String(uidData, 0, 3));
		assertEquals(uidData.length - 6, Integer.parseInt(new String(uidData, 3, 3)));
		byte[] pid = aes.doFinal(uidData, 6, uidData.length - 6);
		byte[] hash = aes.doFinal(de127, 282, de127.length - 282);
		// The hash must be the SHA-256 of the decrypted PID, tying both strings to one session
		// key.
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(pid), hash);
		return Auth.Pid.parseFrom(pid);
	}

	private static void assertBios(Auth.Pid pid, String xmlVersion) {
		assertEquals(xmlVersion, pid.getVer());
		// Only the first bio's type is checked, but both contents must come back byte for byte.
		assertEquals(2, pid.getBios().getBioCount());
		assertEquals(Auth.BioType.FMR, pid.getBios().getBio(0).getType());
		assertArrayEquals(fp1, pid.getBios().getBio(0).getContent().toByteArray());
		assertArrayEquals(fp2, pid.getBios().getBio(1).getContent().toByteArray());
	}

	@Test
	public void formUIDDataFromHexTemplates() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		// Collects everything printed while the data is formed; the finally restores System.out
		// even if formUIDData throws.
		System.setOut(new PrintStream(trace, true));
		String stUIDData;
		try {
			stUIDData = applet.formUIDData(AESTestApplet.getHexString(fp1), AESTestApplet.getHexString(fp2), "E",
					"1.6");
		} finally {
			System.setOut(out);
		}
		assertBios(unpack(stUIDData), "1.6");
		// The raw template bytes must not appear in that printed trace.
		assertFalse(trace.toString().contains(new String(fp1)));
	}

	@Test
	public void formUIDDataFromBase64Templates() throws Exception {
		String stUIDData = applet.formUIDData(Base64.toBase64String(fp1), Base64.toBase64String(fp2), "L", "2.0");
		assertBios(unpack(stUIDData), "2.0");
	}

	@Test
	public void formUIDDataWithAnEmptyTemplateGivesError() {
		// An empty first template makes formUIDData return the literal ERROR instead of throwing.
		assertEquals("ERROR", applet.formUIDData("", "0a0b", "E", "1.6"));
	}

	@Test
	public void formUIDDataThatCannotBeFormedGivesError() throws Exception {
		// two full templates: the encrypted PID outgrows its three-digit length field
		String template = AESTestApplet.getHexString(new byte[600]);
		assertEquals("ERROR", applet.formUIDData(template, template, "E", "1.6"));

		File cer = new File("C:/cert/certificate.cer");
		File away = new File("C:/cert/away.cer");
		// Moves the certificate file aside and expects ERROR; the finally puts it back even if the
		// assertion fails.
		assertTrue(cer.renameTo(away));
		try {
			assertEquals("ERROR", applet.formUIDData("0a0b", "0c0d", "E", "1.6"));
		} finally {
			assertTrue(away.renameTo(cer));
		}
	}

	@Test
	public void formPIDXMLHoldsVersionAndBothBios() throws Exception {
		// The XML must carry the version and both templates as adjacent FMR Bio elements split by
		// one newline.
		String xml = new String(applet.formPIDXML("AQID", "BAUG", "", "1.0"));
		assertTrue(xml.contains("ver=\"1.0\""));
		assertTrue(xml.contains("<Bio type=\"FMR\">AQID</Bio>\n<Bio type=\"FMR\">BAUG</Bio>"));
	}

	@Test
	public void formMessageElementPadsOrCuts() {
		// Short values are padded: 'L' fills on the left, 'R' on the right, so "7" becomes "007"
		// or "7  ".
		assertEquals("007", applet.formMessageElement("7", 3, '0', 'L'));
		assertEquals("7  ", applet.formMessageElement("7", 3, ' ', 'R'));
		// Longer values keep their leftmost characters: "12345" at length 3 gives "123".
		assertEquals("123", applet.formMessageElement("12345", 3, '0', 'L'));
	}

	@Test
	public void hexThereAndBack() throws Exception {
		byte[] bytes = { 0x00, (byte) 0xab, 0x7f };
		// Each byte becomes two lowercase hex digits, leading zero kept: 0x00 gives "00", 0xab
		// gives "ab".
		assertEquals("00ab7f", AESTestApplet.getHexString(bytes));
		assertArrayEquals(bytes, AESTestApplet.hexStringToByteArray("00ab7f"));
	}
}
