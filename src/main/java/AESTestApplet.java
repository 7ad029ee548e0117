/*
 * Runs as an applet that turns two biometric templates into two encrypted, length-tagged blocks
 * for an authentication request. formUIDData decodes the templates and has formPIDproto serialize
 * them into a protobuf Pid. It then uses EncrypterNew to encrypt the Pid and its SHA-256 hash
 * under a fresh AES session key, and to wrap that key with the certificate's public key. The
 * encrypted Pid is returned as Base64. The wrapped key, the certificate expiry and the encrypted
 * hash are packed into a second block, kept in static fields and read back through getStUIDDE127,
 * so that getter only has data after formUIDData has succeeded.
 */
import com.google.protobuf.ByteString;
import com.sun.org.apache.xerces.internal.jaxp.datatype.XMLGregorianCalendarImpl;

import java.applet.Applet;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import protobuf.Auth;

public class AESTestApplet extends Applet {
	private static final int version = 11;

	static private Boolean synchro = new Boolean(true);

	private Exception lastException;

	private String passwordCipher;
	private int symCipherKeySize;
	private boolean debug;
	private boolean raiseExceptions;
	private String signature;

	private boolean persistPrivateKey;

	/**
	 * Reset to false on every init and reported by isPrepared.
	 */
	private boolean statePrepared;

	private static String stEncKey = null;
	private static String stRSAPubKey = null;

	/**
	 * Static, so the last block built by formUIDData is shared by every instance loaded by the
	 * same class loader and replaced by each successful call; a call that fails before these
	 * fields are assigned leaves the earlier values in place.
	 */
	private static byte[] byFinalDE127;

	private static String stUIDDE127;

	/*
	 * (non Javadoc)
	 * 
	 * @see java.applet.Applet#init()
	 */
	public void init() {
		System.out.println("initializing");
		statePrepared = false;

		// getParameter returns null when the page supplies no RSAPublicKey parameter, and that
		// null is stored as is.
		stRSAPubKey = this.getParameter("RSAPublicKey");
		System.out.println("11");
	}

	public void start() {
		System.out.println("Start method()");
	}

	public boolean isPrepared() {
		System.out.println("isPrepared()");
		return statePrepared;
	}

	/*
	 * (non Javadoc)
	 * 
	 * @see java.applet.Applet#stop()
	 */
	public void stop() {
		System.out.println("stopping");
	}

	/*
	 * (non Javadoc)
	 * 
	 * @see java.applet.Applet#destroy()
	 */
	public void destroy() {
		System.out.println("destroying");
	}

	/**
	 * Returns the last Exception caught inside the methods
	 * 
	 * @return
	 */
	public Exception getLastException() {
		return lastException;
	}

	/**
	 * Returns the stacktrace of the last Exception at String format
	 * 
	 * @return
	 */
	public String getLastExceptionStackTrace() {
		// Returns null rather than an empty string when no exception has been recorded yet.
		if (lastException == null)
			return null;
		StringWriter sw = new StringWriter();
		// The trace is printed into the StringWriter so it can be returned as text instead of
		// going to standard error; autoflush plus close make sure every line is in the buffer
		// before toString.
		PrintWriter pw = new PrintWriter(sw, true);
		lastException.printStackTrace(pw);
		pw.close();
		return sw.toString();
	}

	/**
	 * Sets the lastException and throws it if raiseExceptions is true
	 * 
	 * @param e
	 * @throws Exception
	 */
	private void handleException(Exception e) throws Exception {
		// With raiseExceptions false, the default for a boolean field, the exception is only
		// recorded and printed and the caller keeps running.
		lastException = e;
		if (raiseExceptions) {
			throw e;
		} else {
			e.printStackTrace();
		}
	}

	public int getVersion() {
		return version;
	}

	/**
	 * Method returns Java's version
	 * 
	 * @return Java's version
	 */
	public String getJavaVersion() {
		return System.getProperty("java.version");
	}

