/*
 * Static helpers that run cryptography against tokens of a PKCS#11 module: finding RSA keys by
 * attribute templates, logging in, reading slot and token details, signing and verifying raw or
 * CMS data, and CMS or raw RSA encryption and decryption. The key-using operations each open a
 * read-only session on the chosen token, log in with the user PIN, do their work, and close the
 * session in a finally block, so no session outlives a call. Several public entry points first
 * refuse a module that reports more than one token and then work on the one slot id it reports.
 * Certificates are looked up by the labels cert1 for signing and cert2 for encryption, and results
 * travel as PEM or Base64 text.
 */
package com.norvato.sac.pki.applet.util;

import com.norvato.sac.cms.keywrap.Pkcs11DecryptRecipient;
import com.norvato.sac.cms.keywrap.Pkcs11CmsSignerBuilder;
import com.norvato.sac.pkcs11.util.Pkcs11Operations;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.SlotInfo;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.bc.BcCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;

public class Pkcs11TokenUtil extends Pkcs11Operations {

	/**
	 * Builds a template for token-resident RSA private keys with the decrypt flag set and returns
	 * the single match that findObject yields, cast to RSAPrivateKey.
	 */
	public static RSAPrivateKey findPrivateDecryptKey(Session session)
			throws TokenException {
		RSAPrivateKey template = new RSAPrivateKey();
		template.getToken().setBooleanValue(true);
		template.getDecrypt().setBooleanValue(true);
		return (RSAPrivateKey) findObject(session, template);
	}

	/**
	 * Uses the same decrypt-key template but collects every match; it returns null rather than an
	 * empty array when nothing matches, so callers must check for null.
	 */
	public static RSAPrivateKey[] findPrivateDecryptKeys(Session session)
			throws TokenException {
		RSAPrivateKey template = new RSAPrivateKey();
		template.getToken().setBooleanValue(true);
		template.getDecrypt().setBooleanValue(true);
		Object[] objects = findObjects(session,
				template);
		// A null result from findObjects and an empty one are treated alike.
		if (objects != null && objects.length > 0) {
			List<RSAPrivateKey> list = new ArrayList<RSAPrivateKey>();
			for (Object key : objects) {
				list.add((RSAPrivateKey) key);
			}
			return list.toArray(new RSAPrivateKey[list.size()]);
		} else {
			return null;
		}
	}

	/**
	 * Template for token objects with the encrypt flag set; the match comes back cast to
	 * RSAPublicKey.
	 */
	public static RSAPublicKey findPublicEncryptKey(Session session)
			throws TokenException {
		RSAPublicKey template = new RSAPublicKey();
		template.getToken().setBooleanValue(true);
		template.getEncrypt().setBooleanValue(true);
		return (RSAPublicKey) findObject(session, template);
	}

	/**
	 * Signing-key lookup used by the signing paths in this class; only the token and sign flags
	 * are constrained, so with several signing keys on a token the key chosen is whichever
	 * findObject returns.
	 */
	public static RSAPrivateKey findPrivateSignKey(Session session)
			throws TokenException {
		RSAPrivateKey template = new RSAPrivateKey();
		template.getToken().setBooleanValue(true);
		template.getSign().setBooleanValue(true);
		return (RSAPrivateKey) findObject(session, template);
	}

	/**
	 * Template for token public keys with the verify flag set.
	 */
	public static RSAPublicKey findPublicVerifyKey(Session session)
			throws TokenException {
		RSAPublicKey template = new RSAPublicKey();
		template.getToken().setBooleanValue(true);
		template.getVerify().setBooleanValue(true);
		return (RSAPublicKey) findObject(session, template);
	}

