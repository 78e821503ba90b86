/*
 * Wraps a single Apache HttpClient request. The constructor chooses the request class from the
 * method name, resolves the target host and adds the common headers, including a stored session
 * token. execute sends the request through the shared HttpManager, keeps the response stream and
 * stores the token-expiry header in shared preferences. The response accessors read fields that
 * execute sets, and close consumes the entity and closes the stream.
 */
package com.talbenor.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.talbenor.utils.Checks;
import com.talbenor.utils.NetUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;

/**
 * This class is a simple HTTP request.
 *                
 */
public class SimpleHttpRequest {

    public static final String GET = "GET";
    public static final String DELETE = "DELETE";
    public static final String PUT = "PUT";
    public static final String POST = "POST";
    /**
     * Set by execute: it holds the entity's content, or an empty stream when the response has no
     * entity.
     */
    private InputStream inputStream;
    private HttpResponse response;
    private final HttpRequest request;
    private final HttpHost host;
  
    private Context mContext;
    
    /**
     * Creates a GET request on 'url'.
     * @throws MalformedURLException 
     * @throws IOException 
     */
    public SimpleHttpRequest(final String url, Context context)
            throws MalformedURLException, IOException {
        this(GET, url, context);
    }

    public SimpleHttpRequest(final URL url, Context context) throws IOException {
        this(GET, url, context);
    }

    /**
     * Creates a request of type 'method' on 'url'.
     * @throws MalformedURLException 
     * @throws IOException 
     */
    public SimpleHttpRequest(final String method, final String url, Context context)
            throws MalformedURLException, IOException {
        this(method, new URL(url), context);
    }

    /**
     * Creates a request of type 'method' on 'url'.
     * @throws IOException 
     */
    public SimpleHttpRequest(final String method, final URL url, Context context) throws IOException {
    	
	    	String rawUrl = url.toString();
	    	Checks.GeneralLog("SimpleRequest", rawUrl);
	    	
    	mContext = context;
    	// URLs containing LOGIN_EXT or REGISTRATION count as registration calls, and setHeader
    	// leaves the session token off them.
    	boolean isRegistration = false;
		if(rawUrl.contains("LOGIN_EXT") || rawUrl.contains("REGISTRATION"))
		{
			isRegistration = true;
		}
		
		// Line breaks are removed only from the text used to build the request. Host, scheme and
		// port are still read from the original url object.
		if(rawUrl.contains("\n")){
			String newUrl ="";
			newUrl = rawUrl.replace("\n", "");
			URL newUrlo = new URL(newUrl);
			rawUrl = newUrl;
		}
        final String hostname = url.getHost();
        final String scheme = url.getProtocol();
        int port = url.getPort();
        if (port < 0||(port==80 && "http".equalsIgnoreCase(scheme))) {
            host = new HttpHost(hostname, -1, scheme);
        } else {
        	host = new HttpHost(hostname, port, scheme);
        }
       
        // equals is case-sensitive, so any other string, including lowercase "post", falls back to
        // GET.
        if (method.equals(POST)) {
            request = new HttpPost(rawUrl);
        } else if(method.equals(PUT)) {
            request = new HttpPut(rawUrl);
        } else if(method.equals(DELETE)) {
            request = new HcsHttpDelete(rawUrl);
        }else {
            request = new HttpGet(rawUrl);
          
        }
        // Must run after host is assigned, because the Host header is built from it.
        setHeader(context, isRegistration);   
    }
    
