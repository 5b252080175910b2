/*
 * Selects X509 key and trust managers, falling back to the platform default factories when the
 * supplied arrays are null or empty, and returns the chosen trust manager. Lookup exceptions from
 * the factories are rethrown wrapped in KeyManagementException. A missing X509 manager of either
 * kind also fails with that exception.
 */
package com.jalledex.app.security;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

public class SSLParameters implements Cloneable
{
	public static X509TrustManager getDefaultTrustManager(KeyManager[] kms_,
			TrustManager[] tms_, SecureRandom securerandom)
			throws KeyManagementException {
		KeyManager[] kms = kms_;
		TrustManager[] tms = tms_;
		X509KeyManager km = null;
		X509TrustManager tm = null;

		try {
			boolean same = false;
			// With no key managers supplied, a default-algorithm factory initialised with no key
			// store and no password provides them.
			if (kms == null || kms.length == 0) {
				KeyManagerFactory kmf = KeyManagerFactory
						.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(null, null);
				kms = kmf.getKeyManagers();
				same = true;
			}

			// The first X509KeyManager wins; it is only checked for presence and is not otherwise
			// used.
			for (int i = 0; i < kms.length; i++) {
				if (kms[i] instanceof X509KeyManager) {
					km = (X509KeyManager) kms[i];
					break;
				}
			}
			if (km == null) {
				throw new KeyManagementException("No X509KeyManager found");
			}

			// The flag is reset so that it records only whether the trust managers came from the
			// default factory.
			same = false;
			if (tms == null || tms.length == 0) {
				TrustManagerFactory tmf = TrustManagerFactory
						.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null key store makes the factory use the platform's default trusted
				// certificates.
				tmf.init((KeyStore) null);
				tms = tmf.getTrustManagers();


				same = true;
			}

			for (int i = 0; i < tms.length; i++) {
				if (tms[i] instanceof X509TrustManager) {
					tm = (X509TrustManager) tms[i];
					break;
				}
			}
			if (tm == null) {
				throw new KeyManagementException(
						"No X509TrustManager found");
			}
			// Only the platform default trust manager is returned, never a supplied one
			return same ? tm : null;

		} catch (NoSuchAlgorithmException e) {
			throw new KeyManagementException(e);
		} catch (KeyStoreException e) {
			throw new KeyManagementException(e);
		} catch (UnrecoverableKeyException e) {
			throw new KeyManagementException(e);
		}
	}
}
