/*
 * Builds and sends form-encoded HTTP requests through Apache HttpClient, and for one log-writing
 * call through HttpURLConnection. A 200 response body becomes an HttpContent, and any other status
 * becomes an Exception. Requests built by the create methods carry mClientVersion as the
 * User-Agent and drop null-valued parameters through stripNulls. doHttpPost and executeHttpRequest
 * share the injected client, while the two doHttps methods open a new DefaultHttpClient on every
 * call. createHttpClient builds a pooled client with 60-second timeouts and redirects off, and
 * doHttpRequest and doHttpConnectionPost are left to subclasses.
 */
package com.pelterel.common.http;

import android.util.Log;

import com.pelterel.common.http.parser.Parser;
import com.pelterel.domain.HttpContent;
import com.pelterel.domain.SmcPhoneType;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * HttpApi的抽象实现类
 */
public abstract class AbstractHttpApi implements HttpApi {

    /**
     * Header name under which mClientVersion is sent on every request and connection built in this
     * class.
     */
    private static final String CLIENT_VERSION_HEADER = "User-Agent";

    /**
     * Used when the constructor receives a null client version.
     */
    private static final String DEFAULT_CLIENT_VERSION = "com.pelterel.mhealth";

    /**
     * Shared client used by executeHttpRequest and doHttpPost; doHttpsPost and
     * doHttpsPostWriteLogs do not use it.
     */
    private final DefaultHttpClient mHttpClient;

    private final String mClientVersion;

    /**
     * In seconds; every use multiplies it by 1000, giving 60000 ms.
     */
    private static final int TIMEOUT = 60; // 连接超时

    public AbstractHttpApi(DefaultHttpClient httpClient, String clientVersion) {
        mHttpClient = httpClient;
        // Logs the argument before the default is applied, so a null argument is logged as null
        // even though DEFAULT_CLIENT_VERSION is what gets stored.
        Log.v("check user agent", "AbstractHttpApi: mClientVersion is " + clientVersion);
        mClientVersion = clientVersion != null ? clientVersion : DEFAULT_CLIENT_VERSION;
    }

    /** 执行HttpPost和HttpGet方法 */
    public SmcPhoneType executeHttpRequest(HttpRequestBase request,
            Parser<? extends SmcPhoneType> parser) throws Exception, IOException {

        // An IOException here has already aborted the request and propagates unchanged, so only
        // received responses reach the status switch.
        HttpResponse response = executeHttpRequest(request);

        // Every non-200 branch reads and discards the body before throwing so the pooled
        // connection can be reused. The message is a fixed text for 500, the status line for 400,
        // 401 and 404, and includes the numeric code for anything else, e.g. a 302 when the client
        // comes from createHttpClient, which does not follow redirects.
        switch (response.getStatusLine().getStatusCode()) {
            case 200:
                // The Parser interface declares no method, so the body is handed back as
                // HttpContent, as the post methods do.
                return new HttpContent(EntityUtils.toString(response.getEntity()));
            case 500:
                response.getEntity().consumeContent();
                throw new Exception("Foursquare is down. Try again later.");
            case 400:
                response.getEntity().consumeContent();
                throw new Exception(response.getStatusLine().toString());
            case 401:
                response.getEntity().consumeContent();
                throw new Exception(response.getStatusLine().toString());
            case 404:
                response.getEntity().consumeContent();
                throw new Exception(response.getStatusLine().toString());
            default:
                response.getEntity().consumeContent();
                throw new Exception("Error connecting to Foursquare: "
                        + response.getStatusLine().getStatusCode() + ". Try again later.");
        }
        
    }

