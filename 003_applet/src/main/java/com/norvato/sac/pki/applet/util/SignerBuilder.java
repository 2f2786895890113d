package com.norvato.sac.pki.applet.util;

import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.g;
import org.bouncycastle.cms.aI;
import org.bouncycastle.cms.aN;
import org.bouncycastle.cms.aO;
import org.bouncycastle.cms.b.l;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.h;

public class SignerBuilder implements aO {

	private h certStore;
	private BaseSignerFactory factory = new BaseSignerFactory();

	public SignerBuilder withProvider(Provider provider) {
		this.factory = new ProviderSignerFactory(provider);
		return this;
	}

	public SignerBuilder withProviderName(String providerName) {
		this.factory = new ProviderNameSignerFactory(providerName);
		return this;
	}

	public SignerBuilder(h certStore) {
		this.certStore = certStore;
	}

	public aN a(aI sid)
			throws OperatorCreationException {
		g certFromSignedData = (g) certStore.a(sid).iterator()
				.next();
		try {
			return factory.buildFromHolder(certFromSignedData);
		} catch (CertificateException e) {
			e.printStackTrace();
			return null;
		}
	}

	private class BaseSignerFactory {

		public aN buildFromCertificate(X509Certificate certificate)
				throws OperatorCreationException {
			return new l().a(certificate);
		}

		public aN buildFromHolder(g holder)
				throws OperatorCreationException, CertificateException {
			return new l().a(holder);
		}
	}

	private class ProviderNameSignerFactory extends BaseSignerFactory {

		private final String providerName;

		public ProviderNameSignerFactory(String providerName) {
			this.providerName = providerName;
		}

		@Override
		public aN buildFromCertificate(X509Certificate certificate)
				throws OperatorCreationException {
			return new l().a(providerName)
					.a(certificate);
		}

		@Override
		public aN buildFromHolder(g holder)
				throws OperatorCreationException, CertificateException {
			return new l().a(providerName)
					.a(holder);
		}
	}

	private class ProviderSignerFactory extends BaseSignerFactory {

		private final Provider provider;

		public ProviderSignerFactory(Provider provider) {
			this.provider = provider;
		}

		@Override
		public aN buildFromCertificate(X509Certificate certificate)
				throws OperatorCreationException {
			return new l().a(provider)
					.a(certificate);
		}

		@Override
		public aN buildFromHolder(g holder)
				throws OperatorCreationException, CertificateException {
			return new l().a(provider)
					.a(holder);
		}
	}
}
