/*
 * Wraps one URLConnection for a single HTTP or HTTPS exchange. initialize builds and configures
 * the connection from a request, optionally putting a cached DNS answer in place of the host and
 * sending the original name in the Host header. performGET, performPOST or performDownload then
 * connect, send any body, and stream the reply into the response's output stream. The connection
 * fields are shared state that every later step branches on, and each step writes its timings,
 * error codes and messages into the request's monitor data. release disconnects and clears the
 * fields; CMProxySettings separately reads JVM proxy properties and checks for an up tunnel
 * interface.
 */
package com.im.imhttp;

import android.text.TextUtils;

import com.im.imtools.IMDnsManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class IMHttpConnection
{
	/**
	 * Sent as the user-agent header on every connection by setGlobalOptions.
	 */
	public static final String CMHTTP_USER_AGENT = "CMHTTP_CLIENT";

	/**
	 * Set by buildConnection and cleared by release; isInvalid reports whether it is null, and
	 * several entry points refuse to run while it is null.
	 */
	public URLConnection conn = null;
	
	/**
	 * After a successful build, this field or conn_https refers to the same object as conn, chosen
	 * by the URL scheme; code branches on which one is non-null.
	 */
	public HttpURLConnection conn_http = null;
	public HttpsURLConnection conn_https = null;
	
	public IMHttpConnection()
	{
		
	}
	
	/**
	 * True before any successful build and again after release; initialize(String, ...) requires
	 * this to be true, so a used object must be released first.
	 */
	public boolean isInvalid()
	{
		if (conn == null)
		{
			return true;
		}
		return false;
	}
	
	public boolean isHttps()
	{
		if (conn_https != null)
		{
			return true;
		}
		return false;
	}
	
	public URLConnection getConnection()
	{
		return conn;
	}
	
	/**
	 * Sets JVM-wide system properties, not per-connection state, so every later HttpURLConnection
	 * in the process is affected; initialize needs this before it can set the Host header on a
	 * connection to an IP address.
	 */
	public int enableChangeRequestProperties()
	{
		if (isInvalid())
		{
			return -1;
		}

		System.setProperty("sun.net.http.allowRestrictedHeaders", "true"); 
		System.setProperty("sun.net.https.allowRestrictedHeaders", "true"); 

		return 0;
	}
	
	/**
	 * Replaces the connection's verifier with the Apache strict verifier; any failure while
	 * setting it is only printed, and 0 is still returned.
	 */
	public int enableHostnameVerify()
	{
		if (conn_https == null)
		{
			return -1;
		}

		try
		{
			conn_https.setHostnameVerifier(org.apache.http.conn.ssl.SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Puts the platform's default verifier back on the connection; it returns -1 only when the
	 * connection is not HTTPS.
	 */
	public int disableHostnameVerify()
	{
		if (conn_https == null)
		{
			return -1;
		}

		try
		{
			conn_https.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * When the URL host was replaced by an IP, the name checked during the handshake is that IP,
	 * so this verifier also accepts a certificate that matches the host name from before the swap;
	 * originalHost is captured when the verifier is created.
	 */
	private static HostnameVerifier hostnameVerifierFor(final String originalHost)
	{
		return new HostnameVerifier()
		{
			@Override
			public boolean verify(String hostname, SSLSession session)
			{
				HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
				return verifier.verify(hostname, session) || verifier.verify(originalHost, session);
			}
		};
	}
	
	/**
	 * Installs the platform default SSL socket factory on the HTTPS connection; it returns -1 when
	 * the connection is plain HTTP.
	 */
	public int enableSSLVerify(IMHttpRequest request)
	{
		if (conn_https == null)
		{
			return -1;
		}
		
		javax.net.ssl.SSLSocketFactory factory = (javax.net.ssl.SSLSocketFactory)javax.net.ssl.SSLSocketFactory.getDefault();
		
		conn_https.setSSLSocketFactory(factory);
		
		return 0;
	}
	
	private boolean buildConnection(URL url, IMHttpRequest request)
	{
		return buildConnection(url.toString(), request);
	}
	
	/**
	 * Parses the string as a URI first so that bad syntax is reported in the monitor message
	 * before any connection object exists, and so the scheme can be read. openConnection only
	 * creates the object; no network traffic happens here.
	 */
	private boolean buildConnection(String strUrl, IMHttpRequest request)
	{
		URL url = null;
		URI uri = null;
		String estr = null;
		
		if (strUrl == null || strUrl.isEmpty())
		{
			return false;
		}
		
		try
		{
			uri = new URI(strUrl);
		}
		catch (URISyntaxException e)
		{
			e.printStackTrace();
			estr = e.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			estr = e.toString();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			estr = e.toString();
		}
		
		if (uri == null)
		{
			if (request != null)
			{
				request.mMonitorData.rmsg = estr;
			}
			return false;
		}
		
		try
		{
			url = new URL(strUrl);

			if (request != null)
			{
				// With the system proxy disabled, Proxy.NO_PROXY makes the connection go direct
				// even when JVM proxy properties are set.
				if (request.mHttpConfig.mIsEnableSystemProxy)
				{
					conn = url.openConnection();
				}
				else
				{
					conn = url.openConnection(Proxy.NO_PROXY);
				}
			}
			else
			{
				conn = url.openConnection();
			}
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
			estr = e.toString();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			estr = e.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			estr = e.toString();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			estr = e.toString();
		}
		
		if (conn == null)
		{
			if (request != null)
			{
				request.mMonitorData.rmsg = estr;
			}
			return false;
		}
		
		// The scheme decides which typed field mirrors conn. Any other scheme, such as ftp, leaves
		// the object invalid and returns false.
		if ("http".equalsIgnoreCase(uri.getScheme()))
		{
			conn_http = (HttpURLConnection)conn;
		}
		else if ("https".equalsIgnoreCase(uri.getScheme()))
		{
			conn_https = (HttpsURLConnection)conn;
		}
		else
		{
			if (request != null)
			{
				request.mMonitorData.rmsg = "UNKNOW PROTOCOL NAME!";
			}
			
			conn = null;
			
			return false;
		}
		
		return true;
	}
	
	private int setGlobalOptions(IMHttpRequest request)
	{
		return setGlobalOptions(request.getConnectTimeout(), request.getRecvTimeout());
	}
	
	/**
	 * Precondition: buildConnection succeeded, so one of the typed fields is set; if neither were
	 * set, the else branch would dereference a null conn_https. Headers must be set here, before
	 * connect, because they are fixed once the connection opens.
	 */
	private int setGlobalOptions(int conntimeout, int readtimeout)
	{
		conn.setUseCaches(false);
		conn.setConnectTimeout(conntimeout);
		conn.setReadTimeout(readtimeout);
		conn.setRequestProperty("Connection", "close");
		conn.setRequestProperty("Charset", "UTF-8");
		conn.setRequestProperty("accept", "*/*");
		conn.setRequestProperty("user-agent", CMHTTP_USER_AGENT);
		conn.setRequestProperty("Pragma", "no-cache");
		conn.setRequestProperty("Cache-Control", "no-cache");
		// Asking for gzip is paired with performResponse, which wraps the stream in
		// GZIPInputStream when the server answers with that encoding.
		conn.setRequestProperty("Accept-Encoding", "gzip");
		conn.setDoInput(true);
		if (conn_http != null)
		{
			conn_http.setInstanceFollowRedirects(true);
		}
		else
		{
			conn_https.setInstanceFollowRedirects(true);
		}
		
		return 0;
	}
	
	public int initialize(IMHttpRequest request)
	{
		URL url = null;
		
		if (request == null)
		{
			return -1;
		}
		if (request.isInvalid())
		{
			return -2;
		}
		
		url = request.getUrl();
		if (url == null)
		{
			return -3;
		}
		
		// Captured before any DNS swap, because later steps need the original name for the Host
		// header and the certificate check.
		String host = url.getHost();
		
		if (request.mHttpConfig.mIsEnableDnsCache)
		{
			// parseTime and parseDur record how long the DNS lookup took; the resolved address is
			// stored even when it is null or empty.
			request.mMonitorData.parseTime = System.currentTimeMillis();
			String ip = IMDnsManager.parse(url.getHost());
			request.mMonitorData.parseDur = System.currentTimeMillis() - request.mMonitorData.parseTime;
			request.mMonitorData.ip = ip;
			
			if (ip != null && !ip.isEmpty())
			{
				try
				{
					// Rebuilds the URL with the resolved IP in place of the host and keeps scheme,
					// user info, port, path and query; the path and query are appended as they are,
					// already encoded. The fragment is dropped. If this throws, the original URL is
					// kept and the request goes out by hostname.
					URI ipUri = new URI(url.getProtocol(), url.getUserInfo(), ip, url.getPort(), null, null, null);
					url = new URL(ipUri.toString() + url.getFile());
				}
				catch (URISyntaxException e)
				{
					request.mMonitorData.exception = e;
					e.printStackTrace();
				}
				catch (MalformedURLException e)
				{
					request.mMonitorData.exception = e;
					e.printStackTrace();
				}
				catch (Exception e)
				{
					request.mMonitorData.exception = e;
					e.printStackTrace();
				}
				catch (Throwable e)
				{
					request.mMonitorData.exception = e;
					e.printStackTrace();
				}
			}
		}
		
		if (!buildConnection(url, request))
		{
			return -4;
		}
		
		// Strict verification applies only when the config asks for it. Otherwise every HTTPS
		// connection gets the verifier that also accepts the original host.
		if (request.mHttpConfig.mIsEnableHostnameVerify && conn_https != null)
		{
			if (enableHostnameVerify() != 0)
			{
				return -5;
			}
		}
		else if (conn_https != null)
		{
			conn_https.setHostnameVerifier(hostnameVerifierFor(host));
		}
		
		if (conn_https != null)
		{
			if (enableSSLVerify(request) != 0)
			{
				return -6;
			}
		}
		
		// Only a DNS-swapped request needs the Host header, since the URL host may now be an IP.
		// Restricted headers must be allowed first, or the header would not be sent.
		if (request.mHttpConfig.mIsEnableDnsCache)
		{
			if (enableChangeRequestProperties() != 0)
			{
				return -7;
			}
			conn.setRequestProperty("Host", host);
		}

		request.refreshMonitorParams();
		
		setGlobalOptions(request);
		
		// Every method other than GET is set explicitly. Only POST and PUT get an output stream.
		if (!request.isGetMode())
		{
			try
			{
				if (conn_http != null)
				{
					conn_http.setRequestMethod(request.getMethod());
					conn_http.setDoOutput(request.isPostMode() || request.isPutMode());
				}
				else if (conn_https != null)
				{
					conn_https.setRequestMethod(request.getMethod());
					conn_https.setDoOutput(request.isPostMode() || request.isPutMode());
				}
				else
				{
					return -10;
				}
			}
			catch (ProtocolException e)
			{
				e.printStackTrace();
				request.mMonitorData.rmsg = e.toString();
				request.mMonitorData.exception = e;
				return -11;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				request.mMonitorData.rmsg = e.toString();
				request.mMonitorData.exception = e;
				return -12;
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				request.mMonitorData.rmsg = e.toString();
				request.mMonitorData.exception = e;
				return -13;
			}
		}
		
		return 0;
	}
	
	/**
	 * Builds a connection without a request object, so there is no DNS swap, no verifier setup and
	 * no monitor data. Example: with writemode false, method is ignored and the connection keeps
	 * its default method. Returns -3 if this object already holds a connection.
	 */
	public int initialize(String method, String strUrl, int conntimeout, int readtimeout, boolean writemode)
	{
		if (method == null || method.isEmpty())
		{
			return -1;
		}
		
		if (strUrl == null || strUrl.isEmpty())
		{
			return -2;
		}

		if (!isInvalid())
		{
			return -3;
		}
		
		if (!buildConnection(strUrl, null))
		{
			return -4;
		}
		
		setGlobalOptions(conntimeout, readtimeout);
		
		// Only in write mode are the method and doOutput set; doOutput is then true for any
		// method.
		if (writemode)
		{
			try
			{
				if (conn_http != null)
				{
					conn_http.setRequestMethod(method);
					conn_http.setDoOutput(true);
				}
				else if (conn_https != null)
				{
					conn_https.setRequestMethod(method);
					conn_https.setDoOutput(true);
				}
				else
				{
					return -10;
				}
			}
			catch (ProtocolException e)
			{
				e.printStackTrace();
				return -11;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return -12;
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				return -13;
			}
		}
		
		return 0;
	}

	/**
	 * Clears all three fields even if disconnect throws, so isInvalid becomes true and the object
	 * can be initialized again.
	 */
	public void release()
	{
		try
		{
			if (conn_http != null)
			{
				conn_http.disconnect();
			}
			else if (conn_https != null)
			{
				conn_https.disconnect();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		
		conn = null;
		conn_http = null;
		conn_https = null;
	}
	
	/**
	 * Copies the stream to the response's output stream in 8192-byte chunks until end of stream,
	 * adding to mReceivedLength only the bytes that were written. A read failure stops the copy
	 * with -50 to -52. When several writes fail, the returned code is the last one set. The sink
	 * is flushed but not closed here.
	 */
	private int performResponseStream(IMHttpResponse response, InputStream is)
	{
		int ecode = 0;
		
		OutputStream os = response.getOutputStream();
		if (os == null)
		{
			return -1;
		}
		
		byte buffer[] = new byte[4096 * 2];
		
		while (true)
		{
			int nByte;
			
			try
			{
				nByte = is.read(buffer);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				ecode = -50;
				break;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				ecode = -51;
				break;
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				ecode = -52;
				break;
			}
			
			if (-1 == nByte)
			{
				break;
			}
			// A zero-byte read is treated as no data yet: the thread waits 333 ms and reads again
			// instead of ending the loop.
			if (nByte == 0)
			{
				try
				{
					Thread.sleep(333);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				continue;
			}
			
			// write failures are recorded but reading goes on, except for Throwable
			try
			{
				os.write(buffer, 0, nByte);
				response.mReceivedLength += nByte;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				ecode = -55;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				ecode = -56;
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				ecode = -57;
				break;
			}
		}
		
		try
		{
			os.flush();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		
		return ecode;
	}
	
	/**
	 * Works for both schemes because HttpsURLConnection extends HttpURLConnection. A failure does
	 * not throw; it is stored as ecode -10 to -12 along with the exception and a message prefixed
	 * with performConnect, and connectDur is recorded either way.
	 */
	public int performConnect(IMHttpRequest request, IMHttpResponse response)
	{
		if (request == null || response == null)
		{
			return -1;
		}
		
		int ecode = 0;
		
		request.mMonitorData.connectTime = System.currentTimeMillis();
		request.mMonitorData.step = IMHttpRequest.CMHttpMonitorData.CMHTTP_MONITOR_DATA_STEP_CONNECTING;

		HttpURLConnection httpconn = (HttpURLConnection)conn;

		try
		{
			httpconn.connect();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			
			ecode = -10;
			
			request.mMonitorData.rmsg = "performConnect " + e.toString();
			request.mMonitorData.exception = e;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
			ecode = -11;
			
			request.mMonitorData.rmsg = "performConnect " + e.toString();
			request.mMonitorData.exception = e;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			
			ecode = -12;
			
			request.mMonitorData.rmsg = "performConnect " + e.toString();
			request.mMonitorData.exception = e;
		}
		
		request.mMonitorData.connectDur = System.currentTimeMillis() - request.mMonitorData.connectTime;
		request.mMonitorData.ecode = ecode;
		
		return ecode;
	}
	
	/**
	 * Reads the status line and length first, then streams the body. Error codes: -10 to -12 when
	 * the status cannot be read, -20 when no input stream could be opened, -21 when a gzip stream
	 * could not be wrapped, otherwise the copy's result. Expects request to be non-null, because
	 * it writes monitor data without checking.
	 */
	public int performResponse(IMHttpRequest request, IMHttpResponse response)
	{
		if (response == null)
		{
			return -1;
		}
		
		int ecode = 0;
		
		InputStream is = null;
		InputStream gzstream = null;
		
		boolean iscompress = false;
		String contentencoding = null;
		String exstr = null;
		
		request.mMonitorData.step = IMHttpRequest.CMHttpMonitorData.CMHTTP_MONITOR_DATA_STEP_RESPONSING;
		request.mMonitorData.responseTime = System.currentTimeMillis();
		request.mMonitorData.responseDur = 0;
		
		try
		{
			if (conn_http != null)
			{
				response.mResponseCode = conn_http.getResponseCode();
				response.mResponseMessage = conn_http.getResponseMessage();
				response.mContentLength = conn_http.getContentLength();
			}
			else if (conn_https != null)
			{
				response.mResponseCode = conn_https.getResponseCode();
				response.mResponseMessage = conn_https.getResponseMessage();
				response.mContentLength = conn_https.getContentLength();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			
			ecode = -10;
			
			exstr = e.toString();
			
			request.mMonitorData.exception = e;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
			ecode = -11;
			
			exstr = e.toString();
			
			request.mMonitorData.exception = e;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			
			ecode = -12;
			
			exstr = e.toString();
			
			request.mMonitorData.exception = e;
		}
		
		request.mMonitorData.responseDur = System.currentTimeMillis() - request.mMonitorData.responseTime;
		request.mMonitorData.ecode = ecode;
		request.mMonitorData.rcode = response.mResponseCode;
		// exstr is null when no exception occurred, so in that case the message begins with the
		// text null followed by the response message.
		request.mMonitorData.rmsg = exstr + "; " + response.mResponseMessage;
		request.mMonitorData.contentLength = response.mContentLength;
		
		if (ecode != 0)
		{
			return ecode;
		}
		
		request.mMonitorData.step = IMHttpRequest.CMHttpMonitorData.CMHTTP_MONITOR_DATA_STEP_RECEIVING;
		request.mMonitorData.dataTime = System.currentTimeMillis();
		request.mMonitorData.dataDur = 0;
		
		contentencoding = conn.getContentEncoding();
		if (contentencoding != null)
		{
			// Compression is assumed when the header value occurs within the word gzip; for
			// example, gzip sets it and deflate does not.
			iscompress = "gzip".contains(contentencoding);
		}
		
		try
		{
			is = conn.getInputStream();
			if (iscompress)
			{
				gzstream = new GZIPInputStream(is);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			request.mMonitorData.rmsg += "; " + e.toString();
			request.mMonitorData.exception = e;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			request.mMonitorData.rmsg += "; " + e.toString();
			request.mMonitorData.exception = e;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			request.mMonitorData.rmsg += "; " + e.toString();
			request.mMonitorData.exception = e;
		}
		
		if (is == null)
		{
			request.mMonitorData.ecode = -20;
			request.mMonitorData.dataDur = System.currentTimeMillis() - request.mMonitorData.dataTime;
			return -20;
		}

		// The gzip header is read when GZIPInputStream is built, so a failure there leaves is open
		// with no wrapper; it is closed here before returning.
		if (iscompress && gzstream == null)
		{
			try
			{
				is.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				request.mMonitorData.exception = e;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				request.mMonitorData.exception = e;
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				request.mMonitorData.exception = e;
			}
			
			request.mMonitorData.ecode = -21;
			request.mMonitorData.dataDur = System.currentTimeMillis() - request.mMonitorData.dataTime;
			return -21;
		}
		
		ecode = performResponseStream(response, iscompress ? gzstream : is);
		
		try
		{
			// The wrapper is closed before the raw stream, which closing the wrapper would also
			// close.
			if (gzstream != null)
			{
				gzstream.close();
			}
			if (is != null)
			{
				is.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		
		if (ecode == 0)
		{
			// A reported length of -1 means unknown, so the count of bytes actually delivered is
			// used. For gzip, the received count is the decompressed size; for example, a header
			// length of 1000 with 4000 bytes unpacked gives 4000.
			if (response.mContentLength < 0)
			{
				response.mContentLength = response.mReceivedLength;
			}

			if (iscompress && response.mContentLength != response.mReceivedLength)
			{
				response.mContentLength = response.mReceivedLength;
			}
		}
		
		request.mMonitorData.dataDur = System.currentTimeMillis() - request.mMonitorData.dataTime;
		request.mMonitorData.contentLength = response.mContentLength;
		request.mMonitorData.receiveLength = response.mReceivedLength;
		
		return ecode;
	}
	
	/**
	 * Connect then read the response; the connection is disconnected afterwards, but the fields
	 * stay set until release. Returns -10 if connect fails and -20 if reading the response fails;
	 * show runs only on success.
	 */
	public int performGET(IMHttpRequest request, IMHttpResponse response)
	{
		if (request == null || response == null)
		{
			return -1;
		}
		
		if (request.isInvalid())
		{
			return -2;
		}
		
		if (isInvalid())
		{
			return -3;
		}
		
		if (performConnect(request, response) != 0)
		{
			return -10;
		}
		
		int ret = performResponse(request, response);
			
		request.mMonitorData.doneTime = System.currentTimeMillis();
		request.mMonitorData.allDur = request.mMonitorData.doneTime - request.mMonitorData.initTime;

		// allDur is measured from initTime, which this class never sets, so it covers whatever
		// start time the request recorded.
		try
		{
			if (conn_http != null)
			{
				conn_http.disconnect();
			}
			else if (conn_https != null)
			{
				conn_https.disconnect();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		
		if (ret != 0)
		{
			return -20;
		}

		request.mMonitorData.step = IMHttpRequest.CMHttpMonitorData.CMHTTP_MONITOR_DATA_STEP_FINISHED;
		request.mMonitorData.show();
		
		return 0;
	}
	
	/**
	 * Sets the content type, connects, writes the body through request.transmit, closes the
	 * stream, then reads the response. Returns -21 if no output stream was obtained, -22 if
	 * transmit returned non-zero, and -30 if reading the response fails. An exception thrown while
	 * getting the stream or transmitting is recorded but does not by itself stop the flow.
	 */
	public int performPOST(IMHttpRequest request, IMHttpResponse response, IMHttpUploadFile.CMHttpUploadFileListener listener)
	{
		if (request == null || response == null)
		{
			return -1;
		}
		
		if (request.isInvalid())
		{
			return -2;
		}
		
		if (isInvalid())
		{
			return -3;
		}
		
		// This must be set before performConnect, because request headers cannot change once the
		// connection is open. A POST with files sends the multipart body that transmitPost writes.
		if (request.isPostMode() && null != request.mUploadFiles && !request.mUploadFiles.isEmpty())
		{
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + IMHttpRequest.BOUNDARY);
		}
		else if (listener == null)
		{
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		}
		
		if (performConnect(request, response) != 0)
		{
			return -10;
		}
		
		request.mMonitorData.requestTime = System.currentTimeMillis();
		request.mMonitorData.requestDur = 0;
		
		int ret = 0;
		OutputStream os = null;
	
		try
		{
			os = conn.getOutputStream();
			if (os != null)
			{
				ret = request.transmit(os, listener);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			
			request.mMonitorData.rmsg = "performPOST " + e.toString();
			request.mMonitorData.exception = e;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
			request.mMonitorData.rmsg = "performPOST " + e.toString();
			request.mMonitorData.exception = e;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			
			request.mMonitorData.rmsg = "performPOST " + e.toString();
			request.mMonitorData.exception = e;
		}
		
		// Reached when getOutputStream threw, since the exception was only recorded above.
		if (os == null)
		{
			request.mMonitorData.ecode = -21;
			request.mMonitorData.requestDur = System.currentTimeMillis() - request.mMonitorData.requestTime;
			return -21;
		}

		try
		{
			os.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			request.mMonitorData.exception = e;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			request.mMonitorData.exception = e;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			request.mMonitorData.exception = e;
		}

		if (ret != 0)
		{
			request.mMonitorData.ecode = -22;
			request.mMonitorData.requestDur = System.currentTimeMillis() - request.mMonitorData.requestTime;
			return -22;
		}
		
		request.mMonitorData.requestDur = System.currentTimeMillis() - request.mMonitorData.requestTime;

		ret = performResponse(request, response);
		
		request.mMonitorData.doneTime = System.currentTimeMillis();
		request.mMonitorData.allDur = request.mMonitorData.doneTime - request.mMonitorData.initTime;

		try
		{
			if (conn_http != null)
			{
				conn_http.disconnect();
			}
			else if (conn_https != null)
			{
				conn_https.disconnect();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		
		if (ret != 0)
		{
			return -30;
		}

		request.mMonitorData.step = IMHttpRequest.CMHttpMonitorData.CMHTTP_MONITOR_DATA_STEP_FINISHED;
		request.mMonitorData.show();
		
		return 0;
	}
	
	/**
	 * Same connect, read and disconnect flow as performGET, except that an unbuilt connection
	 * returns -4 instead of -3.
	 */
	public int performDownload(IMHttpRequest request, IMHttpResponse response)
	{
		if (request == null || response == null)
		{
			return -1;
		}
		
		if (request.isInvalid())
		{
			return -2;
		}
		
		if (isInvalid())
		{
			return -4;
		}
		
		if (performConnect(request, response) != 0)
		{
			return -10;
		}
		
		int ret = performResponse(request, response);
		
		request.mMonitorData.doneTime = System.currentTimeMillis();
		request.mMonitorData.allDur = request.mMonitorData.doneTime - request.mMonitorData.initTime;

		try
		{
			if (conn_http != null)
			{
				conn_http.disconnect();
			}
			else if (conn_https != null)
			{
				conn_https.disconnect();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		
		if (ret != 0)
		{
			return -20;
		}

		request.mMonitorData.step = IMHttpRequest.CMHttpMonitorData.CMHTTP_MONITOR_DATA_STEP_FINISHED;
		request.mMonitorData.show();
		
		return 0;
	}

	/**
	 * Reads the JVM proxy properties once, at construction, and records a tunnel-interface check;
	 * later changes to the properties are not seen.
	 */
	public static class CMProxySettings
	{
		public int mVPNState;
		
		public String mHttpHost;
		
		public int mHttpPort;
		
		public String mHttpsHost;
		
		public int mHttpsPort;
		
		public CMProxySettings()
		{
			String prop;
			
			mHttpHost = System.getProperty("http.proxyHost");
			
			prop = System.getProperty("http.proxyPort");
			// A missing or unparsable port leaves the field at 0, which the validity checks below
			// treat as no proxy.
			if (!TextUtils.isEmpty(prop))
			{
				try
				{
					mHttpPort = Integer.parseInt(prop);
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}
			
			mHttpsHost = System.getProperty("https.proxyHost");
			
			prop = System.getProperty("https.proxyPort");
			if (!TextUtils.isEmpty(prop))
			{
				try
				{
					mHttpsPort = Integer.parseInt(prop);
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}
			
			mVPNState = getVPNState();
		}
		
		public boolean isInvalidHttpProxy()
		{
			if (TextUtils.isEmpty(mHttpHost))
			{
				return true;
			}
			// Valid ports are 1 to 65535; for example, 8080 passes, while 0 or 70000 marks the
			// proxy as invalid.
			if (mHttpPort <= 0 || mHttpPort >= 65536)
			{
				return true;
			}
			
			return false;
		}
		
		public boolean isInvalidHttpSSLProxy()
		{
			if (TextUtils.isEmpty(mHttpsHost))
			{
				return true;
			}
			if (mHttpsPort <= 0 || mHttpsPort >= 65536)
			{
				return true;
			}
			
			return false;
		}
		
		/**
		 * Returns -1 when the interfaces cannot be listed, 1000 for an up tun0, 2000 for an up
		 * ppp0, and 0 otherwise. Interfaces are checked in the order the system lists them, and
		 * the first match wins.
		 */
		public static int getVPNState()
		{
			Enumeration<NetworkInterface> enumNet = null;
			
			try
            {
	            enumNet = NetworkInterface.getNetworkInterfaces();
            }
            catch (SocketException e)
            {
	            e.printStackTrace();
            }
			catch (Exception e)
			{
				e.printStackTrace();
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
			
			if (enumNet == null)
			{
				return -1;
			}
			
			while (enumNet.hasMoreElements())
	        {
				NetworkInterface netif = enumNet.nextElement();
				if (netif == null)
				{
					continue;
				}
				
				boolean netup = false;
				String netname = null;
				
				// An interface whose state cannot be read is skipped, because netup stays false.
				try
				{
					netup = netif.isUp();
					if (netup)
					{
						netname = netif.getName();
					}
				}
				catch (SocketException e)
				{
					e.printStackTrace();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
				
				if (netup && !TextUtils.isEmpty(netname))
				{
					if ("tun0".equalsIgnoreCase(netname))
					{
						// tun0 interface is up
						return 1000;
					}
					if ("ppp0".equalsIgnoreCase(netname))
					{
						// ppp0 interface is up
						return 2000;
					}
				}
	        }
			
			return 0;
		}
	}
}
