/*
 * Keeps one lazily built, process-wide HttpClient and offers static helpers that send a POST
 * through it and return the response body as a String. getPost builds the request, the getString
 * overloads execute it, and shutdown closes the pool so the next getHttpClient call builds a new
 * client. The retrying overloads return fixed failure texts in place of a body, while the
 * single-try overload returns null on failure.
 */
package com.pelterel.common.http;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class HttpUtil {

    /**
     * Read and written only in the synchronized getHttpClient and shutdown; null means not built
     * yet or shut down.
     */
    private static HttpClient httpClient = null;

    private static final String TAG = "HttpUtil";

    /**
     * 获取DefaultHttpClient实例.
     * 
     * @return
     */
    public static synchronized HttpClient getHttpClient() {
        // Synchronized, so threads racing on the first call still get one client.
        if (null == httpClient) {

            // 创建HttpParams以用来设置HTTP参数
            HttpParams params = new BasicHttpParams();

            // 设置HTTP协议版本、字符集及User-Agent
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            // Expect: 100-continue lets the server refuse a request before the body is sent.
            HttpProtocolParams.setUseExpectContinue(params, true);

            // Fixed browser-style User-Agent sent on every request from this client.
            String userAgent = "Mozilla/5.0(Linux;U;Android 2.2.1;en-us;Nexus One Build.FRG83) AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1";
            HttpProtocolParams.setUserAgent(params, userAgent);

            // 从连接池中取连接的超时时间
            ConnManagerParams.setTimeout(params, 1000);
            // 连接超时
            HttpConnectionParams.setConnectionTimeout(params, 1000);
            // 请求超时
            HttpConnectionParams.setSoTimeout(params, 4000);

            // 设置我们的HttpClient支持HTTP和HTTPS两种模式 
            SchemeRegistry schReg = new SchemeRegistry();
            schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            // 使用线程安全的连接管理来创建HttpClient
            ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
            httpClient = new DefaultHttpClient(conMgr, params);
        }
        return httpClient;
    }

    public static HttpPost getPost(String url, List<BasicNameValuePair> pairs) {
        HttpPost post = new HttpPost(url);
        // Null pairs give a POST with no body, which getString(String, int) relies on.
        if (pairs != null) {
            try {
                // The pairs are encoded as UTF-8, the content charset. An encoding failure is only
                // printed, leaving the POST without a body.
                post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return post;
    }

    public static String getString(HttpPost httpPost) {

        String result = null;

        // Only a 200 yields a body; any other status or an IOException leaves result null, so null
        // is the single failure signal.
        HttpClient httpClient = getHttpClient();
        HttpResponse response;
        try {
            response = httpClient.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();

            // Aborting releases the connection without reading the unwanted body.
            if (statusCode != HttpStatus.SC_OK) {
                // 终止请求
                httpPost.abort();
                Log.v(TAG, "响应失败,请求终止.");
            } else {
                Log.v(TAG, "响应成功.");
                result = EntityUtils.toString(response.getEntity());
            }
        } catch (ClientProtocolException e) {
            // ClientProtocolException extends IOException, so it must be caught first; both are
            // logged and end with null.
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }

        return result;
    }

    public static String getString(HttpPost httpPost, int tryTimes) {
        String result = null;
        // Zero or negative tries send nothing and return null.
        if (tryTimes < 1) {
            return null;
        }

        int i = 0;

        /* 出现异常时重试请求 */
        for (; i < tryTimes; i++) {
            // Every attempt reuses the same HttpPost, and only exceptions lead to another attempt
            // because both status branches break; fetching the client each time picks up a new one
            // after shutdown.
            HttpClient httpClient = getHttpClient();
            HttpResponse response;
            try {
                /* 发送请求 并等待响应 */
                response = httpClient.execute(httpPost);
                /* 若状态码为200 ok */
                int statusCode = response.getStatusLine().getStatusCode();
                // A 200 returns the body; any other status returns the fixed failure text at once
                // without retrying.
                if (statusCode == HttpStatus.SC_OK) {
                    /* 取出响应字符串 */
                    Log.v(TAG, "响应成功.");
                    result = EntityUtils.toString(response.getEntity());
                    break;
                } else {
                    /* 终止请求 */
                    httpPost.abort();
                    Log.v(TAG, "响应失败,请求终止.");
                    result = "响应失败,请求终止.";
                    break;
                }
            } catch (ClientProtocolException e1) {
                // A protocol error retries but leaves result as it was, so it stays null unless an
                // earlier attempt stored an error text.
                Log.e(TAG, e1.getMessage());
                continue;
            } catch (IOException e2) {
                Log.e(TAG, e2.getMessage());
                // Stores a timeout or generic IO text and retries; if every attempt fails, the
                // text from the last IOException is returned. E.g. tryTimes = 3 with two connect
                // timeouts then a 200 returns the body, while three timeouts return the timeout
                // text.
                if (e2 instanceof ConnectTimeoutException) {
                    result = "连接超时.";
                } else {
                    result = "IO异常.";
                }
                continue;
            }
        }

        return result;
    }
    
    
    public static String getString(String url, int tryTimes){
    	String result = null;
        if (tryTimes < 1) {
            return null;
        }

        int i = 0;

        // Same retry rules as the HttpPost overload, applied to a bodiless POST to url;
        // IOExceptions here are not logged.
        HttpPost httpPost = getPost(url, null);
        /* 出现异常时重试请求 */
        for (; i < tryTimes; i++) {
            HttpClient httpClient = getHttpClient();
            HttpResponse response;
            try {
                /* 发送请求 并等待响应 */
                response = httpClient.execute(httpPost);
                /* 若状态码为200 ok */
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == HttpStatus.SC_OK) {
                    /* 取出响应字符串 */
                    Log.v(TAG, "响应成功.");
                    result = EntityUtils.toString(response.getEntity());
                    break;
                } else {
                    /* 终止请求 */
                    httpPost.abort();
                    Log.v(TAG, "响应失败,请求终止.");
                    result = "响应失败,请求终止.";
                    break;
                }
            } catch (ClientProtocolException e1) {
                Log.e(TAG, e1.getMessage());
                continue;
            } catch (IOException e2) {
                if (e2 instanceof ConnectTimeoutException) {
                    result = "连接超时.";
                } else {
                    result = "IO异常.";
                }
                continue;
            }
        }

        return result;
    }

    /** 关闭httpClient */
    public static synchronized void shutdown() {
        // The next getHttpClient() builds a fresh client. Without a client there is nothing to
        // shut down.
        if (httpClient != null) {
            httpClient.getConnectionManager().shutdown();
            httpClient = null;
        }
    }

}
