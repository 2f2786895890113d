/*
 * Supplies BouncyCastle CMS verification with a verifier for each signer, taking the signer's
 * certificate from a store given at construction. A small factory object builds the verifier; by
 * default it sets no JCA provider, and withProvider or withProviderName swap in a factory that
 * names one. Both return this for chaining, and the swap has to happen before verification asks
 * for verifiers.
 */
package com.norvato.sac.pki.applet.util;

import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.SignerInformationVerifierProvider;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.Store;

public class SignerBuilder implements SignerInformationVerifierProvider {

	/**
	 * Certificates taken from the signed data itself; these are the only certificates searched for
	 * a signer.
	 */
	private Store certStore;
	/**
	 * Verifier-building strategy; each with-method replaces it wholesale, so the last call wins.
	 */
	private BaseSignerFactory factory = new BaseSignerFactory();

	public SignerBuilder withProvider(Provider provider) {
		this.factory = new ProviderSignerFactory(provider);
		return this;
	}

	public SignerBuilder withProviderName(String providerName) {
		this.factory = new ProviderNameSignerFactory(providerName);
		return this;
	}

	public SignerBuilder(Store certStore) {
		this.certStore = certStore;
	}

	public SignerInformationVerifier get(SignerId sid)
			throws OperatorCreationException {
		// The first certificate matching the signer id is used; when none matches, next() throws
		// NoSuchElementException out of the verification call.
		X509CertificateHolder certFromSignedData = (X509CertificateHolder) certStore.getMatches(sid).iterator()
				.next();
		try {
			return factory.buildFromHolder(certFromSignedData);
		} catch (CertificateException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The base factory builds verifiers with no provider set; the two subclasses differ from it
	 * only by naming a provider, either as an object or by name.
	 */
	private class BaseSignerFactory {

		public SignerInformationVerifier buildFromCertificate(X509Certificate certificate)
				throws OperatorCreationException {
			return new JcaSimpleSignerInfoVerifierBuilder().build(certificate);
		}

		public SignerInformationVerifier buildFromHolder(X509CertificateHolder holder)
				throws OperatorCreationException, CertificateException {
			return new JcaSimpleSignerInfoVerifierBuilder().build(holder);
		}
	}

	private class ProviderNameSignerFactory extends BaseSignerFactory {

		private final String providerName;

		public ProviderNameSignerFactory(String providerName) {
			this.providerName = providerName;
		}

		@Override
		public SignerInformationVerifier buildFromCertificate(X509Certificate certificate)
				throws OperatorCreationException {
			return new JcaSimpleSignerInfoVerifierBuilder().setProvider(providerName)
					.build(certificate);
		}

		@Override
		public SignerInformationVerifier buildFromHolder(X509CertificateHolder holder)
				throws OperatorCreationException, CertificateException {
			return new JcaSimpleSignerInfoVerifierBuilder().setProvider(providerName)
					.build(holder);
		}
	}

	private class ProviderSignerFactory extends BaseSignerFactory {

		private final Provider provider;

		public ProviderSignerFactory(Provider provider) {
			this.provider = provider;
		}

		@Override
		public SignerInformationVerifier buildFromCertificate(X509Certificate certificate)
				throws OperatorCreationException {
			return new JcaSimpleSignerInfoVerifierBuilder().setProvider(provider)
					.build(certificate);
		}

		@Override
		public SignerInformationVerifier buildFromHolder(X509CertificateHolder holder)
				throws OperatorCreationException, CertificateException {
			return new JcaSimpleSignerInfoVerifierBuilder().setProvider(provider)
					.build(holder);
		}
	}
}
