/*
 * Sends HTTP GET, HEAD and form POST requests through either Apache HttpClient or
 * HttpsURLConnection, and reports each outcome mainly through the statusCode field rather than
 * through exceptions. Each request checks connectivity through NetworkUtil, builds a fresh client
 * with createHttpClient (scheme registry, timeouts from getTimeout, proxy, gzip interceptors), and
 * then stores either the HTTP status or one of the negative STATUS_ constants. post chooses the
 * transport from the Android API level and the proxy state. cancel() sets a flag and tears down
 * whatever is held in the connection or httpClient fields; the POST paths read that flag and reset
 * it in their finally blocks. The GET paths follow WML or Location redirects by calling themselves
 * again.
 */
package com.brivovia.payment.sdk.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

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
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import com.brivovia.payment.device.NetworkUtil;
import com.brivovia.payment.device.encoding.ParamEncoder;
import com.brivovia.payment.device.net.ssl.HostnameVerifierImpl;
import com.brivovia.payment.sdk.globals.SdkGlobals;

/**
 * statusCode and responseCode are overwritten by each call, so they describe only the most recent
 * request made on this instance, including the inner hops of any recursive redirect.
 */
public class HttpRequester {

    /**
     * Negative codes mark local outcomes and cannot collide with HTTP statuses, which are
     * positive; STATUS_NO_NETWORK is set before any connection is attempted.
     */
    public static final int STATUS_NO_NETWORK = -1; // 没有可用网络
    public static final int STATUS_NO_RESPONSE = -2; // 没有返回Response
    public static final int STATUS_FAILED = -3;
    /**
     * Set by the POST paths when cancel() raised the flag while a request was in flight.
     */
    public static final int STATUS_ABORTED = -4; // 主动断开

    protected static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    protected static final String HEADER_CONTENT_TYPE = "content-type";
    protected static final String ENCODING_GZIP = "gzip";
    protected static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";

    private static final String LOG_TAG = "HttpConnection";
    private static final String HEADER_LOCATION = "location";
    private static final String ENCODING_UTF8 = "UTF-8";

    /**
     * Timeouts are in milliseconds and apply to both the connect and the read phase; getTimeout
     * picks the longer one whenever a proxy is enabled.
     */
    private static final int TIMEOUT_NORMAL = 20000;
    private static final int TIMEOUT_PROXY = 40000;

    /**
     * Shared by every client built by createHttpClient and installed on its https scheme.
     */
    private static X509HostnameVerifier HOSTNAME_VERIFIER = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

    /**
     * Holds either the HTTP status of the last response or one of the negative STATUS_ constants.
     */
    protected int statusCode;
    protected String userAgent = "";
    protected HttpHost proxyHost = null;
    protected Context context = null;

    private String redirectUrl = null;
    /**
     * Changes only when a real HTTP status arrives, so a later failed request that sets a negative
     * statusCode leaves the last real status here; it stays -1 until the first response.
     */
    private int responseCode = -1;
    /**
     * connection and httpClient are non-null only while a POST is running, and they exist so
     * cancel() can reach the live transport; GET and HEAD use a local httpClient that shadows this
     * field.
     */
    private HttpsURLConnection connection = null;
    private HttpClient httpClient = null;
    private boolean cancelled = false;

    /**
     * proxyHost is computed once here, so a proxy change after construction is not seen by the GET
     * and HEAD paths, which apply this value.
     */
    public HttpRequester() {
        context = SdkGlobals.context;
        proxyHost = NetworkUtil.buildProxyHost(context);
    }

    public HttpRequester(String theUserAgent) {
        // this() runs first so context and proxyHost are set before the user agent is stored.
        this();
        userAgent = theUserAgent;
    }

    /**
     * For example, with a proxy enabled this returns 40000, otherwise 20000.
     */
    public static int getTimeout(Context context) {
        int timeout = TIMEOUT_NORMAL;
        if (NetworkUtil.isProxyEnabled(context)) {
            timeout = TIMEOUT_PROXY;
        }
        return timeout;
    }

