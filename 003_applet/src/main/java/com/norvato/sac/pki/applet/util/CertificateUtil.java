package com.norvato.sac.pki.applet.util;

import com.norvato.sac.pkcs11.util.Pkcs11Operations;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.io.StringWriter;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import org.bouncycastle.openssl.PEMWriter;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;
import org.json.simple.JSONObject;

/**
 * 憑證工具類
 *
 */
public class CertificateUtil {

	/**
	 * Certificate-policy OID to display name; it is filled here and not read by the methods shown.
	 */
	private static Hashtable<String, String> OID_NAMES;
	private static Hashtable<String, String> ISSUER_NAMES;
	
	static {
		OID_NAMES = new Hashtable<String, String>();
		OID_NAMES.put("2.16.886.1.100.3.2.1.1", "政府機關");
		OID_NAMES.put("2.16.886.1.100.3.2.1.2", "政府單位");
		OID_NAMES.put("2.16.886.1.100.3.2.2.1.1", "公司");
		OID_NAMES.put("2.16.886.1.100.3.2.3.3.1", "分公司");
		OID_NAMES.put("2.16.886.1.100.3.2.3.1", "商號");
		OID_NAMES.put("2.16.886.1.100.3.2.2.2.1", "社團法人");
		OID_NAMES.put("2.16.886.1.100.3.2.2.2.2", "財團法人");
		OID_NAMES.put("2.16.886.1.100.3.2.11", "學校");
		OID_NAMES.put("2.16.886.1.100.3.2.3.4", "自由職業事務所");
		OID_NAMES.put("2.16.886.1.100.3.2.49", "其他組織或團體");
		OID_NAMES.put("2.16.886.1.100.3.1.1", "國民");
		OID_NAMES.put("2.16.886.1.100.3.3.1", "Server AP");
		
		ISSUER_NAMES = new Hashtable<String, String>();
		// Keys must equal the issuer DN text from getIssuerDN().getName() exactly, including
		// order, spacing and separators.
		ISSUER_NAMES.put("OU=工商憑證管理中心, O=行政院, C=TW", "MOEACA");
		ISSUER_NAMES.put("OU=內政部憑證管理中心, O=行政院, C=TW", "MOICA");
		ISSUER_NAMES.put("OU=政府憑證管理中心, O=行政院, C=TW", "GCA");
		ISSUER_NAMES.put("OU=組織及團體憑證管理中心, O=行政院, C=TW", "XCA");
		ISSUER_NAMES.put("OU=政府測試憑證管理中心, O=行政院, C=TW", "GTESTCA");
	}
	
	/**
	 * 取得發憑證機構
	 * @param x509Certificate
	 * @return
	 */
	public static String getIssuerName(X509Certificate x509Certificate) {
		if (x509Certificate == null)
			return "NULL Certificate";

		// Matching is an exact string lookup, so any DN written in a different form returns
		// "UNKNOWN".
		final String principal = x509Certificate.getIssuerDN().getName();
		final String result = ISSUER_NAMES.get(principal);
		
		return null == result ? "UNKNOWN" : result;
	}
	
	/**
	 * 取得延伸欄位 2.5.29.9 中 OID 2.16.886.1.100.2.2 之文字值
	 * @param x509Certificate
	 * @return
	 */
	public static String getCertExtensionText2_2 (X509Certificate x509Certificate) {
		if (x509Certificate == null)
			return "NULL Certificate";
		
		// The bytes returned are the DER OCTET STRING that wraps the extension, and the search
		// below runs over them as raw bytes without parsing.
		byte[] extValue = x509Certificate.getExtensionValue("2.5.29.9");
		if (extValue == null)
			return null;

		try {
			// Oid.getDER gives the full encoding, tag and length included, so a match lands on the
			// start of the OID element.
			byte[] oid = new Oid("2.16.886.1.100.2.2").getDER();
			
			int oidIndex = indexOfBytes (extValue, oid);
			
			if (oidIndex == -1)
				return null;
			
			// Skips the OID and four more header bytes. For example, an OID of 9 DER bytes found
			// at index 20 puts the text at 33, with its length taken from byte 32.
			int offset = oidIndex + oid.length + 4;
			int len = extValue[offset-1];

			// Decodes with the platform default charset; this method returns an empty string on
			// GSSException, while the sibling text readers return null.
			return new String (extValue, offset, len);
		} catch (GSSException e) {
			return "";
		}
	}
	
