package com.norvato.sac.cms.keywrap;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.cms.KEKIdentifier;
import org.bouncycastle.asn1.cms.KEKRecipientInfo;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientInfoGenerator;
import org.bouncycastle.operator.GenericKey;

public abstract class AbstractKeyWrapper implements RecipientInfoGenerator {
		
	private final byte[] keyBytes;
	
	/**
	 * The array is kept as given, not copied, so later changes by the caller alter the key
	 * identifier that generate() writes.
	 */
	public AbstractKeyWrapper(byte[] keyBytes){
		this.keyBytes = keyBytes;
	}

	@Override
	public final RecipientInfo generate(GenericKey keyEncryptionKey)
			throws CMSException {
		try {

			final byte[] contentKey = (byte[]) keyEncryptionKey.getRepresentation();
			
			// The bytes come from the argument and are passed through SecretKeySpec before
			// encryption. A null or empty array throws there and surfaces as a CMSException.
			SecretKeySpec secretKey = new SecretKeySpec(contentKey, "ENC");

			final byte[] encodedKey = secretKey.getEncoded();
			
			final DEROctetString wrappedKey = new DEROctetString(encryptKey(encodedKey));
			
			// the key identifier is the byte array given to the constructor
			return new RecipientInfo(new KEKRecipientInfo(new KEKIdentifier(this.keyBytes, null, null),
					new AlgorithmIdentifier(NISTObjectIdentifiers.id_aes128_wrap) , wrappedKey));
		} catch (Exception e) {
			throw new CMSException("exception wrapping content key: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Returns the wrapped form of key. It becomes the encrypted key of the recipient info.
	 */
	public abstract byte[] encryptKey(byte[] key) throws Exception ;

}
