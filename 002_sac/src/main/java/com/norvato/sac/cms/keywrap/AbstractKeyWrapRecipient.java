/*
 * Turns an encrypted content-encryption key from a CMS recipient info into a decrypting input
 * stream. Subclasses supply decryptKey, and getRecipientOperator wraps the recovered key bytes in
 * a Bouncy Castle content cipher for the content algorithm. Any failure, from decryptKey or from
 * cipher setup, is rethrown as CMSException with the cause kept.
 */
package com.norvato.sac.cms.keywrap;

import java.io.InputStream;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientOperator;
import org.bouncycastle.cms.KEKRecipient;
import org.bouncycastle.cms.KeyTransRecipient;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.io.CipherInputStream;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.util.CipherFactory;
import org.bouncycastle.operator.GenericKey;
import org.bouncycastle.operator.InputDecryptor;

public abstract class AbstractKeyWrapRecipient
		implements KEKRecipient, KeyTransRecipient {
	
	@Override
	public RecipientOperator getRecipientOperator(AlgorithmIdentifier keyEncAlgorithm, AlgorithmIdentifier contentEncryptionAlgorithm, byte[] encryptedContentEncryptionKey)
			throws CMSException {
		try {
			// The subclass recovers the raw content key here; any exception it throws lands in the
			// catch below.
			final byte[] key = decryptKey(encryptedContentEncryptionKey);
			// false selects decryption mode; the key bytes pass through GenericKey and are read
			// back as its byte-array representation.
			final Object cipher = CipherFactory.createContentCipher(false, new KeyParameter((byte[])
					new GenericKey(keyEncAlgorithm, key).getRepresentation()), contentEncryptionAlgorithm);
			
			return new RecipientOperator(new InputDecryptor() {
				
				@Override
				public AlgorithmIdentifier getAlgorithmIdentifier() {
					return contentEncryptionAlgorithm;
				}
				
				@Override
				public InputStream getInputStream(InputStream in) {
					// the content cipher is either a buffered block cipher or a stream cipher
					if (cipher instanceof BufferedBlockCipher) {
						return new CipherInputStream(in, (BufferedBlockCipher) cipher);
					} else {
						return new CipherInputStream(in, (StreamCipher) cipher);
					}
				}
			});
		} catch (Exception e) {
			throw new CMSException("exception wrapping content key: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Implementations return the plain content-encryption key bytes for the encrypted key taken
	 * from the recipient info.
	 */
	public abstract byte[] decryptKey(byte[] encryptedKey) throws Exception ;
}
