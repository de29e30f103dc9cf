/*
 * Completes AbstractHttpApi by routing doHttpRequest through its status-checking
 * executeHttpRequest and registering a request interceptor at the front of the client's chain.
 */
package com.pelterel.common.http;

import com.pelterel.common.http.parser.Parser;
import com.pelterel.domain.SmcPhoneType;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * 用于带有需要鉴权的站点
 */
public class HttpApiWithBasicAuth extends AbstractHttpApi {

    /**
     * 加在最前面的请求拦截器，目前不做任何处理
     */
    private HttpRequestInterceptor preemptiveAuth = new HttpRequestInterceptor() {
        // Empty, so requests pass through unchanged.
        @Override
        public void process(HttpRequest request, HttpContext context) {
        }
    };

    public HttpApiWithBasicAuth(DefaultHttpClient httpClient, String clientVersion) {
        super(httpClient, clientVersion);
        // Index 0 puts it ahead of the client's other interceptors; each instance built on the
        // same client adds one more.
        httpClient.addRequestInterceptor(preemptiveAuth, 0);
    }
    
    @Override
    public SmcPhoneType doHttpRequest(HttpRequestBase request, Parser<? extends SmcPhoneType> parser)
            throws Exception, IOException {
        return executeHttpRequest(request, parser);
    }

	@Override
	public String doHttpConnectionPost(String baseUrl, NameValuePair... params)
			throws Exception, IOException {
		// Always null.
		return null;
	}


}
