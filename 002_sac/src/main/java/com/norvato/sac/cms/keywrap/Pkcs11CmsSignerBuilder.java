/*
 * Configures and produces Bouncy Castle SignerInfoGenerators whose signatures come from a PKCS#11
 * token. The setters store attribute generators and the direct-signature flag and return this for
 * chaining. Each sign call creates a new token-backed ContentSigner, which starts the sign
 * operation on the session at once. It also creates a new SignerInfoGeneratorBuilder with a JCA
 * digest calculator provider, configured from the stored settings. Settings are read only when
 * sign runs, so they must be set before it.
 */
package com.norvato.sac.cms.keywrap;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.objects.Key;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;

public class Pkcs11CmsSignerBuilder {
	
	private CMSAttributeTableGenerator signedGenerator;
	private CMSAttributeTableGenerator unsignedGenerator;
	/**
	 * When true, the signer info is built as a direct signature, without signed attributes.
	 */
	private boolean unprotected;
	
	public Pkcs11CmsSignerBuilder setUnprotected(boolean unprotected){
		this.unprotected = unprotected;
		return this;
	}

	public Pkcs11CmsSignerBuilder setSignedGenerator(CMSAttributeTableGenerator signedGenerator){
		this.signedGenerator = signedGenerator;
		return this;
	}
	
	/**
	 * This replaces any generator given to setSignedGenerator, because both setters write the same
	 * field.
	 */
	public Pkcs11CmsSignerBuilder setSignedAttributes(AttributeTable signedAttributes){
		this.signedGenerator = new DefaultSignedAttributeTableGenerator(signedAttributes);
		return this;
	}
	
	public Pkcs11CmsSignerBuilder setUnsignedGenerator(CMSAttributeTableGenerator unsignedGenerator){
		this.unsignedGenerator = unsignedGenerator;
		return this;
	}
	
	public SignerInfoGenerator sign(Session session, Mechanism mechanism, Key signingKey, X509Certificate signerCert) throws OperatorCreationException, CertificateEncodingException{
		ContentSigner contentSigner = newContentSigner(session, mechanism, signingKey);
		// The certificate is wrapped in a holder so the builder can take the signer identifier
		// from it.
		return newGenerator().build(contentSigner, new JcaX509CertificateHolder(signerCert));
	}
	
	public SignerInfoGenerator sign(Session session, Mechanism mechanism, Key signingKey, byte[] signerCertificateEncoded) throws OperatorCreationException, CertificateEncodingException{
		ContentSigner contentSigner = newContentSigner(session, mechanism, signingKey);
		// The library takes this byte array as a subject key identifier for the signer, not as an
		// encoded certificate.
		return newGenerator().build(contentSigner, signerCertificateEncoded);
	}

	private SignerInfoGeneratorBuilder newGenerator() throws OperatorCreationException {
		
		SignerInfoGeneratorBuilder generator = new SignerInfoGeneratorBuilder(newDigestCalculator());
		// Fields whose setters were never called stay null and are passed to the builder as they
		// are.
		generator.setDirectSignature(unprotected);
		generator.setSignedAttributeGenerator(signedGenerator);
		generator.setUnsignedAttributeGenerator(unsignedGenerator);
		return generator;
	}
	
	private ContentSigner newContentSigner(Session session, Mechanism mechanism, Key signingKey) throws OperatorCreationException {
		return new ContentSignerBuilder(mechanism).build(session, signingKey);
	}
	
	private DigestCalculatorProvider newDigestCalculator() throws OperatorCreationException{
		return new JcaDigestCalculatorProviderBuilder().build();
	}
}
