package com.norvato.sac.cms.keywrap;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.an;
import org.bouncycastle.asn1.b.K;
import org.bouncycastle.asn1.b.v;
import org.bouncycastle.asn1.b.w;
import org.bouncycastle.asn1.j.b;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.aE;
import org.bouncycastle.operator.l;

public abstract class AbstractKeyWrapper implements aE {
		
	private final byte[] keyBytes;
	
	/**
	 * The array is kept as given, not copied, so later changes by the caller alter the key
	 * identifier that a() writes.
	 */
	public AbstractKeyWrapper(byte[] keyBytes){
		this.keyBytes = keyBytes;
	}

	@Override
	public final K a(l keyEncryptionKey)
			throws CMSException {
		try {

			final byte[] keyBytes = (byte[]) keyEncryptionKey.b();
			
			// The bytes come from the argument and are passed through SecretKeySpec before
			// encryption. A null or empty array throws there and surfaces as a CMSException.
			SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "ENC");

			final byte[] encodedKey = secretKey.getEncoded();
			
			final an wrappedKey = new an(encryptKey(encodedKey));
			
			// the key identifier is the byte array given to the constructor
			return new K(new w(new v(this.keyBytes, null, null),
					new b(org.bouncycastle.asn1.f.a.a) , wrappedKey));
		} catch (Exception e) {
			throw new CMSException("exception wrapping content key: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Returns the wrapped form of key. It becomes the encrypted key of the recipient info.
	 */
	public abstract byte[] encryptKey(byte[] key) throws Exception ;

}