	/**
	 * This method to form the UIDData.
	 * 
	 * @param stTemplateInHex
	 * @param stTemplateInHex1
	 * @param stDeviceType
	 * @param xmlVersion
	 * 
	 * @return
	 */
	public String formUIDData(String stTemplateInHex, String stTemplateInHex1,
			String stDeviceType, String xmlVersion) {
		System.out.println("formUIDData:entry");
		String stUIDData = "";
		String stEncSessionkey = "";
		String stExpirydate = "";
		String stHmac = "";
		byte[] byPIDData = null;

		Base64Coder base64Coder = null;
		byte[] byEncodedPIDData = null;
		byte[] byDE127Encoded = null;
		String stBINUID = "";

		try {
			base64Coder = new Base64Coder();

			// A missing or empty template returns the literal ERROR before any crypto work, which
			// is the same value every later failure yields through the catch below, so callers
			// must compare the result against it.
			if (stTemplateInHex == null || stTemplateInHex.isEmpty()
					|| stTemplateInHex1 == null || stTemplateInHex1.isEmpty()) {
				stUIDData = "ERROR";
				return stUIDData;
			}

			byte[] fp1 = null;
			byte[] fp2 = null;
			// Device type E carries the templates as hex text and L as Base64; both become raw
			// bytes in fp1 and fp2, which go into the Pid. A null device type throws
			// NullPointerException here, which the outer catch turns into ERROR.
			if (stDeviceType.equals("E")) {
				fp1 = hexStringToByteArray(stTemplateInHex);
				stTemplateInHex = new String(fp1);

				fp2 = hexStringToByteArray(stTemplateInHex1);
				stTemplateInHex1 = new String(fp2);
			} else if (stDeviceType.equals("L")) {
				fp1 = org.bouncycastle.util.encoders.Base64.decode(stTemplateInHex);
				stTemplateInHex = new String(fp1);

				fp2 = org.bouncycastle.util.encoders.Base64.decode(stTemplateInHex1);
				stTemplateInHex1 = new String(fp2);
			}

			System.out.println("template length::" + stTemplateInHex.length()
					+ "template1 length::" + stTemplateInHex1.length());

			System.out.println("20");
			HashGenerator hashGenObj = new HashGenerator();
			System.out.println("1");
			EncrypterNew encObj = null;
			System.out.println("ff");
			try {
				// initialise registers the BC provider that the hash generator and session-key
				// generation look up by name, and loads the certificate key and expiry, so it has
				// to run before any of the steps below.
				encObj = new EncrypterNew();
				System.out.println("tt");
				encObj.initialise();
				System.out.println("tt1");
			} catch (Exception r) {
				throw r;
			}
			System.out.println("44");
			encObj.encode(stTemplateInHex);
			encObj.encode(stTemplateInHex1);
			System.out.println("2");

			byte[] byPidData = formPIDproto(fp1, fp2,
					stBINUID, xmlVersion);
			System.out.println("3");

			// A new AES key is made on each call; it encrypts both the Pid bytes and their hash,
			// and is itself wrapped with the certificate's public key.
			byte[] bySessionKey = encObj.generateSessionKey();
			System.out.println("bySessionKey::" + bySessionKey);
			byte[] byEncPidXml = encObj.encryptUsingSessionKey(bySessionKey,
					byPidData);
			byte[] byEncSessionKey = encObj.encryptUsingPublicKey(bySessionKey);
			System.out.println("4");

			// The expiry is printed with Date.toString's pattern, parsed back with the same
			// pattern and reformatted as yyyy-MM-dd; dropping the dashes leaves yyyyMMdd, so for a
			// four-digit year its length field reads 008.
			Date dtExpiryDate = encObj.getCertExpiryDate();
			String strDate = dtExpiryDate.toString();
			SimpleDateFormat formatter = new SimpleDateFormat(
					"EEE MMM d HH:mm:ss zzz yyyy");

			Date dateStr = formatter.parse(strDate);
			String formattedDate = formatter.format(dateStr);
			Date date1 = formatter.parse(formattedDate);
			formatter = new SimpleDateFormat("yyyy-MM-dd");
			formattedDate = formatter.format(date1);
			System.out.println("dd-MMM-yyyy date is ==>" + formattedDate);
			String stExpiryDate = formattedDate.replace("-", "");
			byte[] byHashPid = hashGenObj.generateSha256Hash(byPidData);
			byte[] byEncHashPid = encObj.encryptUsingSessionKey(bySessionKey,
					byHashPid);
			System.out.println("41");
			// The length field holds three digits and formMessageElement cuts longer text, so 1040
			// would be sent as 104; anything above 999 bytes is rejected instead.
			if (byEncPidXml.length > 999) {
				throw new Exception("encrypted PID too long for its length field:"
						+ byEncPidXml.length);
			}
			// Each element is a three-character tag, a three-digit zero-padded byte count and then
			// the bytes; an encrypted Pid of 96 bytes gets the prefix 001096.
			stUIDData = "001"
					+ formMessageElement((byEncPidXml.length + ""), 3, '0', 'L');
			byte[] byAddData = stUIDData.getBytes();

			byPIDData = new byte[byEncPidXml.length + byAddData.length];
			System.arraycopy(byAddData, 0, byPIDData, 0, byAddData.length);

			System.arraycopy(byEncPidXml, 0, byPIDData, (byAddData.length),
					byEncPidXml.length);

			for (int i = 0; i < byPIDData.length; i++) {
				System.out.print(byPIDData[i]);
			}

			System.out.println("hexpid::" + getHexString(byPIDData));

			// The method returns this tagged block as Base64 text; the decode that follows only
			// feeds the debug print and does not change the result.
			byEncodedPIDData = org.bouncycastle.util.encoders.Base64.encode(byPIDData);

			stUIDData = new String(byEncodedPIDData);
			System.out.print("stUIDData::" + stUIDData);

			byEncodedPIDData = org.bouncycastle.util.encoders.Base64.decode(stUIDData);

			System.out.println("byEncodedPIDData:" + byEncodedPIDData);

			for (int i = 0; i < byEncodedPIDData.length; i++) {
				System.out.print(byEncodedPIDData[i]);
			}

			System.out.println("42");

			// An RSA output is as long as the key's modulus, so with a 2048-bit certificate key
			// the wrapped session key is 256 bytes and the prefix is 001256.
			stEncSessionkey = "001"
					+ formMessageElement((byEncSessionKey.length + ""),
							3, '0', 'L');
			byte[] byFormSessionkey = stEncSessionkey.getBytes();
			byte[] byFianalSessKey = new byte[byEncSessionKey.length
					+ byFormSessionkey.length];
			System.arraycopy(byFormSessionkey, 0, byFianalSessKey, 0,
					byFormSessionkey.length);
			System.arraycopy(byEncSessionKey, 0, byFianalSessKey,
					byFormSessionkey.length, byEncSessionKey.length);
			System.out.println("434");

			stExpirydate = "002"
					+ formMessageElement((stExpiryDate.length() + ""), 3, '0',
							'L');
			byte[] byFormExpirydate = stExpirydate.getBytes();
			byte[] byExpiryDate = stExpiryDate.getBytes();
			byte[] byFianalExpirydate = new byte[byFormExpirydate.length
					+ byExpiryDate.length];
			System.arraycopy(byFormExpirydate, 0, byFianalExpirydate, 0,
					byFormExpirydate.length);
			System.arraycopy(byExpiryDate, 0, byFianalExpirydate,
					byFormExpirydate.length, byExpiryDate.length);
			System.out.println("44");
			// The SHA-256 hash is 32 bytes, and PKCS7 padding adds a whole block when the input
			// fills complete blocks, so the encrypted hash is 48 bytes and the prefix is 003048.
			stHmac = "003"
					+ formMessageElement((byEncHashPid.length + ""), 3,
							'0', 'L');
			byte[] byFormHmac = stHmac.getBytes();
			byte[] byFianalHmac = new byte[byEncHashPid.length
					+ byFormHmac.length];
			System.arraycopy(byFormHmac, 0, byFianalHmac, 0, byFormHmac.length);
			System.arraycopy(byEncHashPid, 0, byFianalHmac,
					byFormHmac.length, byEncHashPid.length);

			System.out.println("hmac value:");
			for (int i = 0; i < byFianalHmac.length; i++) {
				System.out.print((char) byFianalHmac[i]);
			}

			System.out.println("4");

			// The three tagged elements are joined in the order session key, expiry, hash; each
			// copy offset is the sum of the lengths placed before it.
			byFinalDE127 = new byte[byFianalSessKey.length
					+ byFianalExpirydate.length + byFianalHmac.length];

			System.arraycopy(byFianalSessKey, 0, byFinalDE127, 0,
					byFianalSessKey.length);
			System.arraycopy(byFianalExpirydate, 0, byFinalDE127,
					byFianalSessKey.length, byFianalExpirydate.length);
			System.arraycopy(byFianalHmac, 0, byFinalDE127,
					byFianalExpirydate.length + byFianalSessKey.length,
					byFianalHmac.length);

			for (int i = 0; i < byFinalDE127.length; i++) {
				System.out.print(byFinalDE127[i]);
			}

			System.out.println("hex127::" + getHexString(byFinalDE127));
			// Only the Base64 text is published through setStUIDDE127; the raw bytes stay in
			// byFinalDE127.
			byDE127Encoded = org.bouncycastle.util.encoders.Base64.encode(byFinalDE127);
			stUIDDE127 = new String(byDE127Encoded);
			System.out.println("stUIDDE127::" + stUIDDE127);

			setStUIDDE127(stUIDDE127);

			byDE127Encoded = org.bouncycastle.util.encoders.Base64.decode(stUIDDE127);
			System.out.println("byDE127Encoded:" + byDE127Encoded);
			System.out.println("fp value byte:");
			for (int i = 0; i < byDE127Encoded.length; i++) {
				System.out.print(byDE127Encoded[i]);
			}
			System.out.println("");

			System.out.println("fp value:");
			for (int i = 0; i < byDE127Encoded.length; i++) {
				System.out.print((char) byDE127Encoded[i]);
			}
			System.out.println("");

		} catch (Exception e) {
			// Any exception is printed and turned into ERROR, so the caller never sees a throw; a
			// null Pid from formPIDproto also ends here, as a NullPointerException inside
			// encryptUsingSessionKey.
			System.out.println("Exception in forming UID data:"
					+ e.getMessage());
			e.printStackTrace();
			stUIDData = "ERROR";
		}

		System.out.println("formUIDData:exit");
		return stUIDData;

	}

