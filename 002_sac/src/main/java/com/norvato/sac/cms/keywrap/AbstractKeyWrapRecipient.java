package com.norvato.sac.cms.keywrap;

import java.io.InputStream;

import org.bouncycastle.asn1.j.b;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.aH;
import org.bouncycastle.cms.ag;
import org.bouncycastle.cms.ao;
import org.bouncycastle.crypto.A;
import org.bouncycastle.crypto.k.x;
import org.bouncycastle.operator.l;
import org.bouncycastle.operator.m;

public abstract class AbstractKeyWrapRecipient
		implements ag, ao {
	
	@Override
	public aH a(b keyEncAlgorithm, b contentEncryptionAlgorithm, byte[] encryptedContentEncryptionKey)
			throws CMSException {
		try {
			// The subclass decrypts the content key before any cipher is built. Any exception from
			// here on, including from decryptKey, is rethrown as a CMSException.
			final byte[] key = decryptKey(encryptedContentEncryptionKey);
			final Object cipher = CipherFactory.createContentCipher(false, new x((byte[])
					new l(keyEncAlgorithm, key).b()), contentEncryptionAlgorithm);
			
			return new aH(new m() {
				
				@Override
				public b a() {
					return contentEncryptionAlgorithm;
				}
				
				@Override
				public InputStream a(InputStream in) {
					// the content cipher is either a buffered block cipher or a stream cipher
					if (cipher instanceof org.bouncycastle.crypto.g) {
						return new org.bouncycastle.crypto.f.a(in, (org.bouncycastle.crypto.g) cipher);
					} else {
						return new org.bouncycastle.crypto.f.a(in, (A) cipher);
					}
				}
			});
		} catch (Exception e) {
			throw new CMSException("exception wrapping content key: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Returns the raw content encryption key recovered from encryptedKey.
	 */
	public abstract byte[] decryptKey(byte[] encryptedKey) throws Exception ;
}
