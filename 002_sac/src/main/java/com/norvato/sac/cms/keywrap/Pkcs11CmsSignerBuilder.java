package com.norvato.sac.cms.keywrap;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.objects.Key;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.b.b;
import org.bouncycastle.cert.jcajce.i;
import org.bouncycastle.cms.aJ;
import org.bouncycastle.cms.aK;
import org.bouncycastle.cms.af;
import org.bouncycastle.cms.d;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.c;
import org.bouncycastle.operator.jcajce.f;
import org.bouncycastle.operator.k;

/**
 * Settings are read only when sign runs. Generators never set are passed on as null.
 */
public class Pkcs11CmsSignerBuilder {
	
	private d signedGenerator;
	private d unsignedGenerator;
	private boolean unprotected;
	
	public Pkcs11CmsSignerBuilder setUnprotected(boolean unprotected){
		this.unprotected = unprotected;
		return this;
	}

	public Pkcs11CmsSignerBuilder setSignedGenerator(d signedGenerator){
		this.signedGenerator = signedGenerator;
		return this;
	}
	
	public Pkcs11CmsSignerBuilder setSignedAttributes(b signedAttributes){
		// Replaces any generator given to setSignedGenerator. Whichever setter runs last wins.
		this.signedGenerator = new af(signedAttributes);
		return this;
	}
	
	public Pkcs11CmsSignerBuilder setUnsignedGenerator(d unsignedGenerator){
		this.unsignedGenerator = unsignedGenerator;
		return this;
	}
	
	/**
	 * Each sign call starts a token sign operation and builds a fresh generator, so the current
	 * builder settings apply.
	 */
	public aJ sign(Session session, Mechanism mechanism, Key signingKey, X509Certificate signerCert) throws OperatorCreationException, CertificateEncodingException{
		c contentSigner = newContentSigner(session, mechanism, signingKey);
		return newGenerator().a(contentSigner, new i(signerCert));
	}
	
	/**
	 * Same as the certificate overload, but the encoded certificate is passed to the generator as
	 * given.
	 */
	public aJ sign(Session session, Mechanism mechanism, Key signingKey, byte[] signerCertificateEncoded) throws OperatorCreationException, CertificateEncodingException{
		c contentSigner = newContentSigner(session, mechanism, signingKey);
		return newGenerator().a(contentSigner, signerCertificateEncoded);
	}

	private aK newGenerator() throws OperatorCreationException {
		
		aK generator = new aK(newDigestCalculator());
		generator.a(unprotected);
		generator.a(signedGenerator);
		generator.b(unsignedGenerator);
		return generator;
	}
	
	private c newContentSigner(Session session, Mechanism mechanism, Key signingKey) throws OperatorCreationException {
		return new ContentSignerBuilder(mechanism).build(session, signingKey);
	}
	
	private k newDigestCalculator() throws OperatorCreationException{
		return new f().a();
	}
}