	/**
	 * Wraps session login so that a wrong PIN surfaces as a DeviceErrorException carrying the
	 * session's device error code, while any other PKCS11Exception is rethrown unchanged.
	 */
	public static void login(Session session, boolean isSo, char[] password)
			throws TokenException, DeviceErrorException {
		try {
			session.login(isSo, password);
		} catch (PKCS11Exception e) {
			// The test is on the exception message text, so an exception is translated only when
			// its message is exactly CKR_PIN_INCORRECT.
			if ("CKR_PIN_INCORRECT".equals(e.getMessage())) {
				throw new DeviceErrorException(session.getSessionInfo()
						.getDeviceError(), e);
			} else {
				throw e;
			}
		}
	}

	/**
	 * The index selects a token through Pkcs11Operations.getToken, and the label is read from that
	 * token's info.
	 */
	public static String getTokenLabel(Module module, int index)
			throws TokenException {
		return Pkcs11Operations.getToken(module, index).getTokenInfo().getLabel();
	}

	public static long[] getTokenIds(Module module) throws TokenException {
		return Pkcs11Operations.getTokenSlotIds(module);
	}

	public static String getSlotDescription(Module module, int index)
			throws TokenException {
		Slot slot = Pkcs11Operations.getToken(module, index).getSlot();
		// UTF-8 decoding is switched on for this slot before its info is read; getSlotDescriptions
		// does not do this for its slots.
		slot.setUtf8Encoding(true);
		SlotInfo info = slot.getSlotInfo();
		return info.getSlotDescription();
	}

	public static String[] getSlotDescriptions(Module module)
			throws TokenException {
		// Every slot the module lists is covered, in list order, so each position in the result
		// matches the slot's position.
		Slot[] slots = Pkcs11Operations.getSlots(module);
		
		String[] slotDescs = new String[slots.length];
		for (int i = 0; i < slots.length; i++) {
			SlotInfo info = slots[i].getSlotInfo();
			slotDescs[i] = info.getSlotDescription();
		}
		return slotDescs;
	}
	

