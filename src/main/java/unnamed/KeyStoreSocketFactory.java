/*
 * An Apache HttpClient SSL socket factory whose TLS sockets trust the certificates in the given
 * key store. The constructor builds trust managers from that store and initializes a TLS context
 * with them and with no client keys. Both createSocket overloads obtain their sockets from that
 * context. Sockets layered over an existing connection are checked against the requested host by
 * the inherited host name verifier.
 */
package unnamed;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class KeyStoreSocketFactory extends SSLSocketFactory {

	  SSLContext sslContext = SSLContext.getInstance("TLS");

	  public KeyStoreSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException,
	      UnrecoverableKeyException {
	    super(truststore);

	    TrustManagerFactory trustmanagerFactory = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
	    trustmanagerFactory.init( truststore );

	    sslContext.init(null, trustmanagerFactory.getTrustManagers(), null);
	  }

	  @Override
	  public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
	    SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	    // On a mismatch verify throws IOException, so the caller never receives the socket.
	    getHostnameVerifier().verify(host, sslSocket);
	    return sslSocket;
	  }

	  @Override
	  public Socket createSocket() throws IOException {
	    return sslContext.getSocketFactory().createSocket();
	  }
	}