    /*
     * 用于连接掌上运营的writeLog ,此类不采用HTTPClient的方式实现
     * 
     * @see com.pelterel.common.http.HttpApi#doHttpConnecitonPost(java.lang.String,
     * org.apache.http.NameValuePair[])
     */
    @Override
    public SmcPhoneType doHttpConnecitonPost(String baseUrl, NameValuePair... params) throws Exception, IOException {
        URL url = new URL(baseUrl);
            
        // 创建HttpURLConnection 对象
        HttpURLConnection conn = createHttpURLConnectionPost(url);

       for (NameValuePair p : params) {
    	      p.getName();
    	      p.getValue();
       }
        
        conn.setRequestProperty("login", "LOGIN_PLACEHOLDER");
    	conn.setRequestProperty("password", "PASSWORD_PLACEHOLDER");

        // The connection comes from createHttpURLConnectionPost already set to POST with a
        // 60-second connect timeout; connect opens it with the request properties set above.
        conn.connect();

        // Fetching the input stream makes the connection send the request and read the response
        // status, throwing an IOException for an error status; the body is closed unread.
        conn.getInputStream().close();
        conn.disconnect();
        // Always null, so callers receive no response content from this call.
        return null; 
    }
    
    
    /**
     * Sends the form built by createHttpPostWriteLogs through a fresh DefaultHttpClient rather
     * than the shared one, so none of the settings from createHttpClient apply; a 200 body is
     * decoded as UTF-8.
     */
    @Override
    public SmcPhoneType doHttpsPostWriteLogs(String baseUrl, NameValuePair... params) throws Exception,
            IOException {

        HttpClient hc = new DefaultHttpClient();
        HttpResponse response = hc.execute(createHttpPostWriteLogs(baseUrl, params));

        switch (response.getStatusLine().getStatusCode()) {
            case 200:
               
                try {
                    final String content = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                    return new HttpContent(content);
                } catch (ParseException e) {
                    e.printStackTrace();
                    throw new Exception(e.getMessage());
                }
            // 401, 404 and every other non-200 status throw the same way, with the status line as
            // message and the body left unread.
            case 401:
                throw new Exception(response.getStatusLine().toString());
            case 404:
                throw new Exception(response.getStatusLine().toString());
            default:
                throw new Exception(response.getStatusLine().toString());
        }

    }

    /*
     * 
     * @see com.pelterel.common.http.HttpApi#doHttpsPost(java.lang.String, org.apache.http.NameValuePair[])
     */
    @Override
    public SmcPhoneType doHttpsPost(String baseUrl, NameValuePair... params) throws Exception,
            IOException {

        // Same flow as doHttpsPostWriteLogs but with the form from createHttpPost; the two
        // builders produce identical requests.
        HttpClient hc = new DefaultHttpClient();
        HttpResponse response = hc.execute(createHttpPost(baseUrl, params));

        switch (response.getStatusLine().getStatusCode()) {
            case 200:

                try {
                    final String content = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                    return new HttpContent(content);
                } catch (ParseException e) {
                    e.printStackTrace();
                    throw new Exception(e.getMessage());
                }
            case 401:
                throw new Exception(response.getStatusLine().toString());
            case 404:
                throw new Exception(response.getStatusLine().toString());
            default:
                throw new Exception(response.getStatusLine().toString());
        }

    }

    /*
     * 
     * @see com.pelterel.common.http.HttpApi#doHttpPost(java.lang.String, org.apache.http.NameValuePair[])
     */
    @Override
    public SmcPhoneType doHttpPost(String baseUrl, NameValuePair... params) throws Exception,
            IOException {

        // Unlike the doHttps methods, this goes through the shared client via executeHttpRequest,
        // so expired connections are closed first and a failed request is aborted.
        HttpResponse response = executeHttpRequest(createHttpPost(baseUrl, params));

        switch (response.getStatusLine().getStatusCode()) {
            case 200:

                try {
                    // Without a charset argument EntityUtils uses the charset declared in the
                    // response Content-Type, falling back to ISO-8859-1, whereas the doHttps
                    // methods force UTF-8.
                    final String content = EntityUtils.toString(response.getEntity());
                    return new HttpContent(content);
                } catch (ParseException e) {
                    e.printStackTrace();
                    throw new Exception(e.getMessage());
                }
            case 401:
                // Consuming the body returns the connection to the shared pool before the
                // exception is thrown.
                EntityUtils.consume(response.getEntity());
                throw new Exception(response.getStatusLine().toString());
            case 404:
                EntityUtils.consume(response.getEntity());
                throw new Exception(response.getStatusLine().toString());
            default:
                EntityUtils.consume(response.getEntity());
                throw new Exception(response.getStatusLine().toString());
        }

    }

    /** 执行已经构造好的http请求 */
    public HttpResponse executeHttpRequest(HttpRequestBase request) throws IOException {

        try {
            // Closes pooled connections whose keep-alive has run out; createHttpParams turns stale
            // checking off, so the pool does not probe connections itself.
            mHttpClient.getConnectionManager().closeExpiredConnections();

            return mHttpClient.execute(request);

        } catch (IOException e) {
            // Aborting releases the connection held by the failed request so the pool does not
            // lose it, then the original exception is rethrown.
            request.abort();

            throw e;
        }
    }

    @Override
    public HttpGet createHttpGet(String baseUrl, NameValuePair... params) {
        // Null-valued pairs are dropped before UTF-8 encoding, e.g. (a, "1 2"), (b, null) becomes
        // a=1+2; with no pairs left the URL still ends in a bare "?".
        String encodedParams = URLEncodedUtils.format(stripNulls(params), HTTP.UTF_8);
        HttpGet get = new HttpGet(baseUrl + "?" + encodedParams);
        get.addHeader(CLIENT_VERSION_HEADER, mClientVersion);

        return get;
    }

