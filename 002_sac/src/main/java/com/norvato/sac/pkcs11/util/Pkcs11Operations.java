/*
 * Static helpers over a PKCS#11 session and module. They locate keys and certificates by template,
 * run single-part encrypt, decrypt, sign, verify and digest operations on the token, encrypt and
 * verify with a certificate's public key through JCA, and look up slots and tokens. Each token
 * helper runs its init call and the matching single-part call back to back, so the session must
 * not already have an operation of that kind in progress. The find helpers mark the template as a
 * token object, which changes the caller's template, and close the search with findObjectsFinal
 * once the results are read.
 */
package com.norvato.sac.pkcs11.util;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.Storage;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class Pkcs11Operations {
	
	public static Key findKey(Session session, Key template, String label) throws TokenException{
		
		// Restricts the search to objects stored on the token; a null label leaves the template's
		// label attribute as it was.
		template.getToken().setBooleanValue(true);
		if(label !=  null)
			template.getLabel().setCharArrayValue(label.toCharArray());
		Key key = (Key) findObject(session, template);
		// A missing key is reported as a PKCS11Exception with the invalid key handle code, so
		// callers handle it like any other token error.
		if(key == null){
			throw new PKCS11Exception(PKCS11Constants.CKR_KEY_HANDLE_INVALID);
		}
		return key;
	}
	
	public static X509Certificate findCertificate(Session session, X509PublicKeyCertificate x509PublicKeyCertificate, String label) throws CertificateException, TokenException{

		x509PublicKeyCertificate.getToken().setBooleanValue(true);
		if(label !=  null)
			x509PublicKeyCertificate.getLabel().setCharArrayValue(label.toCharArray());
		X509PublicKeyCertificate certObj = (X509PublicKeyCertificate) findObject(session, x509PublicKeyCertificate);
		if(certObj == null){
			// The same invalid key handle code is used when no certificate matches.
			throw new PKCS11Exception(PKCS11Constants.CKR_KEY_HANDLE_INVALID);
		}
		
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		// The object's value attribute holds the DER-encoded certificate, which the JCA factory
		// parses here.
		X509Certificate certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certObj.getValue().getByteArrayValue()));
		
		return certificate;
	}

	/**
	 * No label is set here, so the template's other attributes decide which certificates are
	 * returned; if nothing matches, the result is an empty array.
	 */
	public static X509Certificate[] findCertificateChain(Session session, X509PublicKeyCertificate template) throws CertificateException, TokenException{
		
		List<X509Certificate> certificates = new ArrayList<>();
		
		template.getToken().setBooleanValue(true);
		
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		
		for(Object obj: findObjects(session, template)){
			X509Certificate certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(((X509PublicKeyCertificate)obj).getValue().getByteArrayValue()));
			certificates.add(certificate);
		}
		return certificates.toArray(new X509Certificate[certificates.size()]);
	}

	public static Object findObject(Session session, Storage template) throws TokenException{
		
		Object foundObject = null;
		
		session.findObjectsInit(template);
        // Only the first match is read, and any further matches are ignored.
        Object[] searchResult = session.findObjects(1);
        if(searchResult.length > 0){
        		foundObject = searchResult[0];
        }
        session.findObjectsFinal();
        
        return foundObject;
	}
	
	public static Object[] findObjects(Session session, Storage template) throws TokenException{

		List<Object> foundObjects = new ArrayList<>();
		Object[] searchResult = null;
		session.findObjectsInit(template);
        // Reads one object per call until the token returns an empty batch.
        while ((searchResult = session.findObjects(1)).length > 0) {
        		foundObjects.add(searchResult[0]);
        }
        session.findObjectsFinal();

        return foundObjects.toArray();
	}
	
	public static byte[] encrypt(Session session, Key key, Mechanism mechanism, byte[] data) throws TokenException{
		session.encryptInit(mechanism, key);
		return session.encrypt(data);
	}
	
	public static byte[] encrypt(X509Certificate certificate, String algorithm, byte[] data) throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException{
		
		Cipher cipher = Cipher.getInstance(algorithm);
		// Initialising with a certificate makes the cipher use its public key.
		cipher.init(Cipher.ENCRYPT_MODE, certificate);
		return cipher.doFinal(data);
	}

	public static byte[] decrypt(Session session, Key key, Mechanism mechanism, byte[] data) throws TokenException{
		session.decryptInit(mechanism, key);
		return session.decrypt(data);
	}

	public static byte[] sign(Session session, Key key, Mechanism mechanism, byte[] data) throws TokenException {
		session.signInit(mechanism, key);
		return session.sign(data);
	}
	
	// a failed verification is reported by the token as an exception
	public static boolean verify(Session session, Key key, Mechanism mechanism, byte[] data, byte[] signature) throws TokenException {
		// This overload never returns false, so callers must catch the exception to detect a bad
		// signature.
		session.verifyInit(mechanism, key);
		session.verify(data, signature);
		return true;
	}
	
	public static boolean verify(X509Certificate certificate, String algorithm, byte[] data, byte[] signature) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException{
		Signature sig = Signature.getInstance(algorithm);
		sig.initVerify(certificate);
		sig.update(data);
		return sig.verify(signature);
	}
	
	public static byte[] digest(Session session, Mechanism mechanism, byte[] data) throws TokenException{
		session.digestInit(mechanism);
		return session.digest(data);
	}
	
	public static Token getToken(Module module, int slotId) throws TokenException{
		// true lists only the slots that have a token present.
		Slot[] slotsWithToken = module.getSlotList(true);
		if(slotsWithToken.length == 0)
			throw new PKCS11Exception(PKCS11Constants.CKR_TOKEN_NOT_PRESENT);

		// Matches on slot ID, not array position; for slotId 3 with present slots 1 and 3, the
		// token in the second entry is returned.
		for(int slotIndex=0; slotIndex<slotsWithToken.length; slotIndex++){
			if(slotId == slotsWithToken[slotIndex].getSlotID()){
				return slotsWithToken[slotIndex].getToken();
			}
		}
		
		// If tokens are present but none is in the requested slot, the invalid slot ID code is
		// thrown.
		throw new PKCS11Exception(PKCS11Constants.CKR_SLOT_ID_INVALID);
	}
	
	public static Slot[] getSlots(Module module) throws TokenException{
		// false lists every slot, with or without a token.
		return module.getSlotList(false);		
	}
	
	/**
	 * Follows the same empty-case rule as getToken; otherwise the IDs come back in the module's
	 * slot order.
	 */
	public static long[] getTokenSlotIds(Module module) throws TokenException{
		Slot[] slotsWithToken = module.getSlotList(true);
		if(slotsWithToken.length == 0)
			throw new PKCS11Exception(PKCS11Constants.CKR_TOKEN_NOT_PRESENT);

		long[] slotIds = new long[slotsWithToken.length];
		for(int index=0; index<slotsWithToken.length; index++){
			slotIds[index] = slotsWithToken[index].getSlotID();
		}
		
		return slotIds;
	}
	
}