    /**
     * Returns a new client on every call; the caller owns it and should shut down its connection
     * manager when finished.
     */
    protected static DefaultHttpClient createHttpClient(Context context, String userAgent) {
        // 配置scheme
        SchemeRegistry supportedSchemes = new SchemeRegistry();
        supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        try {
            // An empty keystore loaded from a null stream exists only to satisfy the
            // SSLSocketFactory constructor; the TLS sockets themselves come from
            // DefaultTlsSocketFactory's own context.
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            SSLSocketFactory socketFactory = new DefaultTlsSocketFactory(trustStore);
            socketFactory.setHostnameVerifier(HOSTNAME_VERIFIER);
            supportedSchemes.register(new Scheme("https", socketFactory, 443));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 配置参数
        final HttpParams httpParams = new BasicHttpParams();
        ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, supportedSchemes);
        // An empty user agent leaves the library's default User-Agent in place.
        if (userAgent.length() > 0) {
            httpParams.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
        }
        HttpConnectionParams.setConnectionTimeout(httpParams, getTimeout(context));
        HttpConnectionParams.setSoTimeout(httpParams, getTimeout(context));
        DefaultHttpClient client = new DefaultHttpClient(ccm, httpParams);
        // applyProxy reads the proxy from NetworkUtil on every call; the GET and HEAD paths may
        // then replace it with the proxyHost captured at construction.
        applyProxy(client, context);

        // 设置Gzip压缩和解压
        client.addRequestInterceptor(new HttpRequestInterceptor() {
            public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
                if (!request.containsHeader(HEADER_ACCEPT_ENCODING)) {
                    request.addHeader(HEADER_ACCEPT_ENCODING, ENCODING_GZIP);
                }
            }
        });
        // When the response's Content-Encoding lists gzip, the entity is wrapped so that reading
        // it yields decompressed bytes.
        client.addResponseInterceptor(new HttpResponseInterceptor() {
            public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
                final HttpEntity entity = response.getEntity();
                if (entity == null) {
                    return;
                }
                final Header ceheader = entity.getContentEncoding();
                if (ceheader == null) {
                    return;
                }
                final HeaderElement[] codecs = ceheader.getElements();
                boolean unzip = false;
                // For example, "Content-Encoding: gzip" parses to one element named gzip, which
                // sets unzip; any other encoding leaves the entity as it is.
                for (int i = 0; i < codecs.length; i++) {
                    if (codecs[i].getName().equalsIgnoreCase(ENCODING_GZIP)) {
                        unzip = true;
                        break;
                    }
                }
                if (unzip) {
                    response.setEntity(new GzipResponseEntity(response.getEntity()));
                }
            }
        });
        return client;
    }

    /**
     * The proxy is applied only when one is enabled and its address is non-null; the port comes
     * from NetworkUtil.
     */
    private static void applyProxy(DefaultHttpClient client, Context context) {
        if (NetworkUtil.isProxyEnabled(context)) {
            String proxyAddress = NetworkUtil.getProxyAddress(context);
            if (proxyAddress != null) {
                final HttpHost proxy = new HttpHost(proxyAddress, NetworkUtil.getProxyPort(context));
                client.getParams().setParameter(ConnRouteParams.DEFAULT_PROXY, proxy);
            }
        }
    }

    /**
     * Reads to end of stream in 1024-byte chunks and keeps the whole body in memory; an empty
     * stream yields an empty array.
     */
    private static byte[] readAll(InputStream input) throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024];
        int read;
        while ((read = input.read(buffer, 0, buffer.length)) != -1) {
            bos.write(buffer, 0, read);
        }
        return bos.toByteArray();
    }

    /**
     * Returns the response body, or null when there is no network, when the request was cancelled,
     * or when the SSL context could not be built; other IOExceptions propagate unless cancelled.
     */
    private byte[] postOverHttps(String urlStr, byte[] requestBytes) throws ClientProtocolException, IOException {
        byte[] data = null;
        if (NetworkUtil.isNetworkAvailable(context) == false) {
            statusCode = STATUS_NO_NETWORK;
        } else {
            try {
                URL url = new URL(urlStr);
                // urlStr must be an https URL; for an http URL the returned connection is not an
                // HttpsURLConnection and the cast throws ClassCastException, which is not caught
                // here.
                connection = (HttpsURLConnection) url.openConnection();
                connection.setConnectTimeout(getTimeout(context));
                connection.setReadTimeout(getTimeout(context));
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("Content-Type", CONTENT_TYPE_FORM);
                // These system properties are process-wide, so they also affect other URL
                // connections in the app.
                System.setProperty("http.keepAlive", "false");

                // 设置代理
                if (NetworkUtil.isProxyEnabled(context)) {
                    String proxyAddress = NetworkUtil.getProxyAddress(context);
                    if (proxyAddress != null) {
                        System.setProperty("http.proxyHost", proxyAddress);
                        System.setProperty("http.proxyPort", String.valueOf(NetworkUtil.getProxyPort(context)));
                    } else {
                        System.clearProperty("http.proxyHost");
                        System.clearProperty("http.proxyPort");
                    }
                } else {
                    System.clearProperty("http.proxyHost");
                    System.clearProperty("http.proxyPort");
                }

                SSLContext sslContext = createSslContext();
                connection.setSSLSocketFactory(sslContext.getSocketFactory());
                connection.setHostnameVerifier(new HostnameVerifierImpl());
                connection.connect();
                // If cancel() ran during connect, nothing is written, and the finally block
                // reports STATUS_ABORTED.
                if (!cancelled) {
                    DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
                    dos.write(requestBytes);
                    dos.flush();

                    // The status is stored before the body is read, so it is kept even when
                    // getInputStream throws, as HttpURLConnection does for error statuses; that
                    // exception then propagates unless the request was cancelled.
                    statusCode = connection.getResponseCode();
                    responseCode = statusCode;
                    dos.close();
                    data = readAll(connection.getInputStream());
                    connection.disconnect();
                }
            } catch (ClientProtocolException e) {
                if (cancelled) {
                    Log.d("getBodyStrByPostHttpUrlConnection", "主动断开HTTP连接");
                    statusCode = STATUS_ABORTED;
                } else {
                    throw e;
                }
            } catch (IOException e) {
                if (cancelled) {
                    Log.d("getBodyStrByPostHttpUrlConnection", "主动断开HTTP连接");
                    statusCode = STATUS_ABORTED;
                } else {
                    throw e;
                }
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } finally {
                // Cancellation overrides any result; the flag is reset so the next request starts
                // uncancelled, and the fields are cleared so a later cancel() does not touch a
                // finished connection.
                if (cancelled) {
                    statusCode = STATUS_ABORTED;
                    data = null;
                }
                cancelled = false;

                connection = null;
                httpClient = null;
            }
        }
        return data;
    }

    /**
     * 获取Cookie
     *
     * @param urlStr
     *            URL
     * @return Cookie Text
     */
    private String getCookie(String urlStr) {
        // Reads from the WebView cookie store; the caller treats a null or empty result as "no
        // cookie".
        final CookieManager cookieManager = CookieManager.getInstance();
        return cookieManager.getCookie(urlStr);
    }

    /**
     * Sends parameters as a UTF-8 form body; a null map gives an empty body. Returns the body
     * bytes, or null when offline or cancelled.
     */
    private byte[] postOverHttpClient(String urlStr, final Map<String, String> parameters) throws ClientProtocolException, IOException {
        byte[] bodyStrByte = null;
        if (NetworkUtil.isNetworkAvailable(context) == false) {
            statusCode = STATUS_NO_NETWORK;
        } else {
            HttpResponse response = null;
            try {
                httpClient = createHttpClient(context, userAgent);
                HttpPost request = new HttpPost(urlStr);
                request.setHeader("Accept-Encoding", CONTENT_TYPE_FORM);
                List<BasicNameValuePair> commonParms = new ArrayList<BasicNameValuePair>();
                if (parameters != null) {
                    Set<String> keys = parameters.keySet();
                    for (String k : keys) {
                        commonParms.add(new BasicNameValuePair(k, parameters.get(k)));
                    }
                }
                request.setEntity(new UrlEncodedFormEntity(commonParms, ENCODING_UTF8));
                // A cancel before execute skips the request entirely, so response stays null.
                if (!cancelled) {
                    response = httpClient.execute(request);
                    bodyStrByte = EntityUtils.toByteArray(response.getEntity());
                    httpClient.getConnectionManager().shutdown();
                }
            } catch (ClientProtocolException e) {
                if (cancelled) {
                    Log.d("getBodyStrByPostHttpClient", "主动断开HTTP连接");
                    statusCode = STATUS_ABORTED;
                } else {
                    throw e;
                }
            } catch (IOException e) {
                if (cancelled) {
                    Log.d("getBodyStrByPostHttpClient", "主动断开HTTP连接");
                    statusCode = STATUS_ABORTED;
                } else {
                    throw e;
                }
            } finally {
                // The STATUS_ABORTED assigned in the catch blocks is recomputed here: a null
                // response first gives STATUS_NO_RESPONSE, and the cancelled check below then
                // restores STATUS_ABORTED.
                if (response != null) {
                    statusCode = response.getStatusLine().getStatusCode();
                    responseCode = statusCode;
                } else {
                    statusCode = STATUS_NO_RESPONSE;
                }

                if (cancelled) {
                    statusCode = STATUS_ABORTED;
                    bodyStrByte = null;
                }
                cancelled = false;

                connection = null;
                httpClient = null;
            }
        }

        return bodyStrByte;
    }

    /**
     * Null key and trust managers make the context use the platform's default managers.
     */
    public static SSLContext createSslContext() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, null, new SecureRandom());
        return sslContext;
    }

    /**
     * Replaces the Apache factory's socket creation with sockets from a TLS context that uses the
     * platform's default trust; the keystore passed to super only satisfies the superclass
     * constructor.
     */
    private static class DefaultTlsSocketFactory extends SSLSocketFactory {
        /**
         * This initializer runs after super(truststore) and before the constructor body;
         * getInstance may throw NoSuchAlgorithmException, which the constructor declares.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public DefaultTlsSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException,
                UnrecoverableKeyException {
            super(truststore);

            // 使用系统默认的证书校验
            sslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            // Layers TLS over an existing socket, for example a proxy tunnel; the hostname check
            // is made explicitly because this override replaces the superclass method, and a
            // mismatch throws before the socket is returned.
            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected socket, which the library connects later for direct
            // connections.
            return sslContext.getSocketFactory().createSocket();
        }
    }

    /**
     * Each getContent call wraps the underlying stream in a new GZIPInputStream, so callers read
     * decompressed bytes.
     */
    public static class GzipResponseEntity extends HttpEntityWrapper {

        public GzipResponseEntity(final HttpEntity wrapped) {
            super(wrapped);
        }

        @Override
        public InputStream getContent() throws IOException, IllegalStateException {
            return new GZIPInputStream(wrappedEntity.getContent());
        }

        @Override
        public long getContentLength() {
            // The decompressed size is not known in advance, so -1 makes readers consume until end
            // of stream instead of trusting the compressed Content-Length.
            return -1;
        }

    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Performs a GET with the parameters as a query string, sends the WebView cookies and copies
     * the response cookies back into the WebView store. If WapRedirectHelper returns a non-empty
     * URL, that URL is fetched again with no parameters; otherwise the body is returned. Errors
     * are swallowed, and on failure the result is whatever part of the body was read, possibly an
     * empty string.
     */
    public String getString(String inputUrl, HashMap<String, String> parameters) {
        String result = "";
        if (NetworkUtil.isNetworkAvailable(context) == false) {
            statusCode = STATUS_NO_NETWORK;
        } else {
            StringBuilder contentSB = new StringBuilder();
            HttpResponse response = null;
            BufferedReader reader = null;
            DefaultHttpClient httpClient = null;
            String requestUrl = buildUrl(inputUrl, parameters);
            Log.d("getBodyStrByGet", requestUrl);

            try {
                httpClient = createHttpClient(context, userAgent);
                final HttpParams params = httpClient.getParams();
                // The proxy captured at construction replaces the one applyProxy set inside
                // createHttpClient.
                if (proxyHost != null) {
                    params.setParameter(ConnRouteParams.DEFAULT_PROXY, proxyHost);
                    Log.d("getBodyStrByGet", proxyHost.getHostName() + "," + proxyHost.getPort());
                } else {
                    Log.d("getBodyStrByGet", "proxy is null");
                }
                if (userAgent.length() > 0) {
                    params.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
                    Log.d("getBodyStrByGet", "User-agent :" + userAgent);
                } else {
                    Log.d("getBodyStrByGet", "User-agent null");
                }
                HttpGet httpGet = new HttpGet(requestUrl);
                httpGet.addHeader("Accept", "*/*");
                httpGet.setHeader("Accept-Encoding", CONTENT_TYPE_FORM);
                // 获取Cookie
                String webCookie = getCookie(requestUrl);
                if (webCookie != null && webCookie.length() > 0) {
                    httpGet.setHeader("Cookie", webCookie);
                }
                response = httpClient.execute(httpGet);
                HttpEntity entityResponse = response.getEntity();
                reader = new BufferedReader(new InputStreamReader(entityResponse.getContent()), 1024);
                String sLine = null;
                // readLine strips line endings and each line is re-terminated with CRLF, so a body
                // "a\nb" becomes "a\r\nb\r\n".
                while ((sLine = reader.readLine()) != null) {
                    contentSB.append(sLine);
                    contentSB.append("\r\n");
                }
                // 保存Cookie
                syncCookies(requestUrl, httpClient);
                result = WapRedirectHelper.getWmlRedirectUrl(contentSB.toString(), response, requestUrl);
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            } catch (IllegalStateException e) {
            } catch (Exception e) {
            } finally {
                // A null response, which covers every swallowed exception thrown before execute
                // returned, is reported as STATUS_NO_RESPONSE.
                if (response != null) {
                    statusCode = response.getStatusLine().getStatusCode();
                    this.responseCode = statusCode;
                } else {
                    statusCode = STATUS_NO_RESPONSE;
                }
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
            Log.d("getBodyStrByGet", contentSB.toString());
            // A non-empty helper result is treated as a redirect target and fetched recursively;
            // statusCode then reflects that final hop.
            if (result != null && result.length() > 0) {
                result = getString(result, new HashMap<String, String>());
            } else {
                result = contentSB.toString();
            }
        }
        return result;
    }

    /**
     * Unlike the other request methods, this one continues when offline, so STATUS_NO_NETWORK is
     * overwritten in finally by either the real status or STATUS_NO_RESPONSE. It returns the
     * response, or null on any error.
     */
    public HttpResponse sendHead(String urlStr) {
        HttpResponse response = null;
        if (NetworkUtil.isNetworkAvailable(context) == false) {
            statusCode = STATUS_NO_NETWORK;
        }
        String normalizedHeadUrl = (urlStr != null) ? normalizeUrl(urlStr) : urlStr;
        StringBuilder contentSB = new StringBuilder();
        DefaultHttpClient httpClient = null;
        Log.d("getResponseByHead", normalizedHeadUrl);

        try {
            httpClient = createHttpClient(context, userAgent);
            final HttpParams params = httpClient.getParams();
            if (proxyHost != null) {
                params.setParameter(ConnRouteParams.DEFAULT_PROXY, proxyHost);
                Log.d("getResponseByHead", proxyHost.getHostName() + "," + proxyHost.getPort());
            } else {
                Log.d("getResponseByHead", "proxy is null");
            }
            if (userAgent.length() > 0) {
                params.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
                Log.d("getResponseByHead", "User-agent :" + userAgent);
            } else {
                Log.d("getResponseByHead", "User-agent null");
            }
            HttpHead request = new HttpHead(normalizedHeadUrl);
            request.setHeader("Accept-Encoding", CONTENT_TYPE_FORM);
            response = httpClient.execute(request);
            // The connection manager is shut down right after execute, because a HEAD response has
            // no body to read.
            httpClient.getConnectionManager().shutdown();
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        } catch (IllegalStateException e) {
        } catch (Exception e) {
        } finally {
            if (response != null) {
                statusCode = response.getStatusLine().getStatusCode();
                this.responseCode = statusCode;
            } else {
                statusCode = STATUS_NO_RESPONSE;
            }
        }
        Log.d("getResponseByHead", contentSB.toString());
        return response;
    }

    /**
     * Copies every cookie in the client's store into the WebView CookieManager under the given
     * url, building a Set-Cookie style string and syncing after each cookie.
     */
    public void syncCookies(String url, DefaultHttpClient httpClient) {
        // CookieSyncManager.getInstance below requires createInstance to have been called first.
        CookieSyncManager.createInstance(SdkGlobals.context);
        final CookieManager cookieManager = CookieManager.getInstance();
        CookieSyncManager syncManager = null;
        cookieManager.setAcceptCookie(true);
        List<Cookie> cookies = httpClient.getCookieStore().getCookies();
        String cookieStr = "";
        for (Cookie cookie : cookies) {
            cookieStr = cookie.getName() + "=" + cookie.getValue();

            if (cookie.getDomain() != null) {
                cookieStr += "; Domain=" + cookie.getDomain();
            }
            if (cookie.getPath() != null) {
                cookieStr += "; Path=" + cookie.getPath();
            }
            if (cookie.getExpiryDate() != null) {
                cookieStr += "; Expires=" + cookie.getExpiryDate().toGMTString();
            }
            // For example, name sid, value abc, domain example.com, path / and no expiry build
            // "sid=abc; Domain=example.com; Path=/;", and the trailing semicolon is then removed.
            cookieStr += ";";

            if (cookieStr.length() > 0) {
                cookieStr = cookieStr.substring(0, cookieStr.length() - 1);
            }
            cookieManager.setCookie(url, cookieStr);
            cookieManager.removeExpiredCookie();
            syncManager = CookieSyncManager.getInstance();
            syncManager.sync();
        }
    }

    /**
     * API 9 (Gingerbread) and above always uses HttpsURLConnection. Below that, an enabled proxy
     * or API 7 (Eclair MR1) and lower uses HttpClient, so only API 8 without a proxy reaches
     * HttpsURLConnection on the older branch.
     */
    public byte[] post(String url, Map<String, String> params) throws ClientProtocolException, IOException {
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD) {
            String paramsStr = ParamEncoder.encode(params);
            // getBytes uses the platform default charset to turn the encoded parameters into the
            // request body.
            return postOverHttps(url, paramsStr.getBytes());
        } else {
            // android2.2默认使用代理服务器的话走最普通的httpClient，其他的走javax.net.ssl
            if (NetworkUtil.isProxyEnabled(context)) {
                return postOverHttpClient(url, params);
            }

            if (Integer.parseInt(Build.VERSION.SDK) <= Build.VERSION_CODES.ECLAIR_MR1) {
                return postOverHttpClient(url, params);
            }

            String paramsStr = ParamEncoder.encode(params);
            return postOverHttps(url, paramsStr.getBytes());
        }
    }

    /**
     * Unlike getStatusCode, this never returns a negative STATUS_ constant set after a failure,
     * only the last real HTTP status, or -1 if none has been received.
     */
    public int getLastResponseCode() {
        return responseCode;
    }

    public String normalizeUrl(String url) {
        String retval = url;

        if (URLUtil.isHttpsUrl(url)) {
            try {
                URL temp = new URL(url);
                if (temp.getPort() == -1) {
                    retval = temp.getProtocol() + "://" + temp.getHost();
                    retval += ":443" + temp.getPath();
                    if (temp.getQuery() != null) {
                        retval += "?" + temp.getQuery();
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        return retval;
    }

    /**
     * Works like getString but handles redirects itself and neither sends nor stores cookies.
     * Redirect statuses are followed through the Location header, and a WML redirect found by
     * WapRedirectHelper is followed by recursion.
     */
    public String getStringFollowRedirect(String inputUrl, HashMap<String, String> parameters) {
        String result = "";
        if (NetworkUtil.isNetworkAvailable(context) == false) {
            statusCode = STATUS_NO_NETWORK;
        } else {
            StringBuilder contentSB = new StringBuilder();
            HttpResponse response = null;
            BufferedReader reader = null;
            String requestUrl = buildUrl(inputUrl, parameters);

            Log.d("getBodyStrWithRedirect", requestUrl);

            DefaultHttpClient httpClient = null;

            try {
                httpClient = createHttpClient(context, userAgent);
                final HttpParams params = httpClient.getParams();
                // disable redirect
                HttpClientParams.setRedirecting(params, false);
                if (proxyHost != null) {
                    params.setParameter(ConnRouteParams.DEFAULT_PROXY, proxyHost);
                    Log.d("getBodyStrWithRedirect", proxyHost.getHostName() + "," + proxyHost.getPort());
                } else {
                    Log.d("getBodyStrWithRedirect", "proxy is null");
                }
                if (userAgent.length() > 0) {
                    params.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
                    Log.d("getBodyStrWithRedirect", "User-agent :" + userAgent);
                } else {
                    Log.d("getBodyStrWithRedirect", "User-agent null");
                }
                HttpGet httpGet = new HttpGet(requestUrl);
                httpGet.addHeader("Accept", "*/*");
                httpGet.setHeader("Accept-Encoding", CONTENT_TYPE_FORM);

                response = httpClient.execute(httpGet);
                Log.d("getBodyStrWithRedirect", "getStatusLine = " + response.getStatusLine().toString());
                HttpEntity entityResponse = response.getEntity();

                reader = new BufferedReader(new InputStreamReader(entityResponse.getContent()), 1024);
                String sLine = null;
                while ((sLine = reader.readLine()) != null) {
                    contentSB.append(sLine);
                    contentSB.append("\r\n");
                }

                result = WapRedirectHelper.getWmlRedirectUrl(contentSB.toString(), response, requestUrl);
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            } catch (IllegalStateException e) {
            } catch (Exception e) {
            } finally {
                if (response != null) {
                    statusCode = response.getStatusLine().getStatusCode();
                    responseCode = statusCode;
                } else {
                    statusCode = STATUS_NO_RESPONSE;
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.d("getBodyStrWithRedirect", contentSB.toString());

            // For 301, 302, 303 and 307, the last Location header wins; it is kept in redirectUrl,
            // where hasRedirect and getRedirectUrl expose it, and is then fetched with no
            // parameters.
            switch (statusCode) {
                case HttpStatus.SC_MOVED_TEMPORARILY:
                case HttpStatus.SC_MOVED_PERMANENTLY:
                case HttpStatus.SC_SEE_OTHER:
                case HttpStatus.SC_TEMPORARY_REDIRECT:
                    final Header[] headers = response.getHeaders(HEADER_LOCATION);
                    for (final Header header : headers) {
                        redirectUrl = header.getValue();
                        Log.d("getBodyStrWithRedirect", "redirectUrl = " + redirectUrl);
                    }
                    result = getStringFollowRedirect(redirectUrl, new HashMap<String, String>());
                    break;
                default:
                    // Only this branch shuts the client down; a non-empty helper result is
                    // followed as a further redirect, otherwise the collected body is returned.
                    if (httpClient != null) {
                        httpClient.getConnectionManager().shutdown();
                    }
                    if (result != null && result.length() > 0) {
                        result = getStringFollowRedirect(result, new HashMap<String, String>());
                    } else {
                        result = contentSB.toString();
                    }
                    break;
            }
        }
        return result;
    }

    /**
     * Always uses the HttpClient path, whatever the API level or proxy state.
     */
    public byte[] postBytes(String url, Map<String, String> params) throws ClientProtocolException, IOException {
        return postOverHttpClient(url, params);
    }

    /**
     * Appends the parameters to the normalized URL as key=value pairs joined by "&", in HashMap
     * iteration order; values are URL-encoded as UTF-8 and keys are not. For example {a: "x y"}
     * yields "?a=x+y", a null value yields "a=", and a null or empty map adds no "?".
     */
    public String buildUrl(String inputUrl, HashMap<String, String> params) {
        String result = normalizeUrl(inputUrl);
        StringBuilder sb = new StringBuilder("");
        if (params != null && params.size() > 0) {
            Set<String> keys = params.keySet();
            for (String k : keys) {
                try {
                    sb.append(k);
                    sb.append("=");
                    String value = params.get(k);
                    if (params.get(k) == null) {
                        value = "";
                    }
                    sb.append(URLEncoder.encode(value, ENCODING_UTF8));
                    sb.append("&");
                } catch (UnsupportedEncodingException e) {
                    Log.w("encodeUrlWithParams", e.getMessage());
                } catch (Exception e) {
                    Log.w("encodeUrlWithParams", e.getMessage());
                }
            }
            String infoParams = sb.toString();
            if (infoParams.length() > 0) {
                infoParams = infoParams.substring(0, sb.length() - 1);
            }
            result += "?" + infoParams;
        }
        return result;
    }

    /**
     * redirectUrl is set only by getStringFollowRedirect and never cleared, so this stays true for
     * later requests on the same instance.
     */
    public boolean hasRedirect() {
        return redirectUrl != null;
    }

    public String getRedirectUrl() {
        return this.redirectUrl;
    }

    /**
     * Queries ConnectivityManager directly rather than NetworkUtil; only the CONNECTED state
     * counts, so a network that is still connecting reports false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return (info != null && info.getState() == NetworkInfo.State.CONNECTED);
    }

    /**
     * @return the client
     */
    protected DefaultHttpClient createClient() {
        // Gives subclasses a client configured like the ones used here; the caller must shut down
        // its connection manager.
        return createHttpClient(context, userAgent);
    }

    /**
     * 断开连接
     */
    public void cancel() {
        // The flag is set before disconnecting so the POST path sees it when the disconnect makes
        // its I/O fail; only the POST paths store their transport in these fields, so GET and HEAD
        // are not interrupted.
        cancelled = true;
        if (connection != null) {
            connection.disconnect();
        }
        if (httpClient != null) {
            httpClient.getConnectionManager().shutdown();
        }
    }
}