    @Override
    public HttpPost createHttpPostWriteLogs(String baseUrl, NameValuePair... params) {
        HttpPost post = new HttpPost(baseUrl);
        post.addHeader(CLIENT_VERSION_HEADER, mClientVersion);

        try {
            // An encoding failure becomes an unchecked IllegalArgumentException, so callers need
            // no try block.
            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(stripNulls(params), HTTP.UTF_8);
            post.setEntity(formEntity);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Unable to encode http parameters.");
        }
        // Adds the charset to the form content type explicitly; setHeader replaces any earlier
        // Content-Type header on the request.
        post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

        return post;
    }

    @Override
    public HttpPost createHttpPost(String baseUrl, NameValuePair... params) {
        // Builds the same request as createHttpPostWriteLogs: User-Agent header, null-free UTF-8
        // form body and form content type.
        HttpPost post = new HttpPost(baseUrl);
        post.addHeader(CLIENT_VERSION_HEADER, mClientVersion);

        try {
            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(stripNulls(params), HTTP.UTF_8);
            post.setEntity(formEntity);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Unable to encode http parameters.");
        }
        post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

        return post;
    }

    /** 创建http连接 */
    public HttpURLConnection createHttpURLConnectionPost(URL url) throws IOException {
        // 打开和URL之间的连接
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // 设置通用的请求属性
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        // Only the connect timeout is set, 60000 ms; reads keep the connection's default timeout.
        conn.setConnectTimeout(TIMEOUT * 1000);
        // set the Request Method
        conn.setRequestMethod("POST");

        conn.setRequestProperty(CLIENT_VERSION_HEADER, mClientVersion);
        // set the Request Type Fields
        conn.setRequestProperty("Connection", "Keep-Alive");

        conn.setRequestProperty("Content-Type", "multipart/form-data;");
        // Returned unconnected, so callers can still add request properties before connect().
        return conn;
    }

    @Override
    public HttpURLConnection createHttpURLConnectionPost(URL url, String contentType) throws IOException {
        // 打开和URL之间的连接
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // 设置通用的请求属性
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        // Same setup as the one-argument overload but without the Keep-Alive and Content-Type
        // properties; the connection is returned unconnected.
        conn.setConnectTimeout(TIMEOUT * 1000);
        // set the Request Method
        conn.setRequestMethod("POST");

        conn.setRequestProperty(CLIENT_VERSION_HEADER, mClientVersion);
        return conn;
    }

    /** 去掉值为null的参数 */
    private List<NameValuePair> stripNulls(NameValuePair... params) {
        List<NameValuePair> result = new ArrayList();
        for (int i = 0; i < params.length; i++) {
            NameValuePair param = params[i];
            // Keeps pairs in order and drops only those whose value is null: (a, "1"), (b, null),
            // (c, "x") keeps a and c; a null element in params throws NullPointerException here.
            if (param.getValue() != null) {
                result.add(param);
            }
        }

        return result;
    }

    /** 构造DefaultHttpClient */
    public static final DefaultHttpClient createHttpClient() {
        // Registers plain sockets on port 80 and SSL sockets on port 443 so both schemes can be
        // requested through the pooled manager.
        SchemeRegistry supportedSchemes = new SchemeRegistry();

        // Register the "http" protocol scheme, it is required
        // by the default operator to look up socket factories.
        SocketFactory sf = PlainSocketFactory.getSocketFactory();
        supportedSchemes.register(new Scheme("http", sf, 80));
        SocketFactory https = SSLSocketFactory.getSocketFactory();
        supportedSchemes.register(new Scheme("https", https, 443));

        // Prepare parameters.
        HttpParams params = createHttpParams();
        // Redirects are not followed, so a 3xx reaches the callers' status switches and is raised
        // as an Exception.
        HttpClientParams.setRedirecting(params, false);
        // The thread-safe manager pools connections so one client can be shared by several
        // threads.
        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, supportedSchemes);

        return new DefaultHttpClient(ccm, params);
    }

    /** 构造HttpParams */
    private static final HttpParams createHttpParams() {
        final HttpParams params = new BasicHttpParams();

        // Turn off stale checking.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);

        // Default connection and socket timeout of 60 seconds.
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT * 1000);
        // The read timeout matches the connect timeout: 60 * 1000 = 60000 ms.
        HttpConnectionParams.setSoTimeout(params, TIMEOUT * 1000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);

        return params;
    }
    

}
