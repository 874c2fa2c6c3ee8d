package com.velvetec.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.velvetec.client.Error;
import com.velvetec.client.ErrorReason;
import com.velvetec.http.request.RequestParams;
import com.velvetec.http.request.RequestTask;
import com.velvetec.trueip.AppContext;
import com.velvetec.trueip.Decryptor;
import com.velvetec.trueip.DeviceInfo;
import com.velvetec.trueip.LocationXmlBuilder;
import com.velvetec.trueip.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class GeoEngineClient {	
		
	// Certificates the server chain is checked against
	private static List<X509Certificate> trustedCertificates;	
	private String serverUrl = "http://engine.example/engine/engine.php";	
	private final DeviceInfo responseReader = new DeviceInfo();
	// Holds the code of the last occurred error during request processing 
	private int lastErrorCode = Error.NONE.getCode();	
	// Holds the code of the sub-error of the last occurred error
	private int subErrorCode = ErrorReason.NONE.getCode();
	private int httpStatus = 0;
	// Timeout for both connection and receiving of data in milliseconds 1 minute by default
	private int timeout = 60*1000;
	private Handler handler;
	// Whether requests go through the pinned TLS socket factory
	private boolean encrypted;
	// Decrypting module
	private Decryptor decryptor = null;	
	private Timer timer = null;
	
	/**
	 * Inner helper class to create an SSLSocketFactory
	 * 
	 * @description TLS connections made by this factory only trust a server chain in which a certificate
	 * equals or is signed by one of the trusted certificates and has not expired.
	 * 
	 */	
	public static class TlsSocketFactory extends RequestTask.SocketFactoryBase { 
		private final SSLContext sslContext = SSLContext.getInstance("TLS");		
		
		public TlsSocketFactory() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
			TrustManager[] tms = new TrustManager[]{
					new X509TrustManager(){
						private String lastTrustError;
						
						/**
						 * Verifies a certificate by
						 * 
						 * 	* Verifying the chain certificate against a trust certificate
						 * 	* Verifying the chain certificate expiration
						 * 
						 * @param certificate Chain certificate received from the server
						 * @param trustCertificate Trusted certificate
						 * @return True if the certificate passed verification, False otherwise
						 */
						private boolean verifyCertificate(X509Certificate certificate, X509Certificate trustCertificate){
							lastTrustError = "";                
							// Verifying the signature
					        if(!certificate.equals(trustCertificate)){
						        try {
						            certificate.verify(trustCertificate.getPublicKey());							           
						        } catch(Exception e) {
						        	lastTrustError = "Certificate not trusted. Invalid public key";
						        	byte[] keyBytes = Base64.encode(trustCertificate.getPublicKey().getEncoded(),Base64.DEFAULT);
						        	Logger.logException(e, "An exception occurred while verifying a SSL-Connection. Invalid public key: {0}", new String(keyBytes));
									Logger.logError("--- Certificate for: {0}", trustCertificate.getSubjectDN().toString());
					    			Logger.logError("--- Certificate issued by: {0}", trustCertificate.getIssuerDN().toString());
					    			Logger.logError("--- Certificate SN#: {0}", trustCertificate.getSerialNumber().toString());
					    			Logger.logError("--- Certificate algorithm: {0}", trustCertificate.getSigAlgName());
					    			
					    			keyBytes = Base64.encode(certificate.getPublicKey().getEncoded(),Base64.DEFAULT);
					    			Logger.logError("--- Chain certificate public key: {0}", new String(keyBytes));
					    			Logger.logError("--- Chain Certificate subject: {0}", certificate.getSubjectDN().toString());
					    			Logger.logError("--- Chain Certificate issued by: {0}", certificate.getIssuerDN().toString());
					    			Logger.logError("--- Chain Certificate SN#: {0}", certificate.getSerialNumber().toString());
					    			Logger.logError("--- Chain Certificate algorithm: {0}", certificate.getSigAlgName());						            
						            return false;
						        }   
					        }
					         
					        // Verifying certification expiration
					        try {
					        	certificate.checkValidity();
					        	return true;
					        }catch(Exception e){						            	
					        	lastTrustError = "Certificate not trusted. It has expired";
					        	Logger.logException(e, "Certificate not trusted. Details: {0}" , e.getMessage());						        								        							 
					        }
					        return false;
						}
						
						/**
						 * Verifies that a chain certificate is valid and was issued by the next chain certificate
						 * 
						 * @param certificate Chain certificate received from the server
						 * @param issuer Next certificate of the chain
						 * @return True if the certificate is valid and signed by the issuer, False otherwise
						 */
						private boolean isIssuedBy(X509Certificate certificate, X509Certificate issuer){
							// Only this certificate's validity is checked here. The issuer's
							// validity is checked on the next iteration, when it becomes the chain
							// certificate.
							try {
								certificate.checkValidity();
								certificate.verify(issuer.getPublicKey());
								return true;
							} catch(Exception e) {
								lastTrustError = "Certificate not trusted. Broken certificate chain";
								Logger.logException(e, "Certificate not trusted. Details: {0}" , e.getMessage());
							}
							return false;
						}
						
						@Override
						public void checkClientTrusted(X509Certificate[] chain, String authType)
								throws CertificateException {
							// DO NOTHING
						}

						@Override
						public void checkServerTrusted(X509Certificate[] chain, String authType)
								throws CertificateException {
												           
							lastTrustError = "";							
							if(chain == null || chain.length == 0)
								throw new IllegalArgumentException("null or zero-length certificate chain");
				                
				            if(authType == null || authType.length() == 0)
				                throw new IllegalArgumentException("null or zero-length authentication type");
				            
				            boolean trusted = false;				            
				            // Walk the chain from the server certificate until a chain certificate is trusted
				            for(int i = 0; i < chain.length; i++) {
				            	X509Certificate chainCertificate = chain[i];
				            	// Each chain certificate is tried against every trusted
				            	// certificate before moving on. For a chain [leaf, intermediate,
				            	// root] with only the root trusted, the leaf fails, the
				            	// intermediate is checked as issued by the root's key, and the
				            	// loop returns. The trusted list must be set before any encrypted
				            	// request, and an empty list rejects every chain.
				            	for(X509Certificate certificate : trustedCertificates){
					            	trusted = verifyCertificate(chainCertificate, certificate);
					            	if(trusted){
					            		// Return as soon as the chain reaches a trusted certificate
					            		return;	
					            	}
				            	}
				            	// Otherwise the next chain certificate must have issued this one
				            	if(i + 1 >= chain.length || !isIssuedBy(chainCertificate, chain[i + 1]))
				            		break;
				            }
				            
				            // lastTrustError holds the reason from the last failed check, or stays
				            // empty if no check set one.
				            if(!trusted)				            	
				            	throw new CertificateException(lastTrustError);				          
						}

						@Override
						public X509Certificate[] getAcceptedIssuers() {
							return null;
						}
					}
			};
			sslContext.init(null,  // KeyManager is not necessary because no client authentication when https
					tms,
					null   //Use secure random
					);  
		}
		
		private SSLSocket handshake(SSLSocket socket) throws IOException {
			// Client mode must be set before startHandshake, which fails the pinned trust check
			// synchronously instead of on first write.
			socket.setUseClientMode(true);
			socket.setEnabledProtocols(socket.getSupportedProtocols());
			socket.startHandshake();
			return socket;
		}
		
		private Socket verifyHost(SSLSocket socket, String host) throws IOException {
			// This uses the platform's default hostname check against the handshaken session. The
			// socket is closed before throwing so a rejected connection does not stay open.
			if(!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession())) {
				socket.close();
				// SSLHandshakeException is what parseResponse maps to the INVALID_CERT sub-error.
				throw new SSLHandshakeException("Server certificate does not match host " + host);
			}
			return socket;
		}
		
		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException {
			SSLSocketFactory factory = sslContext.getSocketFactory();
			SSLSocket sslSocket = (SSLSocket)factory.createSocket(socket, host, port, autoClose);
			return verifyHost(handshake(sslSocket), host);
		}
		
		@Override
		public Socket createSocket(String host, int port) throws IOException {
			SSLSocketFactory factory = sslContext.getSocketFactory();
			SSLSocket sslSocket = (SSLSocket)factory.createSocket(host, port);
			return verifyHost(handshake(sslSocket), host);
		}
		
		@Override
		public Socket createSocket(String host, int port, InetAddress localHost,
				int localPort) throws IOException {
			SSLSocketFactory factory = sslContext.getSocketFactory();
			SSLSocket sslSocket = (SSLSocket)factory.createSocket(host, port, localHost, localPort);
			return verifyHost(handshake(sslSocket), host);
		}
		
		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			SSLSocketFactory factory = sslContext.getSocketFactory();
			SSLSocket sslSocket = (SSLSocket)factory.createSocket(host, port);
			return handshake(sslSocket);
		}
		
		@Override
		public Socket createSocket(InetAddress address, int port,
				InetAddress localAddress, int localPort) throws IOException {							 
			SSLSocketFactory factory = sslContext.getSocketFactory();
			SSLSocket sslSocket = (SSLSocket)factory.createSocket(address, port, localAddress, localPort);
			return handshake(sslSocket);
		}
		
		@Override
		public String[] getDefaultCipherSuites(){
			return new String[0];
		}
		
		@Override
		public String[] getSupportedCipherSuites(){
			return new String[0];
		}
	}

	public GeoEngineClient(Handler handler, Decryptor decryptor) {		
		this.decryptor = decryptor;
		setHandler(handler);
	}
	
	/**
	 * 
	 * Check if an Internet connection is available
	 * 
	 * @return True if an Internet connection is available by a Wi-Fi or by other types, e.g. 3G, False otherwise.
	 * 
	 */
	
	public static boolean isNetworkConnected() {
		
		boolean flag = true;	
		try {
			ConnectivityManager cm = (ConnectivityManager)AppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			// getActiveNetworkInfo returns null when there is no active network. The resulting
			// exception is caught below and reported as not connected.
			flag = cm.getActiveNetworkInfo().isConnected();    	 
		} catch (Exception e) {    	
			flag = false;
		}
		
		return flag;
	}
	
	private void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	/**
	 * 
	 * Set the list of trusted certificates the server chain is checked against.
	 *  
	 * @param certificates List of trusted certificates
	 */	
	public void setTrustedCertificates(List<X509Certificate> certificates){
		trustedCertificates = certificates;
	}
	
	/**
	 * @param timeout Timeout of both connection and reading of data in milliseconds
	 */	
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public void sendDelayed(final String request, final boolean encrypted, int delay) {
		// One Timer is created lazily and reused, so delayed requests share its single background
		// thread. The delay is in milliseconds.
		if (timer == null) {
			timer = new Timer();
		}
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {	
				GeoEngineClient.this.sendRequest(request, encrypted);				
			}
		}, delay);
	}
	
	/**
	 * 
	 * Sends a request to the server
	 * 
	 * @param request Request to be sent
	 * @param encrypted A flag showing whether to use the pinned TLS socket factory
	 * 
	 */
	public void sendRequest(String request, boolean encrypted) {
		
		// Initialize
		lastErrorCode = Error.NONE.getCode();
		// Both codes are reset so a request never reports the error of the previous one.
		subErrorCode = ErrorReason.NONE.getCode();
		this.encrypted = encrypted;
				
		HashMap<String,String> headers = new HashMap<String,String>();
		// The XML headers are sent only when there is a body to describe.
		if(request != null) {
			headers.put("Content-Type", "text/xml;charset=UTF-8");
			headers.put("Accept", "text/xml;charset=UTF-8");
		}
		
		try {
			// Configure the request
			RequestTask.RequestConfig requestConfig = new RequestTask.RequestConfig();
			// Redirects and retries are off, so a single failed attempt is reported as-is.
			requestConfig.setFollowRedirects(false);
			requestConfig.setRetryCount(0);
			requestConfig.setConnectTimeout(this.timeout);
			requestConfig.setReadTimeout(this.timeout);
			
			if(this.encrypted)
				requestConfig.setSocketFactory(new TlsSocketFactory());

			RequestTask requestTask = new RequestTask(new Observer() {				
				@Override
				public void update(Observable obj, Object arg) {
					HashMap<String, String> map = (HashMap<String, String>)arg;
					
					Message msg = Message.obtain();
					// Receivers identify this result by what == 100. arg1 and arg2 carry the error
					// and sub-error codes, and obj is set only when a response map was parsed.
					msg.what = 100;
					responseReader.applyClientParams(map);					
					if(map != null)
						msg.obj = map;
					msg.arg1 = lastErrorCode;
					msg.arg2 = subErrorCode;					
					if(handler != null)
						handler.sendMessage(msg);		
					else
						Logger.log("The 'update' handler is null");
				}
			}){
				@Override
				public Object parseResponse(HttpURLConnection connection, RequestParams params) {	
					
					if(connection != null) {
						try {
							try{
								// The status is kept in a field so it outlives this call.
								httpStatus = connection.getResponseCode();			
								if(httpStatus == HttpURLConnection.HTTP_OK) {	    				
				    				InputStream is = connection.getInputStream();
				    				// read the stream
				    				String response = DeviceInfo.streamToString(is);    				
				    				byte[] encrypted;
				    				HashMap<String, String> respParams;
				    				// With a decryptor the body is expected to be Base64 text
				    				// without line wraps that decrypts to the XML. Without one the
				    				// body is parsed as XML directly.
				    				if(decryptor != null) {
				    					String respStr;
				    					try {	 
				    						// Decode the data
				    						encrypted = Base64.decode(response, Base64.NO_WRAP);
				    						// Decrypt
				    						encrypted = decryptor.decrypt(encrypted);
				    						// This decodes with the platform default charset.
				    						respStr = new String(encrypted);				    				
				    					} catch (Exception e) {
				    						// A decoding or decryption failure is reported as
				    						// UNEXPECTED, not as a communication error. Returning
				    						// null still runs the disconnect in the finally block.
				    						lastErrorCode = Error.UNEXPECTED.getCode();
				    						Logger.logException(e, "An exception occurred while decrypting response. Error: {0}. Details: {1}",lastErrorCode,e.getMessage());
				    						return null;
				    					}
				    					is = new ByteArrayInputStream(respStr.getBytes());
				    					// Read response
				    					respParams = LocationXmlBuilder.parseResponse(is);    					
				    				}else {
				    					// Read response; the stream was used up reading it above
				    					respParams = LocationXmlBuilder.parseResponse(new ByteArrayInputStream(response.getBytes()));
				    				}
				    				
				    				// A missing or non-numeric error_code, or a null response map,
				    				// throws here. That is caught below and reported as
				    				// SERVER_COMMUNICATION.
				    				int errorCode = Integer.parseInt(respParams.get("error_code"));
				    				respParams.put("request_type", "send_data");
				    				// An error_code of 1 with "no_client" marks the old key flow
				    				if(errorCode == 1 && "no_client".equals(respParams.get("error_message"))) {		    					
				    					Logger.logInfo("The GetKeysRequest is not supported. It is an old flow.");
				    					respParams.put("request_type", "new_keys");		    					
				    				}
				    				return respParams;
				    			} else {
				    				// Any status other than 200 is a communication error
				    				lastErrorCode = Error.SERVER_COMMUNICATION.getCode();
				    				// Only 404 gets a sub-error. Other non-200 statuses keep
				    				// sub-error NONE.
				    				if(httpStatus == HttpURLConnection.HTTP_NOT_FOUND)
				    					subErrorCode = ErrorReason.INVALID_URL.getCode();
				    				Logger.logWarning("Unexpected HttpStatus code: response_code={0}, response_message={1}" , httpStatus , connection.getResponseMessage());
				    				return null;  			
				    			} 
							} catch(Exception e) {
								lastErrorCode = Error.SERVER_COMMUNICATION.getCode();
								// Certificate and hostname rejections from TlsSocketFactory arrive
								// as SSLHandshakeException. Exceptions other than the two checked
								// here leave the sub-error at NONE.
								if(e instanceof SSLHandshakeException) {
									subErrorCode = ErrorReason.INVALID_CERT.getCode();
								} else if(e instanceof SocketTimeoutException){
									subErrorCode = ErrorReason.SERVER_NOT_RESPONDING.getCode();
								}
								Logger.logException(e, "An exception occurred while getting response. Details: {0}", e.getMessage());
							}				
						} finally {
							try {
								// This runs on every path that had a connection, including the
								// early returns above. A failure to disconnect does not change the
								// reported error.
								connection.disconnect(); 
							} catch (Exception e) {
								e.printStackTrace();
							}
						}	
					} else {
						// A null connection means no connection could be created, which is
						// distinct from a server that did not answer.
						lastErrorCode = Error.SERVER_COMMUNICATION.getCode();
						subErrorCode = ErrorReason.CANNOT_ESTABLISH_CONNECTION.getCode();
						Logger.logError("An exception occurred while creating HttpUrlConnection.");						
					}
					return null;
				}

			};					
					
			// Post the request		
			requestTask.execute(this.serverUrl, headers, request, "POST", requestConfig, null);
		} catch (Exception e) {
			// Failures while building the socket factory or starting the task only set the error
			// code here, since no response is parsed.
			lastErrorCode = Error.SERVER_COMMUNICATION.getCode();
			Logger.logException(e,"An exception occurred while sending a request to GeoEngine. Details: {0}", e.getMessage());
		}		
	}	
}
