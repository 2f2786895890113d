/*
 * Builds a Bouncy Castle ContentSigner whose signature is computed by a PKCS#11 token. The
 * constructor maps the mechanism code to a signature algorithm OID, and build starts the token's
 * sign operation on the given session and key. Bytes written to the signer's output stream go to
 * signUpdate, and getSignature calls signFinal. Only the three RSA PKCS#1 mechanisms with SHA-1,
 * SHA-256 or SHA-512 are accepted. All writes and the final call share one session operation, so
 * the content must be written in full before getSignature is called.
 */
package com.norvato.sac.cms.keywrap;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.OperatorStreamException;
import org.bouncycastle.operator.RuntimeOperatorException;
import org.bouncycastle.operator.ContentSigner;

public class ContentSignerBuilder {
	
	/**
	 * Lookup from PKCS#11 mechanism code to the matching signature OID; it is filled once at class
	 * load and only read afterwards.
	 */
	private static Map<Long, ASN1ObjectIdentifier> oidByMechanism;
	static {
		oidByMechanism = new HashMap<Long, ASN1ObjectIdentifier>();
		oidByMechanism.put(PKCS11Constants.CKM_SHA1_RSA_PKCS, PKCSObjectIdentifiers.sha1WithRSAEncryption);
		oidByMechanism.put(PKCS11Constants.CKM_SHA256_RSA_PKCS, PKCSObjectIdentifiers.sha256WithRSAEncryption);
		oidByMechanism.put(PKCS11Constants.CKM_SHA512_RSA_PKCS, PKCSObjectIdentifiers.sha512WithRSAEncryption);
	}
	
	private Mechanism mechanism;
	private AlgorithmIdentifier algorithmIdentifier;

	public ContentSignerBuilder(Mechanism mechanism){
		
		this.mechanism = mechanism;
		
		// Any other mechanism code, such as plain RSA PKCS without a digest, is rejected here
		// rather than later when signing.
		ASN1ObjectIdentifier oid = oidByMechanism.get(mechanism.getMechanismCode());
		if(oid == null)
			throw new IllegalArgumentException("Unknown signature type requested: " + mechanism.getName());
		
		// The parameters are an explicit ASN.1 NULL, as used with these RSA signature identifiers.
		this.algorithmIdentifier = new AlgorithmIdentifier(oid, DERNull.INSTANCE); 
	}

	/**
	 * Adapts the token's multi-part signing to an OutputStream so CMS code can stream the data to
	 * be signed.
	 */
	private class SignatureOutputStream
			extends OutputStream {
		private Session session;
		
		SignatureOutputStream(Session session) {
			this.session = session;
		}

		@Override
		public void write(byte[] bytes, int off, int len)
				throws IOException {
			try {
				// Only the requested slice is copied because signUpdate takes a whole array; with
				// off 4 and len 3, the bytes at 4, 5 and 6 are passed.
				byte[] sub = new byte[len];
				int j = 0;
				for (int i = off; i < off + len; i++) {
					sub[j++] = bytes[i];
				}
				session.signUpdate(sub);
			} catch (TokenException tEx) {
				// Token errors become OperatorStreamException, an IOException subtype, so stream
				// callers see them as I/O failures.
				throw new OperatorStreamException("exception in content signer: " + tEx.getMessage(), tEx);
			}
		}

		@Override
		public void write(byte[] bytes)
				throws IOException {
			try {
				session.signUpdate(bytes);
			} catch (TokenException tEx) {
				throw new OperatorStreamException("exception in content signer: " + tEx.getMessage(), tEx);
			}
		}

		@Override
		public void write(int i)
				throws IOException {
			try {
				// A single byte is sent as a one-element array.
				session.signUpdate(new byte[] { (byte) i });
			} catch (TokenException tEx) {
				throw new OperatorStreamException("exception in content signer: " + tEx.getMessage(), tEx);
			}
		}

		/**
		 * Ends the multi-part operation on the token and returns the signature bytes.
		 */
		byte[] finish()
				throws TokenException {
			return session.signFinal();
		}
	}
	
	public ContentSigner build(Session session, Key privateKey)
			throws OperatorCreationException {

		try {
			// signInit runs now, not when content is written. Until getSignature() finishes, the session
			// holds an active sign operation and should not start another one.
			session.signInit(mechanism, privateKey);
		} catch (TokenException tEx) {
			throw new OperatorCreationException("cannot create signer: " + tEx.getMessage(), tEx);
		}

		return new ContentSigner() {
			// One stream per signer, bound to the session whose sign operation build has just
			// started.
			private SignatureOutputStream outputStream = new SignatureOutputStream(session);
				
			@Override
			public AlgorithmIdentifier getAlgorithmIdentifier() {
				return algorithmIdentifier;
			}

			@Override
			public OutputStream getOutputStream() {
				return outputStream;
			}

			@Override
			public byte[] getSignature() {
				try {
					return outputStream.finish();
				} catch (TokenException tEx) {
					// Wrapped in an unchecked exception because getSignature declares no checked
					// exceptions.
					throw new RuntimeOperatorException("exception obtaining signature: " + tEx.getMessage(), tEx);
				}
			}
		};
	}
}