    /**
     * Performs the HTTP request.
     * @throws HttpException
     * @throws IOException
     */
    public void execute() throws HttpException, IOException {
        response = HttpManager.getInstance().execute(host, request);
        
        // A null response becomes an IOException, so callers handle a single failure type.
        if( response == null ) {
            throw new IOException();
        }
        final HttpEntity entity = response.getEntity();
        inputStream = entity != null ? entity.getContent() : new ByteArrayInputStream(new byte[0]);

        Header[] headerArray = response.getHeaders("X-Token-Expire");
        SharedPreferences preferences = mContext.getSharedPreferences("FlirtMapPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEdit = preferences.edit();
        // Only the first X-Token-Expire value is stored, as its raw string. When the header is
        // missing, the previously stored value stays.
        if(headerArray != null && headerArray.length >0)
        {
        	preferencesEdit.putString("SESSION_TOKEN_TIME_EXPIRING", headerArray[0].getValue());
        	preferencesEdit.commit();
        }
    }
    
    /**
     * Use only for POST, PUT or DELETE; for a GET request the cast throws ClassCastException.
     */
    public void setPostBody(final HttpEntity entity) {
        ((HttpEntityEnclosingRequestBase)request).setEntity(entity);
    }

    /**
     * Closes the connection.
     */
    public void close() {
        // Each step has its own try, so a failure while consuming the entity, including a null
        // response when execute never ran, still lets the stream close. Errors are swallowed.
        try {
            HttpEntity entity = response.getEntity();
            if (entity != null) { 
                entity.consumeContent(); 
            } 
        } catch (final Exception e){ 
        }  
        
        try {
            if (inputStream != null) { 
                inputStream.close(); 
            } 
        } catch (final Exception e){ 
        }  
    }
    
    /**
     * Gets header 'attribute' of the response.
     * @throws HttpException
     */
    public Header[] getHeader(final String attribute) throws HttpException {
        return response.getHeaders(attribute);
    }

    /**
     * Gets all the headers of the request.
     * @throws HttpException
     */
    public Header[] getAllHeaders() throws HttpException {
        return request.getAllHeaders();
    }

    /**
     * Gets the content-length of the response.
     */
    public long getContentLength() {
        // Needs a response with an entity. The value is negative when the length is unknown.
        return response.getEntity().getContentLength();
    }
    
    /**
     * Gets the status-line of the response.
     */
    public StatusLine getStatusLine() {
        // Returns null instead of throwing when no response exists yet.
        StatusLine line = null;
        try {
            line = response.getStatusLine();
        } catch (Exception e) {
        }
        return line;
    }

    /**
     * Gets the content-type of the response.
     */
    public String getContentType() {
        
        String contentType = null;
        try {
            // Null when the response, the entity or the Content-Type header is missing; each of
            // these cases ends in the catch.
            contentType = response.getEntity().getContentType().getValue();
        } catch (Exception e) {
        }
        
        return contentType;
    }
    
    /**
     * Gets the response InputStream.
     */
    public InputStream getContentStream() {
        return inputStream;
    }
    
    /**
     * Adds 'header' in the request.
     */
    public void addHeader(final String key, final String value) {
        request.addHeader(key, value);  
    }
    
    /**
     * Sets the request's header.
     */
    private void setHeader(Context context, boolean isRegistration) { 
    	String OS = "Android";
    	
    	String market = "Lite";
    	
    	String version =  "3.0";
    	
    	String environment = "dev";
    	
    	// With release 4.4 and model M, the text after the name reads /3.0
    	// (Android/4.4;M;Lite;dev).
    	String userAgent = String.format("Flirt Maps/%s (%s/%s;%s;%s;%s)"
    			,version, OS, Build.VERSION.RELEASE, Build.MODEL, market, environment);
    	request.addHeader("User-Agent", userAgent);

    	request.addHeader("X-Usi", NetUtils.getUSI(context));
    	
    	request.addHeader("X-Channel", "ANDROID");
    	
    	Locale locale = Locale.getDefault();
    	request.addHeader("X-Language", locale.getLanguage());
    	
    	request.addHeader("X-Bundle", "com.neonetworkmobile.priverex");
    	
        // setHeader replaces any existing Host header instead of adding a second one.
        request.setHeader("Host", host.toHostString());
		SharedPreferences preferences = context.getSharedPreferences("FlirtMapPref", Context.MODE_PRIVATE);
		String s = preferences.getString("SESSIONTOKEN", null);
		
		if("SESSIONTOKEN" != null)
		{
			// The stored token is sent only when one exists and the URL is not a login or
			// registration call.
			if(s != null && isRegistration == false)
			{
				request.addHeader("X-Session-Token",s);
			}
		}
    } 
}