	/**
	 * This method forms the message field.
	 * 
	 * @param element
	 * @param size
	 * @param padChar
	 * @param pad
	 * @return
	 */
	public String formMessageElement(String element, int size, char padChar,
			char pad) {
		String stMsg = new String();
		String tempMsg = new String();
		try {
			// Text at least size characters long is cut to its first size characters; shorter text
			// is padded to size with padChar on the left when pad is L and on the right for any
			// other value, so ("8", 3, '0', 'L') gives 008 and ("1234", 3, '0', 'L') gives 123.
			if (element.length() >= size) {
				stMsg = element.substring(0, size);
			} else {
				for (int i = 0; i < size - element.length(); i++)
					tempMsg = tempMsg + padChar;
				if (pad == 'L')
					stMsg = tempMsg + element;
				else
					stMsg = element + tempMsg;
			}
		} catch (Exception e) {
			// A null element ends here, and the method returns an empty string.
			System.out.println("Exception in IBSUtils: formMessageElement():"
					+ e);
		}
		return stMsg;
	}

	/**
	 * This method forms PID block.
	 * 
	 * @param stEncodedBiometric
	 * @param stEncodedBiometric1
	 * @param stUID
	 * @param xmlVersion
	 * @return
	 * @throws IOException
	 */

	public byte[] formPIDXML(String stEncodedBiometric,
			String stEncodedBiometric1, String stUID, String xmlVersion)
			throws IOException {

		System.out.println("formPIDXML:entry");
		String xmlDeclaration = "<?xml version=" + "\"" + xmlVersion + "\"?>";
		String xmlns = "http://www.uidai.gov.in/authentication/uid-auth-request/1.0";
		// Timestamp.toString has the form yyyy-mm-dd hh:mm:ss.f, so characters 0 to 9 are the date
		// and 11 to 18 the time; joining them with T gives an XML dateTime with no fraction and no
		// zone.
		String currTime = new Timestamp((new Date()).getTime()).toString();
		String ts = currTime.substring(0, 10) + "T"
				+ currTime.substring(11, 19);
		byte[] bytest = null;
		FileInputStream fisa = null;

		try {
			StringBuffer bb = new StringBuffer();

			bb.append(xmlDeclaration + "\n");
			bb.append("<Pid ts=\"" + ts + "\" " + "ver=\"" + xmlVersion + "\" "
					+ "xmlns=\"" + xmlns + "\">\n");
			bb.append("<Demo>\n");
			bb.append("<Pi ms=\"E\"/>\n");
			bb.append("</Demo>\n");

			bb.append("<Bios>\n");
			// The template strings are inserted without XML escaping, so they must already be
			// XML-safe text such as Base64.
			bb.append("<Bio type=\"FMR\">" + stEncodedBiometric + "</Bio>\n");
			bb.append("<Bio type=\"FMR\">" + stEncodedBiometric1 + "</Bio>\n");

			bb.append("</Bios>\n");
			bb.append("</Pid>");

			System.out.println("dddddd");
			byte bb1[] = new byte[bb.length() - 1];

			System.out.println("bb.length()::" + bb.length());
			// getBytes uses the platform default charset, so for non-ASCII text the byte count can
			// differ from bb.length(); the loop below copies exactly that byte count.
			bb1 = bb.toString().getBytes();
			System.out.println("bb1.length():" + bb1.length);
			System.out.println("bb1::" + bb1);
			bytest = new byte[bb1.length];
			for (int bb2 = 0; bb2 < bb1.length; bb2++) {
				bytest[bb2] = bb1[bb2];
			}

		} catch (Exception e) {
			// On failure the stack trace is printed and null is returned.
			e.printStackTrace();
		} finally {
			if (fisa != null) {
				fisa.close();
			}

			fisa = null;
		}

		System.out.println("formPIDXML:exit");
		return bytest;
	}