	/**
	 * 取得延伸欄位 2.5.29.9 中 OID 2.16.886.1.100.2.102 之 OID 值
	 * @param x509Certificate
	 * @return
	 */
	public static String getCertExtensionOid2_102(X509Certificate x509Certificate)
	{
		if (x509Certificate == null)
			return "NULL Certificate";
		
		try {
			byte[] extValue = x509Certificate.getExtensionValue("2.5.29.9");
			if (extValue == null)
				return null;

			byte[] oid = new Oid("2.16.886.1.100.2.102").getDER();
			int oidIndex = indexOfBytes(extValue, oid);
			if (oidIndex == -1)
				return null;
			
			// Only two header bytes follow this OID before the nested value, so the value's length
			// sits directly after the OID.
			int offset = oidIndex + oid.length + 2;
			int len = extValue[offset-1];
			byte[] buf = new byte[len];
			System.arraycopy (extValue, offset, buf, 0, len);
			// The copied bytes are parsed as an Oid and returned in dotted form; a parse failure
			// returns an empty string.
			return new Oid(buf).toString();
		} catch (GSSException e) {
			return "";
		}
	}
	
	/**
	 * 取得延伸欄位 2.5.29.9 中 OID 2.16.886.1.100.2.101 之文字值
	 * @param x509Certificate
	 * @return
	 */
	public static String getCertExtensionText2_101(X509Certificate x509Certificate) {
		if (x509Certificate == null)
			return "NULL Certificate";

		try {
			byte[] extValue = x509Certificate.getExtensionValue("2.5.29.9");
			if (extValue == null)
				return null;

			byte[] oid = new Oid("2.16.886.1.100.2.101").getDER();
			int oidIndex = indexOfBytes (extValue, oid);
			
			if (oidIndex == -1)
				return null;
			
			int offset = oidIndex + oid.length + 4;
			int len = extValue[offset-1];

			return new String (extValue, offset, len);
		} catch (GSSException e) {
			return null;
		}
	}
	
	/**
	 * 取得延伸欄位 2.5.29.9 中 OID 2.16.886.1.100.2.51 之文字值
	 * @param x509Certificate
	 * @return
	 */
	public static String getCertExtensionText2_51(X509Certificate x509Certificate) {
		if (x509Certificate == null)
			return "NULL Certificate";

		try {
			byte[] extValue = x509Certificate.getExtensionValue("2.5.29.9");
			if (extValue == null)
				return null;
			byte[] oid = new Oid("2.16.886.1.100.2.51").getDER();
			int oidIndex = indexOfBytes (extValue, oid);
			if (oidIndex == -1)
				return null;
			
			int offset = oidIndex + oid.length + 4;
			int len = extValue[offset-1];
	
			return new String (extValue, offset, len);
		} catch (GSSException e) {
			return null;
		}
	}
	
	
	/**
	 * 取得捅證資訊
	 * @param module
	 * @param passwd
	 * @param type
	 * @return
	 * @throws Exception
	 */
	public static X509Certificate getCertificate(Module module, String passwd, int type) throws Exception {
		long[] slotIDs = Pkcs11Operations.getTokenSlotIds(module);
		
		// More than one token slot is refused, and the call fails instead of picking one.
		if(slotIDs != null && slotIDs.length > 1) {
			/**
			 * CKR_CHT_AMBIGUOUS_TOKEN_FOUND
			 */
			throw new DeviceErrorException(0x80000001L, "CKR_CHT_AMBIGUOUS_TOKEN_FOUND");
		}
		// With exactly one slot, its ID goes to the session lookup, which does the work.
		return getCertificateFromSession(module, passwd, (int)slotIDs[0], type);
	}

