package com.talbenor.net;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public class HttpManager {
    private DefaultHttpClient mHttpClient;
    private static HttpManager mHttpManager;
    
    /**
     * Creates the single shared instance on first call, so every caller uses the same client and
     * connection pool.
     */
    public static synchronized HttpManager getInstance(){
    	if(mHttpManager==null)
    		mHttpManager = new HttpManager();
    	return mHttpManager;
    }

    private static final int RETRY_COUNT = 5;
    
    private HttpManager(){
    	SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only "http" on port 80 is registered, so requests for any other scheme find no scheme to
        // connect with.
        schemeRegistry.register(
                new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        
        final HttpParams httpParams = new BasicHttpParams();  
        
        org.apache.http.params.HttpProtocolParams.setVersion(httpParams,org.apache.http.HttpVersion.HTTP_1_1);  
          
        org.apache.http.params.HttpProtocolParams.setContentCharset(httpParams,  
                "UTF-8");  
          
        org.apache.http.params.HttpProtocolParams.setUserAgent(httpParams,  
                "HttpComponents/1.1");  
          
        org.apache.http.client.params.HttpClientParams.setRedirecting(httpParams,  
                true);  
          
        // A read waiting 20 * 1000 ms = 20 s for data ends in a SocketTimeoutException, which the
        // handler below may retry.
        org.apache.http.params.HttpConnectionParams.setSoTimeout(httpParams,20 * 1000);
        
       
        // Only timeouts and missing responses of requests without a body are retried; requests with
        // a body and any other IOException go straight to the caller.
        HttpRequestRetryHandler handler = new HttpRequestRetryHandler(){
            public boolean retryRequest(IOException exception, int executionCount,
                    HttpContext context) {
                boolean retry = false;
                // With RETRY_COUNT = 5, a request runs at most 6 times in all.
                if( executionCount > RETRY_COUNT) {
                    //If retry over counter, don't retry again.
                    retry = false;
                }else if(context.getAttribute(ExecutionContext.HTTP_REQUEST) instanceof HttpEntityEnclosingRequest) {
                    //Request with a body may not be idempotent, don't retry
                    retry = false;
                }else if(exception instanceof SocketTimeoutException ) {
                    //Time out, retry
                    retry = true;
                }else if(exception instanceof NoHttpResponseException ) {
                    //No response, retry
                    retry = true;
                }
                
                return retry;
            }
        };
        
        // The thread-safe manager lets this one client serve requests from several threads at
        // once.
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
        mHttpClient = new DefaultHttpClient(cm, httpParams);
        mHttpClient.setHttpRequestRetryHandler(handler);
        
    }
    // Returns null if the request runs out of memory.
    public HttpResponse execute(HttpHost host, HttpRequest request) throws ClientProtocolException, IOException{ 
    	try{
    		return mHttpClient.execute(host, request);
    	}catch(OutOfMemoryError oom){
    		System.gc();
    		return null;
    	}
    } 
}