	public byte[] formPIDproto(byte[] fp1,
			 byte[] fp2, String stUID, String xmlVersion) {

		System.out.println("formPIDproto");
		
		byte[] res=null;
		
		try{
		Auth.Pid.Builder pidBuilder = Auth.Pid.newBuilder();
		
		// setting the attribute field for Pid
		Calendar calendar = GregorianCalendar.getInstance();
		// Calendar.MONTH counts from zero, hence the +1 before the values are built into XML
		// dateTime text.
		pidBuilder.setTs(XMLGregorianCalendarImpl.createDateTime(
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND)).toString());

		pidBuilder.setVer(xmlVersion);

		Auth.Demo.Builder demo  = Auth.Demo.newBuilder();
		Auth.Pi.Builder  pi   = Auth.Pi.newBuilder();
		// The Demo block carries only a Pi whose ms is E.
		pi.setMs(Auth.Ms.E);
		demo.setPi(pi);

		pidBuilder.setDemo(demo);

		Auth.Bios.Builder bios  = Auth.Bios.newBuilder();
		 Auth.Bio.Builder bio1 = Auth.Bio.newBuilder();
		bio1.setType(Auth.BioType.FMR);
		
		// ByteString.copyFrom copies the raw template bytes, so a null template throws here and
		// the catch makes the method return null.
		bio1.setContent(ByteString.copyFrom(fp1));
		bio1.setPosh(Auth.Position.UNKNOWN);
		bios.addBio(bio1);
		bio1 = null;
		
		Auth.Bio.Builder bio2 = Auth.Bio.newBuilder();
		bio2.setType(Auth.BioType.FMR);
		bio2.setContent(ByteString.copyFrom(fp2));
		bio2.setPosh(Auth.Position.UNKNOWN);
		bios.addBio(bio2);
		bio2 = null;
		pidBuilder.setBios(bios);
		// toByteArray gives the protobuf wire encoding that formUIDData both encrypts and hashes.
		Auth.Pid sample = pidBuilder.build();
		res = sample.toByteArray();
		}catch(Exception e){
			e.printStackTrace();
		}
		System.out.println("formPIDproto:Exit");
		return res;
	}

	/**
	 * @param stUIDDE127 the stUIDDE127 to set
	 */
	public static void setStUIDDE127(String stUIDDE127) {
		AESTestApplet.stUIDDE127 = stUIDDE127;
	}

	/**
	 * @return the stUIDDE127
	 */
	public static String getStUIDDE127() {
		return stUIDDE127;
	}

	public static String getHexString(byte[] b) throws Exception {
		String result = "";
		for (int i = 0; i < b.length; i++) {
			// Adding 0x100 forces three hex digits, and dropping the first keeps two: byte -1
			// becomes 0x1ff, giving ff, and byte 5 becomes 0x105, giving 05.
			result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
		}
		return result;
	}

	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			// Each pair of hex digits makes one byte, so "1A" gives (1 << 4) + 10 = 26; an
			// odd-length string throws StringIndexOutOfBoundsException at the last pair.
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
					.digit(s.charAt(i + 1), 16));
		}
		return data;
	}
}
