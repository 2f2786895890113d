/*
 * Supplies the wrapping step of AbstractKeyWrapper by encrypting the content key on a PKCS#11
 * token with the stored session, key and mechanism.
 */
package com.norvato.sac.cms.keywrap;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Key;

import com.norvato.sac.pkcs11.util.Pkcs11Operations;

public class Pkcs11EncryptKeyWrapper extends AbstractKeyWrapper {

	private final Session session;
	private final Key key;
	private final Mechanism mechanism;
	
	public Pkcs11EncryptKeyWrapper(byte[] keyBytes, Session session, Key key, Mechanism mechanism) {
		super(keyBytes);
		this.session = session;
		this.key = key;
		this.mechanism = mechanism;
	}
	
	@Override
	public byte[] encryptKey(byte[] key) throws TokenException {
		// The parameter holds the content key, while this.key is the token key that encrypts it.
		return Pkcs11Operations.encrypt(session, this.key, this.mechanism, key);
	}


}