	/**
	 * Logs in to the single token and returns true when its cert1 certificate is currently valid
	 * and its holder-id extension matches the end of the given identification.
	 */
	public static boolean verifyCertificateOwner(Module module, String pin,
			String identification) throws TokenException, DeviceErrorException,
			CertificateException {
		boolean result = false;
		Session session = null;
		try {
			long[] slotIds = Pkcs11Operations.getTokenSlotIds(module);
			// More than one token is refused, so the login and certificate lookup cannot act on a
			// different card than the caller meant.
			if (slotIds != null && slotIds.length > 1) {
				throw new DeviceErrorException(-0x7FFFFFFFL,
						"CKR_CHT_AMBIGUOUS_TOKEN_FOUND");
			}
			session = Pkcs11Operations.getToken(module, (int) slotIds[0]).openSession(true, false,
					null, null);
			login(session, false, pin.toCharArray());

			X509Certificate certificate = Pkcs11Operations.findCertificate(
					session, new X509PublicKeyCertificate(), "cert1");
			// checkValidity throws CertificateException for an expired or not-yet-valid
			// certificate, so the call fails rather than returning false.
			certificate.checkValidity();

			String issuer = CertificateUtil.getIssuerName(certificate);
			// The issuer name decides which certificate extension holds the holder id; for any
			// other issuer the result stays false.
			if ("MOICA".equalsIgnoreCase(issuer))// 自然人憑證
			{
				String extension51 = CertificateUtil.getCertExtensionText2_51(certificate);
				// endsWith lets the extension hold only the trailing part of the identification,
				// e.g. extension text 1234 matches identification A0001234.
				if (identification.endsWith(extension51)) {
					result = true;
				}
			} else if ("MOEACA".equalsIgnoreCase(issuer)) // 工商憑證
			{
				String extension101 = CertificateUtil.getCertExtensionText2_101(certificate);
				if (identification.endsWith(extension101)) {
					result = true;
				}
			}

		} finally {
			// Closing in finally frees the session even when login or the lookup fails; a close
			// failure is only printed, so it cannot mask the original exception.
			try {
				if (null != session) {
					session.closeSession();
				}
			} catch (TokenException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * PEM-encodes the whole CMS ContentInfo, so the text carries the signed login info together
	 * with the signer certificate.
	 */
	public static String exportCertificatesPem(Module module, String pin)
			throws Exception {
		CMSSignedData holders = loadCertificateStore(module, pin);
		java.io.StringWriter sw = new java.io.StringWriter();
		PEMWriter pw = new PEMWriter(sw);
		pw.writeObject(holders.toASN1Structure());
		pw.close();
		return sw.toString();
	}

	/**
	 * Signs the login information of the token certificate and exports the
	 * CMS signed data as PEM text.
	 */
	public static String exportCertificatesPem(Module module, String pin,
			int slotIndex) throws Exception {
		// An empty string, not null, is returned when no signed data comes back.
		String result = "";
		CMSSignedData holders = readCertificateStore(module, pin, slotIndex);
		if (null != holders) {
			java.io.StringWriter sw = new java.io.StringWriter();
			PEMWriter pw = new PEMWriter(sw);
			pw.writeObject(holders.toASN1Structure());
			pw.close();
			result = sw.toString();
		}
		return result;
	}

	/**
	 * Refuses modules reporting more than one token, then passes the one slot id, cast to int, to
	 * readCertificateStore as its token index.
	 */
	private static CMSSignedData loadCertificateStore(Module module, String pin)
			throws Exception {
		long[] slotIds = Pkcs11Operations.getTokenSlotIds(module);
		if (slotIds != null && slotIds.length > 1) {
			throw new DeviceErrorException(-0x7FFFFFFFL,
					"CKR_CHT_AMBIGUOUS_TOKEN_FOUND");
		}

		return readCertificateStore(module, pin, (int) slotIds[0]);
	}

	private static CMSSignedData readCertificateStore(Module module, String pin, int slotIndex)
			throws Exception {

		Session session = null;
		try {
			session = Pkcs11Operations.getToken(module, slotIndex).openSession(true,
					false, null, null);
			login(session, false, pin.toCharArray());

			X509Certificate certificate = Pkcs11Operations.findCertificate(
					session, new X509PublicKeyCertificate(), "cert1");

			// The signed content is the login text from buildLoginInfo, which includes the current
			// time, so each call signs different bytes.
			String loginInfo = buildLoginInfo(certificate);
			CMSSignedDataGenerator cmsSignedDataGen = new CMSSignedDataGenerator();
			List<X509Certificate> certList = new ArrayList<X509Certificate>();
			CMSProcessableByteArray msg = new CMSProcessableByteArray(
					loginInfo.getBytes("UTF-8"));
			certList.add(certificate);

			JcaCertStore certStore = new JcaCertStore(certList);

			RSAPrivateKey privateKey = findPrivateSignKey(session);
			// The private key is found by its sign flag and handed to Pkcs11CmsSignerBuilder with
			// SHA-1 RSA PKCS#1, so the signature is made through this session; generate therefore
			// has to run before the finally block closes it.
			cmsSignedDataGen.addSignerInfoGenerator(new Pkcs11CmsSignerBuilder().sign(
					session, Mechanism.get(PKCS11Constants.CKM_SHA1_RSA_PKCS),
					privateKey, certificate));
			cmsSignedDataGen.addCertificates(certStore);

			// Passing true encapsulates the login text inside the signed data, which is what
			// readPemContent later extracts.
			CMSSignedData cmsSignedData = cmsSignedDataGen.generate(msg, true);
			return cmsSignedData;
		} finally {
			try {
				if (null != session) {
					session.closeSession();
				}
			} catch (TokenException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Build CMS signing message.
	 */
	public static String buildLoginInfo(X509Certificate certificate) {
		LoginInfo loginInfo = new LoginInfo();
		// The serial is written as lowercase hex with no prefix or leading zeros, e.g. serial 255
		// becomes ff.
		loginInfo.setSerialNumber(certificate.getSerialNumber().toString(16));
		loginInfo.setSubjectDN(certificate.getSubjectDN().toString());
		loginInfo.setIssuerDN(certificate.getIssuerDN().toString());
		// The signing time comes from the local clock when the text is built, not from the
		// certificate.
		loginInfo.setSignDateTime(new Date());
		return loginInfo.toString();
	}

	/**
	 * Read the signed content of a CMS PEM text.
	 */
	public static String readPemContent(String pem) throws Exception {

		String result = "";
		java.io.StringReader content = new java.io.StringReader(pem);
		PEMParser pemReader = new PEMParser(
				content);

		try {
			// Only the first PEM object is read; when it is not a CMS ContentInfo the method
			// returns an empty string.
			Object object = pemReader.readObject();
			if (object instanceof ContentInfo) {
				CMSSignedData cmsSignedData = new CMSSignedData((ContentInfo) object);

				// The signed data is re-parsed from its encoding as a stream so the encapsulated
				// content can be read; no signature is checked here.
				CMSSignedDataParser signedContent = new CMSSignedDataParser(
						new JcaDigestCalculatorProviderBuilder().build(),
						cmsSignedData.getEncoded());
				// Content is decoded as UTF-8 one character at a time, matching the encoding used
				// when the login text was signed.
				java.io.InputStreamReader rd = new java.io.InputStreamReader(signedContent.getSignedContent().getContentStream(), "UTF-8");
				java.io.StringWriter sw = new java.io.StringWriter();
				int c = 0;
				while ((c = rd.read()) != -1) {
					sw.write(c);
				}
				result = sw.toString();
			}
		} finally {
			if (null != pemReader) {
				try {
					pemReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Verify CMS signing message.
	 */
	public static boolean verifyCmsPem(String pem) throws Exception {
		boolean result = false;
		java.io.StringReader content = new java.io.StringReader(pem);
		PEMParser pemReader = new PEMParser(
				content);

		try {
			// PEM that does not hold a ContentInfo gives false; signers are matched only against
			// certificates embedded in the message, and no certificate path is built here.
			Object object = pemReader.readObject();
			if (object instanceof ContentInfo) {
				CMSSignedData cmsSignedData = new CMSSignedData((ContentInfo) object);

				Store certs = cmsSignedData.getCertificates();

				// verifySignatures asks SignerBuilder for a verifier per signer and is true only
				// when every signer verifies.
				result = cmsSignedData.verifySignatures(new SignerBuilder(certs));
			}
		} finally {
			if (null != pemReader) {
				try {
					pemReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	/**
	 * The serial number is read from the token info of the token at slotIndex, with no login.
	 */
	public static String getTokenSerialNumber(Module module, int slotIndex)
			throws TokenException {
		return Pkcs11Operations.getToken(module, slotIndex).getTokenInfo()
				.getSerialNumber();
	}

	public static String signDataBase64(Module module, String data,
			String pin, int slotIndex) throws Exception {
		// After the single-token check, the UTF-8 bytes are signed on the one reported slot and
		// the raw signature is Base64-encoded.
		long[] slotIds = getTokenSlotIds(module);
		if (slotIds != null && slotIds.length > 1) {
			throw new DeviceErrorException(-0x7FFFFFFFL,
					"CKR_CHT_AMBIGUOUS_TOKEN_FOUND");
		}
		return Base64.toBase64String(signBytes(module, data.getBytes("UTF-8"), pin, (int) slotIds[0]));
	}

	private static byte[] signBytes(Module module, byte[] data, String pin,
			int slotIndex) throws Exception {
		Session session = null;
		try {

			session = getToken(module, slotIndex).openSession(true, false,
					null, null);
			login(session, false, pin.toCharArray());
			RSAPrivateKey privateKey = findPrivateSignKey(session);
			// CKM_SHA1_RSA_PKCS has the token hash the data with SHA-1 and apply PKCS#1 v1.5
			// padding, so the data is passed whole, not pre-hashed.
			return sign(session, privateKey, Mechanism.get(PKCS11Constants.CKM_SHA1_RSA_PKCS),
					data);
		} finally {
			try {
				if (null != session) {
					session.closeSession();
				}
			} catch (TokenException e) {
				e.printStackTrace();
			}
		}
	}

	public static boolean verifySignature(Module module, String data,
			String signatureBase64, String pin, int slotIndex)
			throws Exception {
		long[] slotIds = getTokenSlotIds(module);
		if (slotIds != null && slotIds.length > 1) {
			throw new DeviceErrorException(-0x7FFFFFFFL,
					"CKR_CHT_AMBIGUOUS_TOKEN_FOUND");
		}

		// The signature arrives as Base64 and is decoded before any session opens; the data is
		// taken as UTF-8 bytes, matching signDataBase64.
		byte[] signature = Base64.decode(signatureBase64);
		return verifyBytesSignature(module, data.getBytes("UTF-8"), signature, pin,
				(int) slotIds[0]);
	}

	private static boolean verifyBytesSignature(Module module, byte[] data,
			byte[] signature, String pin, int slotIndex) throws Exception {
		Session session = null;

		try {
			session = getToken(module, slotIndex).openSession(true, false, null,
					null);
			login(session, false, pin.toCharArray());

			// Verification is done with SHA1withRSA against certificate number 1 read through
			// CertificateUtil; the logged-in session opened here is not passed to that lookup.
			return verify(CertificateUtil.getCertificateFromSession(module, null, slotIndex, 1),
					"SHA1withRSA", data, signature);
		} finally {
			try {
				if (null != session) {
					session.closeSession();
				}
			} catch (TokenException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Produces attached CMS signed data as PEM, with the cert1 certificate embedded so
	 * verifyCmsPem can check it without the token.
	 */
	public static String signCms(Module module, String data, String pin, int slotIndex)
			throws Exception {
		long[] slotIds = getTokenSlotIds(module);
		if (slotIds != null && slotIds.length > 1) {
			throw new DeviceErrorException(-0x7FFFFFFFL,
					"CKR_CHT_AMBIGUOUS_TOKEN_FOUND");
		}

		CMSSignedData cmsSignedData = createCmsSignedData(module, data.getBytes("UTF-8"), pin,
				(int) slotIds[0]);
		java.io.StringWriter sw = new java.io.StringWriter();
		PEMWriter pw = new PEMWriter(sw);
		pw.writeObject(cmsSignedData.toASN1Structure());
		pw.close();
		return sw.toString();
	}

	/**
	 * Same check as verifyCmsPem but declares only IOException and CMSException, so callers need
	 * not catch a general Exception.
	 */
	public static boolean verifyCmsPemStrict(String pem)
			throws IOException, CMSException {
		boolean result = false;
		java.io.StringReader content = new java.io.StringReader(pem);
		PEMParser pemReader = new PEMParser(
				content);

		try {
			Object object = pemReader.readObject();
			if (object instanceof ContentInfo) {
				CMSSignedData cmsSignedData = new CMSSignedData((ContentInfo) object);

				Store certs = cmsSignedData.getCertificates();

				result = cmsSignedData.verifySignatures(new SignerBuilder(certs));
			}
		} finally {
			if (null != pemReader) {
				try {
					pemReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	/**
	 * Builds signed data for arbitrary bytes the same way readCertificateStore does for login
	 * text: cert1 certificate, token sign key, SHA-1 RSA, content encapsulated.
	 */
	private static CMSSignedData createCmsSignedData(
			Module module, byte[] data, String pin, int slotIndex) throws Exception {
		Session session = null;
		X509Certificate certificate = null;
		RSAPrivateKey privateKey = null;
		try {
			session = getToken(module, slotIndex)
					.openSession(true, false, null, null);
			login(session, false, pin.toCharArray());

			certificate = Pkcs11Operations.findCertificate(
					session, new X509PublicKeyCertificate(), "cert1");

			CMSSignedDataGenerator cmsSignedDataGen = new CMSSignedDataGenerator();
			List<X509Certificate> certList = new ArrayList<X509Certificate>();
			CMSProcessableByteArray msg = new CMSProcessableByteArray(data);
			certList.add(certificate);

			JcaCertStore certStore = new JcaCertStore(certList);

			privateKey = findPrivateSignKey(session);
			cmsSignedDataGen.addSignerInfoGenerator(new Pkcs11CmsSignerBuilder().sign(
					session, Mechanism.get(PKCS11Constants.CKM_SHA1_RSA_PKCS),
					privateKey, certificate));
			cmsSignedDataGen.addCertificates(certStore);

			CMSSignedData cmsSignedData = cmsSignedDataGen.generate(msg, true);
			return cmsSignedData;
		} finally {
			try {
				if (null != session) {
					session.closeSession();
				}
			} catch (TokenException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Envelopes the UTF-8 data for the token's own cert2 certificate and returns it as PEM, so
	 * decryptCms on the same token can open it.
	 */
	public static String encryptCms(Module module, String data, String pin, int slotIndex)
			throws Exception {
		long[] slotIds = getTokenSlotIds(module);
		if (slotIds != null && slotIds.length > 1) {
			throw new DeviceErrorException(-0x7FFFFFFFL,
					"CKR_CHT_AMBIGUOUS_TOKEN_FOUND");
		}

		CMSEnvelopedData cmsEnvelopedData = encryptBytes(module, data.getBytes("UTF-8"), pin,
				(int) slotIds[0]);
		java.io.StringWriter sw = new java.io.StringWriter();
		PEMWriter pw = new PEMWriter(sw);
		pw.writeObject(cmsEnvelopedData.toASN1Structure());
		pw.close();
		return sw.toString();
	}

	private static CMSEnvelopedData encryptBytes(Module module, byte[] data, String pin,
			int slotIndex) throws Exception {
		Session session = null;
		X509Certificate certificate = null;
		try {
			session = getToken(module, slotIndex)
					.openSession(true, false, null, null);
			login(session, false, pin.toCharArray());

			certificate = Pkcs11Operations.findCertificate(
					session, new X509PublicKeyCertificate(), "cert2");

			CMSProcessableByteArray msg = new CMSProcessableByteArray(data);

			CMSEnvelopedDataGenerator cmsEnvelopedDataGen = new CMSEnvelopedDataGenerator();
			// Encryption needs only the certificate's public key, so the key transport and the
			// AES-256-CBC content encryption run in software; the login still precedes the
			// certificate lookup.
			cmsEnvelopedDataGen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(certificate));

			CMSEnvelopedData cmsEnvelopedData = cmsEnvelopedDataGen.generate(msg,
					new BcCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).build());

			return cmsEnvelopedData;
		} finally {
			try {
				if (null != session) {
					session.closeSession();
				}
			} catch (TokenException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null when the PEM holds no ContentInfo or no recipient matches the token's cert2
	 * certificate; otherwise it returns the decrypted content decoded as UTF-8.
	 */
	public static String decryptCms(
			Module module, String pem, String pin, int slotIndex) throws Exception {
		String result = null;
		java.io.StringReader content = new java.io.StringReader(pem);
		PEMParser pemReader = new PEMParser(
				content);

		Session session = null;
		try {
			Object object = pemReader.readObject();
			if (object instanceof ContentInfo) {
				CMSEnvelopedData cmsEnvelopedData = new CMSEnvelopedData(
						(ContentInfo) object);

				session = getToken(module, slotIndex)
						.openSession(true, false, null, null);
				login(session, false, pin.toCharArray());

				X509Certificate certificate = Pkcs11Operations.findCertificate(
						session, new X509PublicKeyCertificate(), "cert2");

				// The recipient entry is selected by the identifiers JceKeyTransRecipientId takes
				// from cert2, after re-parsing the enveloped data from its encoding.
				RecipientInformation recipient = new CMSEnvelopedDataParser(cmsEnvelopedData.getEncoded()).getRecipientInfos()
						.get(new JceKeyTransRecipientId(
								certificate));

				if (recipient != null) {
					// All decrypt-capable keys are gathered, because the template cannot tell
					// which one belongs to cert2; the first that unwraps the content key is used.
					RSAPrivateKey[] decryptKeys = findPrivateDecryptKeys(session);

					byte[] recData = null;

					// try each decryption key until one succeeds
					Exception lastException = new PKCS11Exception(PKCS11Constants.CKR_SLOT_ID_INVALID);
					for (RSAPrivateKey key : decryptKeys) {
						try {
							recData = recipient
									.getContent(new Pkcs11DecryptRecipient(session, key, Mechanism.get(PKCS11Constants.CKM_RSA_PKCS)));
							break;
						} catch (Exception e) {
							lastException = e;
						}
					}
					// When every key failed, the failure from the last key tried is rethrown.
					if (recData == null) {
						throw lastException;
					}

					result = new String(recData, "UTF-8");
				}
			}
		} finally {
			// The session is closed before the PEM reader, and each close failure is only printed
			// so it cannot hide an earlier exception.
			try {
				if (null != session) {
					session.closeSession();
				}
			} catch (TokenException e) {
				e.printStackTrace();
			}
			if (null != pemReader) {
				try {
					pemReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	/**
	 * After the single-token check, the UTF-8 bytes are RSA-encrypted under certificate 2 and the
	 * ciphertext is Base64-encoded.
	 */
	public static String rsaEncryptBase64(Module module, String data,
			String pin, int slotIndex) throws Exception {
		long[] slotIds = getTokenSlotIds(module);
		if (slotIds != null && slotIds.length > 1) {
			throw new DeviceErrorException(-0x7FFFFFFFL,
					"CKR_CHT_AMBIGUOUS_TOKEN_FOUND");
		}
		return Base64.toBase64String(rsaEncryptBytes(module, data.getBytes("UTF-8"), pin,
				(int) slotIds[0]));
	}

	private static byte[] rsaEncryptBytes(Module module, byte[] data,
			String pin, int slotIndex) throws Exception {
		Session session = null;
		try {
			session = getToken(module, slotIndex)
					.openSession(true, false, null, null);
			login(session, false, pin.toCharArray());
			// Encryption uses the certificate's public key through encrypt with the JCA name RSA
			// rather than a token mechanism.
			return encrypt(CertificateUtil.getCertificateFromSession(module, null, slotIndex, 2),
					"RSA", data);
		} finally {
			try {
				if (null != session) {
					session.closeSession();
				}
			} catch (TokenException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Takes Base64 ciphertext and returns Base64 plaintext bytes rather than a decoded string,
	 * e.g. a plaintext of abc comes back as YWJj; no single-token check is made and slotIndex is
	 * used as given.
	 */
	public static String rsaDecryptBase64(Module module, String data,
			String pin, int slotIndex) throws Exception {
		String result = "";
		Session session = null;
		try {
			session = getToken(module, slotIndex)
					.openSession(true, false, null, null);
			login(session, false, pin.toCharArray());

			// Several decrypt keys may exist, so each is tried in turn and the first success ends
			// the loop.
			RSAPrivateKey[] decryptKeys = findPrivateDecryptKeys(session);
			byte[] recData = null;
			Exception lastException = new PKCS11Exception(PKCS11Constants.CKR_SLOT_ID_INVALID);
			for (RSAPrivateKey key : decryptKeys) {
				try {
					// The Base64 input is decoded again for each key tried, and CKM_RSA_PKCS runs
					// the decryption on the token.
					recData = decrypt(session, key,
							Mechanism.get(PKCS11Constants.CKM_RSA_PKCS), Base64
									.decode(data));
					break;
				} catch (Exception e) {
					lastException = e;
				}
			}
			if (recData == null) {
				throw lastException;
			}
			result = Base64.toBase64String(recData);
		} finally {
			try {
				if (null != session) {
					session.closeSession();
				}
			} catch (TokenException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

}
