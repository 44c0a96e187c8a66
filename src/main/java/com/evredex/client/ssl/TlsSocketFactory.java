/*
 * Supplies HttpClient with TLS sockets from its own SSLContext. That context uses the platform's
 * default trust managers rather than the truststore passed in, which goes only to the superclass
 * constructor. Layered sockets are checked against the host name before being returned.
 */
package com.evredex.client.ssl;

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

public class TlsSocketFactory extends SSLSocketFactory 
{
    /**
     * Created when the object is built; a NoSuchAlgorithmException from here is covered by the
     * constructor's throws clause.
     */
    SSLContext context = SSLContext.getInstance("TLS");
    public TlsSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException 
    {
        super(truststore);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
		
		// Null key managers mean no client certificate is offered; a null SecureRandom selects the
		// default source.
		context.init(null, tmf.getTrustManagers(), null);
    }
    @Override
    public Socket createSocket() throws IOException 
    {
    	return context.getSocketFactory().createSocket();
    }
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException 
    {
    	SSLSocket sslSocket = (SSLSocket) context.getSocketFactory().createSocket(socket, host, port, autoClose);
    	// The superclass's hostname verifier throws an IOException when the certificate does not
    	// match host, so in that case the socket is not returned.
    	getHostnameVerifier().verify(host, sslSocket);
    	return sslSocket;
    }
}
