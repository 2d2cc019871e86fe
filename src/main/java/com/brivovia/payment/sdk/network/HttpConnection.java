/*
 * Sends HTTP POST and GET requests for the SDK. It chooses between HttpURLConnection and the
 * Apache DefaultHttpClient, applies a proxy taken from NetworkUtil, and reports the outcome
 * through statusCode, which holds either a real HTTP status or one of the negative STATUS_
 * constants. post picks a transport from the API level and the proxy setting. The two GET methods
 * build a query string with buildUrl, read the body line by line, and follow redirects by calling
 * themselves again with the new URL. The active POST connection or client is kept in fields so
 * that cancel can set the cancelled flag and tear it down while a request runs. Clients from
 * createHttpClient ask for gzip and unwrap gzip replies through GzipResponseEntity.
 */
package com.brivovia.payment.sdk.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.brivovia.payment.device.NetworkUtil;
import com.brivovia.payment.sdk.globals.SdkGlobals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpConnection {
	/**
	 * These negative codes share statusCode with real HTTP statuses, so any value below zero means
	 * no HTTP response was obtained.
	 */
	public static final int STATUS_NO_NETWORK = -1;
	public static final int STATUS_NO_RESPONSE = -2;
	public static final int STATUS_ERROR = -3;
	public static final int STATUS_ABORTED = -4;
    private static final String LOG_TAG = "HttpConnectionCommon";
    protected static final String HEADER_ACCEPT_ENCODING="Accept-Encoding";
    private static final int SHORT_TIMEOUT = 20000;
    private static final int LONG_TIMEOUT = 40000;
    private static final String CHARSET_UTF8="UTF-8";
    private static final String HEADER_LOCATION="location";
    protected static final String HEADER_CONTENT_TYPE = "content-type";
    protected static final String ENCODING_GZIP = "gzip";
    protected static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";
    /**
     * Only a real HTTP status updates this field, so it keeps the last server status across later
     * failures, unlike statusCode. It reads STATUS_NO_NETWORK until the first response arrives.
     */
    private int lastStatusCode = STATUS_NO_NETWORK;  
    protected HttpHost proxyHost = null;
    /**
     * This field and httpClient hold the transport of the POST in flight so cancel can reach it.
     * The GET methods use their own local client, so these fields reflect only the POST paths.
     */
    private HttpURLConnection connection = null;
    private HttpClient httpClient = null;
	protected Context context = null;
    /**
     * cancel sets this flag, and each POST path resets it to false in its finally block.
     */
    private boolean cancelled = false;
    protected int statusCode;
	/**
	 * Only Location headers seen in getBodyWithRedirect set this field, and nothing clears it, so
	 * hasRedirectUrl stays true after the first HTTP redirect.
	 */
	private String redirectUrl=null;

	/**
	 * The context is read from SdkGlobals once, here. proxyHost is also fixed here, and only the
	 * GET methods use it; the POST paths query NetworkUtil on each call.
	 */
	public HttpConnection() {
		context = SdkGlobals.context;
		proxyHost = NetworkUtil.buildProxyHost(context);
	}

	/**
	 * The value is in milliseconds and serves as both connect and read timeout: 40000 when a proxy
	 * is enabled, otherwise 20000.
	 */
	public static int getTimeout(Context context){
		return NetworkUtil.isProxyEnabled(context) ? LONG_TIMEOUT : SHORT_TIMEOUT;
	}
    
    /**
     * Returns the cookies the WebView CookieManager holds for this URL, so a GET can carry the
     * same session as the WebView.
     */
    private String getCookie(String url){
    	CookieManager cm = CookieManager.getInstance();
    	return cm.getCookie(url);
    }

    /**
     * The default proxy is set only when a proxy is enabled and its address is known; otherwise
     * the client connects directly.
     */
    private static void applyProxy(DefaultHttpClient httpclient, Context context)
    {
    	if (NetworkUtil.isProxyEnabled(context))
		{
			String proxyHost = NetworkUtil.getProxyAddress(context);
			if (proxyHost != null)
			{
				HttpHost proxy = new HttpHost(proxyHost, NetworkUtil.getProxyPort(context));
				httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			}
		}
    }
    
    /**
     * Copies the stream in 1024-byte chunks until read returns -1 and returns every byte read. The
     * stream is not closed here.
     */
    private static byte[] readStream(InputStream in) throws IOException
    {
       ByteArrayOutputStream bo = new ByteArrayOutputStream();
       byte[] buffer = new byte[1024];
       
       int i = 0;
       while((i=in.read(buffer, 0, buffer.length)) != -1)
          bo.write(buffer, 0, i);
       
       return bo.toByteArray();
    }
	/**
	 * Each call builds a new client with a thread-safe connection manager. Callers shut that
	 * manager down once they have read the response.
	 */
	protected static DefaultHttpClient createHttpClient(Context context)
	{
	    SchemeRegistry schemeRegistry = new SchemeRegistry();
	    schemeRegistry.register(
	            new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    // https checks certificates against the system trust store and verifies host names
	    schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	    HttpParams params = new BasicHttpParams();
	    ClientConnectionManager cm = new ThreadSafeClientConnManager(params,schemeRegistry);
	    // Both the connect timeout and the socket read timeout come from getTimeout, so a proxied
	    // request waits up to 40 s at each stage.
	    HttpConnectionParams.setConnectionTimeout(params, getTimeout(context));
        HttpConnectionParams.setSoTimeout(params, getTimeout(context));
	    DefaultHttpClient client = new DefaultHttpClient(cm, params);
	    applyProxy(client,context);
	    client.addRequestInterceptor(new HttpRequestInterceptor() {
	    	@Override
	    	public void process(
	    			final HttpRequest request,
	    			final HttpContext context) throws HttpException, IOException {
	    		// gzip is requested only when the request has no Accept-Encoding yet, so a header
	    		// the caller set itself is kept as it is.
	    		if (!request.containsHeader(HEADER_ACCEPT_ENCODING)) {
	    			request.addHeader(HEADER_ACCEPT_ENCODING, ENCODING_GZIP);
	    		}
	    	}
	    });
	    client.addResponseInterceptor(new HttpResponseInterceptor() {
	    	@Override
	    	public void process(
	    			final HttpResponse response,
	    			final HttpContext context) throws HttpException, IOException {
	    		HttpEntity entity = response.getEntity();
	    		if (entity == null) {
	    			return;
	    		}
	    		Header contentEncoding = entity.getContentEncoding();
	    		if (contentEncoding == null) {
	    			return;
	    		}
	    		// Any listed content coding named gzip, in any case (for example "GZIP"), causes
	    		// the entity to be wrapped so that reads are decompressed.
	    		HeaderElement[] codecs = contentEncoding.getElements();
	    		for (int i = 0; i < codecs.length; i++) {
	    			if (codecs[i].getName().equalsIgnoreCase(ENCODING_GZIP)) {
	    				response.setEntity(new GzipResponseEntity(response.getEntity()));
	    				return;
	    			}
	    		}
	    	}
	    });
	    return client;
	}
	
	/**
	 * Without a network the method returns null with STATUS_NO_NETWORK. If an exception occurs and
	 * no cancel was requested, it is rethrown, after the finally block has set statusCode. If it
	 * was cancelled, the exception is swallowed and STATUS_ABORTED is reported.
	 */
	private byte[] postWithHttpClient(String uri, byte[] data) throws ClientProtocolException, IOException
	{
		HttpResponse httpResultPost = null;
		byte[] bodyBytes = null;
		if (!NetworkUtil.isNetworkAvailable(context)){
			statusCode = STATUS_NO_NETWORK;
		}else{
			try{        	
				// The new client is stored in the field before execute so that cancel can shut it
				// down mid-request.
				httpClient = createHttpClient(context);
				HttpPost httpPost = new HttpPost(uri);
				httpPost.setHeader(HEADER_CONTENT_TYPE,CONTENT_TYPE_FORM);
				
				httpPost.setEntity(new ByteArrayEntity(data));
				
				// If cancel ran before this point, no request is sent, and the finally block
				// reports STATUS_ABORTED with a null body.
				if (!cancelled){
					httpResultPost = httpClient.execute(httpPost);
					bodyBytes= EntityUtils.toByteArray(httpResultPost.getEntity());
					// The client is created per call, so it is shut down once the entity has been
					// read fully into memory.
					httpClient.getConnectionManager().shutdown();
				}
			}
			catch (ClientProtocolException e)
			{
			    if (!cancelled) throw e;
			    Log.d("getBodyStrByPostHttpClient", "主动断开HTTP连接");
			    statusCode = STATUS_ABORTED;
			}
	    	catch (IOException e)
	    	{
			    if (!cancelled) throw e;
			    Log.d("getBodyStrByPostHttpClient", "主动断开HTTP连接");
			    statusCode = STATUS_ABORTED;
	    	}
	    	finally
	    	{
	    		// This block overrides whatever the catches set: the real status if a response
	    		// arrived, otherwise STATUS_NO_RESPONSE. A cancel then forces STATUS_ABORTED and
	    		// drops the body.
	    		if( httpResultPost != null ) {
	    			statusCode =  httpResultPost.getStatusLine().getStatusCode();
	    			lastStatusCode = statusCode;
	    		}
      			else
      				statusCode = STATUS_NO_RESPONSE;
	    		if (cancelled)
	    		{
	    		    statusCode = STATUS_ABORTED;
	    		    bodyBytes = null;
	    		}
	    		// The flag is cleared so that the next request starts uncancelled.
	    		cancelled = false;
	    		connection = null;
	    		httpClient = null;
	    	}
		}
		return bodyBytes;
	}
	
	/**
	 * Same contract as postWithHttpClient, but using HttpURLConnection. The connection is stored
	 * in the field so cancel can disconnect it.
	 */
	private byte[] postWithUrlConnection(String uri, byte[] data) throws ClientProtocolException, IOException
	{
		byte[] bodyBytes = null;
		if (!NetworkUtil.isNetworkAvailable(context)){
			statusCode = STATUS_NO_NETWORK;
		}else{
			try{
				connection = (HttpURLConnection)new URL(uri).openConnection();
				connection.setConnectTimeout(getTimeout(context));
				connection.setReadTimeout(getTimeout(context));
				
				connection.setDoOutput(true);
				connection.setDoInput(true); 
				connection.setRequestMethod("POST");
				connection.setUseCaches (false);
				connection.setInstanceFollowRedirects(true);
				connection.setRequestProperty("Content-Type", CONTENT_TYPE_FORM);
				
				// System properties are process-wide, so keep-alive and these proxy settings apply
				// to every HttpURLConnection in the app, not just this one.
				System.setProperty("http.keepAlive", "false");
		        if (NetworkUtil.isProxyEnabled(this.context))
		        {
		        	String proxyHost = NetworkUtil.getProxyAddress(this.context);
		        	if (proxyHost != null)
		    		{
		    	        System.setProperty("http.proxyHost", proxyHost); 
		    	        System.setProperty("http.proxyPort", String.valueOf(NetworkUtil.getProxyPort(this.context))); 
		    		}
		        	else
		        	{
		        		System.clearProperty("http.proxyHost");
		        		System.clearProperty("http.proxyPort");
		        	}
		        }
		        else
		        {
		        	System.clearProperty("http.proxyHost");
		        	System.clearProperty("http.proxyPort");
		        }				
				
				connection.connect();
				// A cancel that lands between connect and this check means the body is never
				// written, and the finally block reports STATUS_ABORTED.
				if (!cancelled)
				{
					DataOutputStream postOut = new DataOutputStream(connection.getOutputStream());
					postOut.write(data);
					postOut.flush();
					
					// The status is read after the body is flushed. For error statuses,
					// getInputStream below throws IOException, which reaches the caller with
					// statusCode already holding that status.
					statusCode = connection.getResponseCode();
					lastStatusCode = statusCode;
					
					postOut.close();
					
					bodyBytes = readStream(connection.getInputStream());
					connection.disconnect();					
				}
			}
			catch (ClientProtocolException e)
			{
			    if (!cancelled) throw e;
			    Log.d("getBodyStrByPostHttpUrlConnection", "主动断开HTTP连接");
			    statusCode = STATUS_ABORTED;
			}
	    	catch (IOException e)
	    	{
			    if (!cancelled) throw e;
			    Log.d("getBodyStrByPostHttpUrlConnection", "主动断开HTTP连接");
			    statusCode = STATUS_ABORTED;
	    	}
	    	finally{
	    		// statusCode is changed here only on cancel. Otherwise it keeps the value from
	    		// getResponseCode, or its earlier value if the failure came first.
	    		if (cancelled)
	    		{
	    		    statusCode = STATUS_ABORTED;
	    		    bodyBytes = null;
	    		}	    		
	    		cancelled = false;
	    		connection = null;
	    		httpClient = null;
	    	}
		}
		return bodyBytes;	
	}
	
    public int getStatusCode() {
		return statusCode;
	}

	/**
	 * Without a network this returns "" with STATUS_NO_NETWORK. All exceptions are swallowed, so a
	 * failure shows only as STATUS_NO_RESPONSE or an error status, with an empty or partial body.
	 */
	public String getBodyByGet(String url,HashMap<String, String> params){
		HttpResponse httpResult = null;
		BufferedReader reader = null;
		if (!NetworkUtil.isNetworkAvailable(context)){
			statusCode = STATUS_NO_NETWORK;
			return "";
		}
	
		String bodyStr = "";
		StringBuilder strBuilder = new StringBuilder();
		url = buildUrl(url,params);
		Log.d("getBodyStrByGet", url);
		
    	DefaultHttpClient httpClient = null;
		String redirectURL="";
    	
		try 
    	{    		
    		httpClient = createHttpClient(context);
    		
    		HttpParams httpParams = httpClient.getParams();
    		// The proxy fixed at construction replaces any proxy that applyProxy set while
    		// building the client.
    		if (proxyHost != null){
    			httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxyHost);
    			Log.d("getBodyStrByGet",proxyHost.getHostName() + "," + proxyHost.getPort());
    		}
    		else{
    			Log.d("getBodyStrByGet","proxy is null");
    		}
    		
    		HttpGet get = new HttpGet(url);
    		
    		get.addHeader("Accept", "*/*");
    		get.setHeader("Accept-Encoding", "application/x-www-form-urlencoded");
    		
    		String cookie = getCookie(url);
    		if(cookie != null && cookie.length()>0){
   			get.setHeader("Cookie", cookie);
			}
    		
    		httpResult = httpClient.execute(get);

    		//Get response entity
		    HttpEntity entity = httpResult.getEntity();

		    //Setup stream reader
   		    reader = new BufferedReader(new InputStreamReader(entity.getContent()), 1024);                    	
                    
   		    //Append response entity to string builder
   		    String line = "";
   		    // Each line gets "\r\n" appended, so line endings become CRLF and the text always ends
   		    // with one; "a\nb" becomes "a\r\nb\r\n".
   		    while ((line = reader.readLine()) != null) {
   		    	strBuilder.append(line);strBuilder.append("\r\n");
   		    }
                    
   		    //Save cookies
   		    syncCookies(url,httpClient);

   		    //Get redirect url
   		    redirectURL = WapRedirectHelper.getWmlRedirectUrl(strBuilder.toString(),
                                                  httpResult,
                                                  url);
    	}
    	catch (ClientProtocolException e)
    	{
    	}
    	catch (IOException e)
    	{
    	}
    	catch (IllegalStateException e)
    	{
    	}
    	catch (Exception e)
    	{
    	}
    	finally{
    		// The status comes from the final response. The Apache client follows HTTP redirects
    		// here by itself, since redirecting is not turned off for this method.
    		if( httpResult != null )
    			lastStatusCode = statusCode = httpResult.getStatusLine().getStatusCode();
    		else
    			statusCode = STATUS_NO_RESPONSE;
    			
    		if (reader != null) { 
    			try { 
    				reader.close(); 
    			} catch (IOException e) { 
    				e.printStackTrace();
    			} 
            }
    		if (httpClient != null) {
    			httpClient.getConnectionManager().shutdown();
    		}
    	}
    	
    	Log.d("getBodyStrByGet", strBuilder.toString());
    	
        // A non-empty page-level redirect from WapRedirectHelper is fetched with no parameters,
        // and that call's body and statusCode replace this one's.
        if (redirectURL != null && redirectURL.length() > 0) {
      	  bodyStr = getBodyByGet(redirectURL,new HashMap<String, String>());
        }else{
      	  bodyStr = strBuilder.toString();
        }
    	
    	return bodyStr;
	}
	
	
	  // Copies the client's cookies into the WebView cookie manager
    public void syncCookies(String url,DefaultHttpClient httpClient){
    	// createInstance must run before CookieSyncManager.getInstance at the end of the loop,
    	// which throws IllegalStateException otherwise.
    	CookieSyncManager cookieSyncMngr = 
    			CookieSyncManager.createInstance(SdkGlobals.context); 
    	CookieManager cookieManager = CookieManager.getInstance();

    	cookieManager.setAcceptCookie(true);

    	//extract cookies and assemble string
    	List<Cookie> cookies = httpClient.getCookieStore().getCookies();
    	// Each cookie becomes a string such as "id=5; Domain=d; Path=/; Expires=..." and is stored
    	// against the request URL, not the cookie's own domain.
    	for (Cookie c : cookies) {
    		String cookieString = "";
    		cookieString += c.getName() + "=" + c.getValue();
    		if (c.getDomain() != null) {
    			cookieString += "; Domain=" + c.getDomain();
    		}
    		if (c.getPath() != null) {
    			cookieString += "; Path=" + c.getPath();
    		}
    		if (c.getExpiryDate() != null) {
    			cookieString += "; Expires=" + c.getExpiryDate().toGMTString();
    		}
    		cookieString += ";";
    		
    		if (cookieString.length() > 0) {
    			cookieString = cookieString.substring(0, cookieString.length() - 1);    			
    		}

    		//add cookie string to cookie manager
    		cookieManager.setCookie(url, cookieString);
    		// Expired-cookie removal and sync run once per cookie rather than once after the loop.
    		cookieManager.removeExpiredCookie();
    		CookieSyncManager.getInstance().sync();
    	}
    }

    /**
     * API 9 and above uses HttpURLConnection. Below that, an enabled proxy selects HttpClient;
     * without a proxy, API 7 and below uses HttpClient and API 8 uses HttpURLConnection. For
     * example, API 8 with a proxy goes to HttpClient.
     */
    public byte[] post(String uri,byte[] data) throws ClientProtocolException, IOException
    {
    	int sdkVersion = Integer.parseInt(Build.VERSION.SDK); 
    	if (sdkVersion >= Build.VERSION_CODES.GINGERBREAD)
    		return postWithUrlConnection(uri,data);
    	else if (NetworkUtil.isProxyEnabled(context)){
    		return postWithHttpClient(uri,data);
    	}else {
			if (sdkVersion <= Build.VERSION_CODES.ECLAIR_MR1)
				return postWithHttpClient(uri,data);
			else
				return postWithUrlConnection(uri,data);
		}
    }
    
    public int getLastStatusCode()
    {
    	return lastStatusCode;
    }
    
    /**
     * Values are URL-encoded as UTF-8, and null values become empty; keys are appended unencoded.
     * Order follows HashMap iteration. For example, {"a":"x y"} gives url?a=x+y, and a null or
     * empty map returns the URL without "?".
     */
    public String buildUrl(String urlAddr,HashMap<String, String> params){
		StringBuilder nvps = new StringBuilder("");
		if (params != null && params.size() > 0) {
			for(Map.Entry<String, String> entry : params.entrySet())
			{
	    		try
	    		{
	      			nvps.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue() != null ? entry.getValue():"","UTF-8")).append("&");
	    		} catch (UnsupportedEncodingException e) {
	    			Log.w("encodeUrlWithParams", e.getMessage());
	    		} catch (Exception e) {
	    			Log.w("encodeUrlWithParams", e.getMessage());
	    		}
			}
	        //拼接URL参数
	        String nvpsStr = nvps.toString();
	        if( nvpsStr.length()>0 ){
	          // Removes the trailing "&" that the loop leaves after the last pair.
	          nvpsStr = nvpsStr.substring(0, nvps.length()-1);
	        }
	        urlAddr = urlAddr + "?" + nvpsStr;
		}
        return urlAddr;
	}
    
    /**
     * Wraps a gzip-encoded entity so that readers see decompressed bytes. Every other entity
     * property is taken from the wrapped entity.
     */
    public static class GzipResponseEntity extends HttpEntityWrapper {
   	 
	    public GzipResponseEntity(HttpEntity entity) {
	            super(entity);
	    }
	
	    @Override
	    public InputStream getContent() throws IOException, IllegalStateException {
	        // Each call wraps a fresh stream from the wrapped entity in a GZIPInputStream.
	        return new GZIPInputStream(wrappedEntity.getContent());
	    }
	
	    @Override
	    public long getContentLength() {
	        // -1 means the length is unknown: the decompressed size differs from the compressed
	        // Content-Length.
	        return -1;
	    }
	}

    //Check if network available
  	 public boolean isNetworkAvailable(){
  		 // True only when an active network exists and is in the CONNECTED state. The request
  		 // methods check NetworkUtil.isNetworkAvailable instead.
  		 ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
  		 NetworkInfo info = cm.getActiveNetworkInfo();
  		 return (info != null && info.getState() == NetworkInfo.State.CONNECTED);
  	 }
  	 
  	 public boolean hasRedirectUrl(){
  		 return (redirectUrl != null);
  	 }
  	 
  	 public String getRedirectUrl(){
  		 return redirectUrl;
  	 }
  	 
  	 /**
  	  * Works like getBodyByGet, but automatic redirects are off, so 3xx responses reach the switch
  	  * below. No cookies are sent or synced. The map goes through buildUrl into the query string,
  	  * not into request headers.
  	  */
  	 public String getBodyWithRedirect(String url,HashMap<String, String> headers){
  		HttpClient httpClient = null;
 		HttpResponse httpResultPost = null;
 		BufferedReader reader = null;

 		if (!NetworkUtil.isNetworkAvailable(context)){
 			statusCode = STATUS_NO_NETWORK;
 			return "";
 		}

 		StringBuilder bodyStrbuilder = new StringBuilder();
 		String bodyStr = "";
 		String redirectURL="";

 		url = buildUrl(url,headers);
 		Log.d("getBodyStrWithRedirect", url);
     	

 		try {
 			httpClient = createHttpClient(context);
			
			HttpParams httpParams = httpClient.getParams();
			// With redirecting disabled, the 3xx status and its Location header are returned to
			// this method instead of being followed.
			HttpClientParams.setRedirecting(httpParams, false);
			
			if (proxyHost != null){
				httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxyHost);
				Log.d("getBodyStrWithRedirect",proxyHost.getHostName() + "," + proxyHost.getPort());
			}
			else{
				Log.d("getBodyStrWithRedirect","proxy is null");
			}
			
			HttpGet httpGet = new HttpGet(url);
			
			httpGet.addHeader("Accept", "*/*");
			httpGet.setHeader("Accept-Encoding", "application/x-www-form-urlencoded");

			httpResultPost= httpClient.execute(httpGet);
			
			Log.d("getBodyStrWithRedirect", "getStatusLine = " + httpResultPost.getStatusLine().toString());
			
			//Get response entity
            HttpEntity entity = httpResultPost.getEntity();

            //Setup stream reader
   		    reader = new BufferedReader(new InputStreamReader(entity.getContent()), 1024);                    	
                    
   		    //Append response entity to string builder
   		    String line = "";
   		    while ((line = reader.readLine()) != null) {
   		    	bodyStrbuilder.append(line);bodyStrbuilder.append("\r\n");
   		    }

   		    //Get redirect url
   		    redirectURL = WapRedirectHelper.getWmlRedirectUrl(bodyStrbuilder.toString(),
                                                  httpResultPost,
                                                  url);			
 		} 
 		catch (ClientProtocolException e){
 		}
 		catch (IOException e) {
 		} 
 		catch (IllegalStateException e)
 		{
 		}
 		catch (Exception e)
 		{
 		}
 		finally
 		{
 			if( httpResultPost != null )
 				lastStatusCode = statusCode = httpResultPost.getStatusLine().getStatusCode();
 			else
 				statusCode = STATUS_NO_RESPONSE;
 			
    		if (reader != null) { 
    			try { 
    				reader.close(); 
    			} catch (IOException e) { 
    				e.printStackTrace();
    			} 
            }
 		}

 		Log.d("getBodyStrWithRedirect", bodyStrbuilder.toString());
     	
 		// For 301, 302, 303 and 307, the loop keeps the value of the last Location header, and
 		// that URL is fetched recursively with no parameters. httpResultPost cannot be null here,
 		// because a redirect status comes only from a response.
 		switch (statusCode) {
  			case HttpStatus.SC_SEE_OTHER:
 			case HttpStatus.SC_MOVED_TEMPORARILY:
 			case HttpStatus.SC_MOVED_PERMANENTLY:
 			case HttpStatus.SC_TEMPORARY_REDIRECT:
 				Header locationHeaders[] = httpResultPost.getHeaders(HEADER_LOCATION);
 				for (Header location:locationHeaders) {
 					redirectUrl = location.getValue();
 					Log.d("getBodyStrWithRedirect", "_redirectUrl = " + redirectUrl);
 				}
 				
 	          	bodyStr = getBodyWithRedirect(redirectUrl,new HashMap<String, String>());
 				break;
 			default:
 				if (httpClient != null) {
 					httpClient.getConnectionManager().shutdown();
 				}
 				// Any other status falls back to the page-level redirect from WapRedirectHelper,
 				// as in getBodyByGet, otherwise to the body read above.
 				if (redirectURL != null && redirectURL.length() > 0){
 					bodyStr = getBodyWithRedirect(redirectURL,new HashMap<String, String>());
 				}else{
 					bodyStr = bodyStrbuilder.toString();  
 				}
 				break;
 		}
 		return bodyStr;
  	 }
  	 
  	/**
  	 * Disconnecting or shutting down makes blocked I/O in a POST throw, which the catches turn
  	 * into STATUS_ABORTED. If no POST is running, the flag stays set and the next POST is aborted
  	 * before sending. The GET methods neither check nor clear the flag.
  	 */
  	public void cancel()
  	{
  	    cancelled = true;  	    
  	    if (connection != null)
  	        connection.disconnect();
  	    if (httpClient != null)
  	        httpClient.getConnectionManager().shutdown();
  	}
}
