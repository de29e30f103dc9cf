/*
 * Declares the operations an HTTP client object offers: building GET, POST and HttpURLConnection
 * requests from name-value pairs, and sending POSTs that return the response as an SmcPhoneType or
 * throw on failure. AbstractHttpApi implements most of them, and HttpApiWithBasicAuth supplies
 * doHttpRequest and doHttpConnectionPost.
 */
package com.pelterel.common.http;

import com.pelterel.common.http.parser.Parser;
import com.pelterel.domain.SmcPhoneType;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * 代表HTTP应用层API的接口定义
 * 
 * 定义了基本的HttpGet/HttpPost请求的执行，及参数处理
 */
public interface HttpApi {

    /** 执行HttpPost和HttpGet方法 */
    public SmcPhoneType doHttpRequest(HttpRequestBase request, Parser<? extends SmcPhoneType> parser)
            throws Exception, IOException;
    /**
     * Differs from doHttpConnecitonPost only in its String result; HttpApiWithBasicAuth returns
     * null for it.
     */
    public String doHttpConnectionPost(String baseUrl, NameValuePair... params)
    throws Exception, IOException;
    /* 
     * 用于连接掌上运营的writeLog write访问,此访问不遵循HTTPClient请求
     */
    public SmcPhoneType doHttpConnecitonPost(String baseUrl, NameValuePair... params)
            throws Exception, IOException;

    /* 
     * POST 方式的HTTP请求
     */
    public SmcPhoneType doHttpPost(String baseUrl, NameValuePair... params) throws Exception,
            IOException;
    /* 
     * 用于连接掌上运营的writeLog
     */
     public SmcPhoneType doHttpsPostWriteLogs(String baseUrl, NameValuePair... params)
             throws Exception, IOException;

     /* 
      * POST方式的HTTPS请求
      */

    public SmcPhoneType doHttpsPost(String baseUrl, NameValuePair... params) throws Exception,
            IOException;

    /**
     * Implementations drop null-valued parameters and encode the rest as a UTF-8 form body.
     */
    public HttpPost createHttpPost(String baseUrl, NameValuePair... params);

    public HttpPost createHttpPostWriteLogs(String baseUrl, NameValuePair... params);

    public HttpGet createHttpGet(String baseUrl, NameValuePair... params);

    /**
     * Returns an unconnected POST connection for the caller to finish.
     */
    public HttpURLConnection createHttpURLConnectionPost(URL url, String contentType)
            throws Exception, IOException;

}
