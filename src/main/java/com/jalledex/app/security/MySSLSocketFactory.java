package com.jalledex.app.security;

import android.util.Base64;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.HttpInetSocketAddress;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

/**
 * HTTPS that trusts what the platform trusts, else the server certificate the user accepted. A
 * certificate is written as the Base64 (no line breaks) of its DER encoding; "OK" or null mean
 * none was accepted. When neither trusts the server, the handshake fails with an SSLException
 * after NEW_CERTIFICATE has been set to the server's certificate and MSG_CERTIFICATE to "1"
 * (nothing accepted yet) or "2" (another certificate was accepted before).
 */
public class MySSLSocketFactory implements SchemeLayeredSocketFactory {

	public static volatile String MSG_CERTIFICATE;
	public static volatile String NEW_CERTIFICATE;

	private static final HostnameVerifier HOSTNAME_VERIFIER = new DefaultHostnameVerifier();
	// The accepted certificate HttpsURLConnection trusts by default
	private static String sInstalled;

	private final javax.net.ssl.SSLSocketFactory mFactory;
	private final HostnameVerifier mVerifier;

	private MySSLSocketFactory(SSLContext context, HostnameVerifier verifier) {
		mFactory = context.getSocketFactory();
		mVerifier = verifier;
	}

	/**
	 * A new client for certificate (the stored value) and server. An accepted certificate is also
	 * made the default of HttpsURLConnection, so plain URL downloads trust it too.
	 */
	public static DefaultHttpClient getNewHttpClient(String certificate, String server) {
		try {
			if (isAccepted(certificate))
				installDefault(certificate);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new AcceptedTrustManager(certificate, true) }, null);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
			registry.register(new Scheme("https", 443, new MySSLSocketFactory(context,
					new AcceptedHostnameVerifier(certificate))));
			return new DefaultHttpClient(new PoolingClientConnectionManager(registry));
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			return new DefaultHttpClient();
		}
	}

	private static synchronized void installDefault(String certificate) throws GeneralSecurityException {
		if (certificate.equals(sInstalled))
			return;
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { new AcceptedTrustManager(certificate, false) }, null);
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier(new AcceptedHostnameVerifier(certificate));
		sInstalled = certificate;
	}

	private static boolean isAccepted(String certificate) {
		return certificate != null && !certificate.equals("OK");
	}

	private static String encode(Certificate certificate) throws CertificateException {
		return Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP);
	}

	private static boolean isAccepted(String certificate, Certificate[] chain) {
		try {
			return isAccepted(certificate) && chain != null && chain.length > 0
					&& certificate.equals(encode(chain[0]));
		} catch (CertificateException e) {
			return false;
		}
	}

	/**
	 * Platform trust first, then the accepted certificate; record says whether a refusal sets
	 * NEW_CERTIFICATE and MSG_CERTIFICATE.
	 */
	private static class AcceptedTrustManager implements X509TrustManager {

		private static X509TrustManager sPlatform;

		private final String mCertificate;
		private final boolean mRecord;
		private final X509TrustManager mPlatform;

		AcceptedTrustManager(String certificate, boolean record) {
			mCertificate = certificate;
			mRecord = record;
			mPlatform = getPlatform();
		}

		private static synchronized X509TrustManager getPlatform() {
			if (sPlatform == null) {
				try {
					sPlatform = SSLParameters.getDefaultTrustManager(null, null, null);
				} catch (KeyManagementException e) {
					e.printStackTrace();
				}
			}
			return sPlatform;
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			if (mPlatform == null)
				throw new CertificateException("No trust manager");
			mPlatform.checkClientTrusted(chain, authType);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			if (mPlatform != null) {
				try {
					mPlatform.checkServerTrusted(chain, authType);
					return;
				} catch (CertificateException e) {
					// not trusted by the platform: try the accepted certificate
				}
			}
			if (isAccepted(mCertificate, chain))
				return;
			if (mRecord && chain != null && chain.length > 0) {
				NEW_CERTIFICATE = encode(chain[0]);
				MSG_CERTIFICATE = isAccepted(mCertificate) ? "2" : "1";
			}
			throw new CertificateException("Server certificate not trusted");
		}

		public X509Certificate[] getAcceptedIssuers() {
			return mPlatform != null ? mPlatform.getAcceptedIssuers() : new X509Certificate[0];
		}
	}

	public Socket createSocket(HttpParams params) {
		return new Socket();
	}

	public Socket connectSocket(Socket socket, InetSocketAddress remoteAddress, InetSocketAddress localAddress,
			HttpParams params) throws IOException {
		Socket sock = socket != null ? socket : new Socket();
		if (localAddress != null)
			sock.bind(localAddress);
		sock.setSoTimeout(params.getIntParameter(CoreConnectionPNames.SO_TIMEOUT, 0));
		sock.connect(remoteAddress, params.getIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 0));
		String host = remoteAddress instanceof HttpInetSocketAddress
				? ((HttpInetSocketAddress) remoteAddress).getHttpHost().getHostName() : remoteAddress.getHostString();
		return createLayeredSocket(sock, host, remoteAddress.getPort(), params);
	}

	public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params) throws IOException {
		SSLSocket ssl = (SSLSocket) mFactory.createSocket(socket, target, port, true);
		ssl.startHandshake();
		if (!mVerifier.verify(target, ssl.getSession())) {
			ssl.close();
			throw new SSLPeerUnverifiedException("Host name '" + target + "' does not match the server certificate");
		}
		return ssl;
	}

	public boolean isSecure(Socket sock) {
		return true;
	}

	/**
	 * The usual host name check; the accepted certificate passes whatever the host name.
	 */
	private static class AcceptedHostnameVerifier implements HostnameVerifier {

		private final String mCertificate;

		AcceptedHostnameVerifier(String certificate) {
			mCertificate = certificate;
		}

		public boolean verify(String host, SSLSession session) {
			if (HOSTNAME_VERIFIER.verify(host, session))
				return true;
			try {
				return isAccepted(mCertificate, session.getPeerCertificates());
			} catch (SSLPeerUnverifiedException e) {
				return false;
			}
		}
	}
}