	/**
	 * 取得捅證{session}
	 * @param module
	 * @param passwd
	 * @param certSlotID
	 * @param type
	 * @return
	 * @throws Exception
	 */
	public static X509Certificate getCertificateFromSession(Module module, String passwd, int certSlotID, int type) throws Exception {
		Session session = null;
		X509Certificate x509Certificate = null;
			
		try {	
			// The two booleans open a serial, read-only session, which is enough for finding
			// objects.
			session = Pkcs11Operations.getToken(module, certSlotID).openSession(true, false, null, null);
		
			// Login is skipped for a null or empty password, so only publicly visible objects can
			// be found.
			if (null != passwd && passwd.length() > 0)
				Pkcs11TokenUtil.login(session, false, passwd.toCharArray());

			// Type 1 searches for label "cert1" and type 2 for "cert2"; any other type returns
			// null without searching.
			if(1 == type)
				x509Certificate = Pkcs11Operations.findCertificate(session, new X509PublicKeyCertificate(), "cert1");
			else if(2 == type)
				x509Certificate = Pkcs11Operations.findCertificate(session, new X509PublicKeyCertificate(), "cert2");
		} finally {
			// The session is closed even when lookup or login throws, and a failure while closing
			// is only printed so the original result or exception still goes out.
			try {
				if (null != session)
					session.closeSession();
			} catch (TokenException e) {
				e.printStackTrace();
			}
		}
		return x509Certificate;
	}
	
	/**
	 * 取得捅證資訊
	 * @param module
	 * @param passwd
	 * @param type
	 * @return
	 * @throws Exception
	 */
	public static String getCertificatePem(Module module, String passwd, int type) throws Exception {
		final X509Certificate x509Certificate = getCertificate(module, passwd, type);
		if (null == x509Certificate)
			return "";
		
		final StringWriter stringWriter = new StringWriter();
		final PEMWriter pemWriter = new PEMWriter(stringWriter);
		
		final String result;
		
		pemWriter.writeObject(x509Certificate);
		// PEMWriter buffers its output, so it must be closed (flushed) before the StringWriter is
		// read, or the text could be incomplete.
		pemWriter.close();
		
		result = stringWriter.toString();
		
		return result;
	}

	/**
	 * 取得捅證資訊{session}
	 * @param module
	 * @param passwd
	 * @param certSlotID
	 * @param type
	 * @return
	 * @throws Exception
	 */
	public static String getCertificatePemFromSession(Module module, String passwd, int certSlotID, int type) throws Exception {

		X509Certificate x509Certificate = getCertificateFromSession(module, passwd, certSlotID, type);
		if (null == x509Certificate)
			return "";
		
		StringWriter stringWriter = new StringWriter();
		PEMWriter pemWriter = new PEMWriter(stringWriter);
		
		String result = "";
		
		pemWriter.writeObject (x509Certificate);
		pemWriter.close();
		
		result = stringWriter.toString();
		
		return result;
	}
	
	/**
	 * 取得憑證資訊(以 Json 呈現)
	 * @param module
	 * @param passwd
	 * @param type
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public static String getCertificateJson(Module module, String passwd, int type) throws Exception {
		X509Certificate x509Certificate = getCertificate(module, passwd, type);
		if (null == x509Certificate)
			return "";
		
		JSONObject jRoot = new JSONObject();
		
		jRoot.put("issuerDN", x509Certificate.getIssuerDN().toString());
		jRoot.put("subjectDN", x509Certificate.getSubjectDN().toString());
		// The serial number is written in lowercase hex, so 255 becomes "ff".
		jRoot.put("serialNumber", x509Certificate.getSerialNumber().toString(16));
		jRoot.put("notAfter", x509Certificate.getNotAfter().toString());
		jRoot.put("notBefore", x509Certificate.getNotBefore().toString());

		// Indexes follow the X.509 key usage bit order: 0 is digitalSignature, 2 keyEncipherment
		// and 3 dataEncipherment.
		jRoot.put("digitalSignature", x509Certificate.getKeyUsage()[0]);
		jRoot.put("keyEncipherment", x509Certificate.getKeyUsage()[2]);
		jRoot.put("dataEncipherment", x509Certificate.getKeyUsage()[3]);

		return jRoot.toJSONString();
	}
	
	/**
	 * 搜尋 oid 位元組序列於 bArray 中的起始位置, 找不到時回傳 -1
	 * @param bArray
	 * @param oid
	 * @return
	 */
	private static int indexOfBytes (byte[] bArray, byte[] oid)
	{
		int i=0;
		// Naive first-match search: for {5,6,7,8} and {6,7}, i runs over 0 and 1 and returns 1.
		for (i = 0; i < bArray.length-oid.length; i ++) {
			int j=0;
			for (j = 0; j < oid.length; j ++) {
				if (bArray[(i+j)] != oid[j]) {
					break;
				}
			}
			
			// j reaches oid.length only when the inner loop finished without a mismatch, meaning
			// the whole pattern matched at i.
			if (j == oid.length) {
				return i;
			}
		}
		return -1;
	}
}
