/*
 * Static helpers that execute a SimpleHttpRequest and return either its body as text or its status
 * code, plus getUSI, which turns the device id into a Base64 string after an XOR step. Every
 * request helper calls execute itself, so callers hand over a request that has not yet been
 * executed. doRequestAndGetResponseCheckHeader differs from the plain body reader only in
 * replacing the body with a marker string when the status is not 200.
 */
package com.talbenor.utils;

import android.content.Context;

import com.talbenor.net.SimpleHttpRequest;

import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpException;

public final class NetUtils
{
	public static String SERVER_NOT_AVAILABLE = "server not available";
	public static String ERROR_PHOTO_NOT_UPLOADED = "ERROR_PHOTO_NOT_UPLOADED";
	public static String ERROR_VIDEO_NOT_UPLOADED = "ERROR_VIDEO_NOT_UPLOADED";
	public String mHeader;

	/**
	 * The body is read in 1024-char chunks through an InputStreamReader without a charset, so the
	 * platform default decoding applies; the loop ends when read returns -1.
	 */
	public static String doRequestAndGetResponse(final SimpleHttpRequest request) throws HttpException, IOException
	{
		String strResponse = "";
		final StringBuilder builder = new StringBuilder();
	    request.execute();
	    final InputStreamReader in = new InputStreamReader(request.getContentStream());
	    int readed;
	    final char[]buffer = new char[1024];
	    while ((readed = in.read(buffer)) > 0){
	        builder.append(buffer, 0, readed);
	    }
	    in.close();
	    strResponse = builder.toString();
	    request.getAllHeaders();
	    return strResponse;
	}
	
	/**
	 * Only the status line is read; the body stream is left unread.
	 */
	public static int doRequestAndGetResponseCode(final SimpleHttpRequest request) throws HttpException, IOException
	{
	    request.execute();
	    return request.getStatusLine().getStatusCode();
	}
	
	public static String doRequestAndGetResponseCheckHeader(final SimpleHttpRequest request) throws HttpException, IOException
	{
		int resp=0;
		String strResponse = "";
		final StringBuilder builder = new StringBuilder();
	    request.execute();
	    resp = request.getStatusLine().getStatusCode();
	    final InputStreamReader in = new InputStreamReader(request.getContentStream());
	    int readed;
	    final char[]buffer = new char[1024];
	    while ((readed = in.read(buffer)) > 0)
	    	builder.append(buffer, 0, readed);
	    
	    in.close();
	    strResponse = builder.toString();
	    // Any status other than 200, for example 201 or 500, discards the body read above and
	    // returns ERROR_PHOTO_NOT_UPLOADED.
	    if (resp!=200) strResponse = ERROR_PHOTO_NOT_UPLOADED;
	    return strResponse;
	}
	
	/**
	 * Each byte of the device id is XORed with the key byte at i % keyLength, so with a 3-byte key
	 * the fifth byte (i = 4) uses key byte 1. A zero-length key leaves the bytes as they are, and
	 * the result is Base64-encoded.
	 */
	static public String getUSI(final Context c){
		final String usi = Utils.getDeviceId(c);
		final byte[] xusi = usi.getBytes();
		byte[] xorSecret = null;
		try {
			xorSecret = com.talbenor.utils.Base64.decode("".getBytes());
		} catch (final IOException e) {
			e.printStackTrace();
		}
		final byte[] decode = new byte[xusi.length];
		for (int i = 0; i < decode.length; i++)
			decode[i] = xorSecret.length == 0 ? xusi[i] : (byte) (xusi[i] ^ xorSecret[i % xorSecret.length]);
		final String encode = new String(com.talbenor.utils.Base64.encodeBytes(decode));
		return encode;
	}
}
