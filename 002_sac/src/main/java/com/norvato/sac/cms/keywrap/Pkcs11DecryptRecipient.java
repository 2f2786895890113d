/*
 * Supplies the decryption step of AbstractKeyWrapRecipient by running a single-part PKCS#11
 * decrypt with the stored session, key and mechanism; the result becomes the content key used to
 * decrypt the data.
 */
package com.norvato.sac.cms.keywrap;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Key;

import com.norvato.sac.pkcs11.util.Pkcs11Operations;

public class Pkcs11DecryptRecipient extends AbstractKeyWrapRecipient {
	
	private final Session session;
	private final Key key;
	private final Mechanism mechanism;

	public Pkcs11DecryptRecipient(Session session, Key key, Mechanism mechanism) {
		this.session = session;
		this.key = key;
		this.mechanism = mechanism;
	}

	@Override
	public byte[] decryptKey(byte[] encryptedKey)
			throws TokenException {
		return Pkcs11Operations.decrypt(session, key, mechanism, encryptedKey);
	}
}
