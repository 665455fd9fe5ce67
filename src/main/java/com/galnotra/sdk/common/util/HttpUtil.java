/*
 * Sends HTTP GET, POST and HEAD requests over HttpURLConnection and turns the replies into
 * strings, result objects or listener calls. Each GET and POST method opens a connection, applies
 * the shared timeouts and treats 200 and 206 as success. It reads the whole body through
 * handleInputStream. On other codes it calls itself again with retryCount lowered by one until
 * that reaches zero. buildRequestParams builds the query strings the GET paths append to URLs, and
 * the POST path writes its body, optionally gzipped, before reading the response code. The static
 * TLS context and hostname verifier are filled in only by the singleton's constructor, so
 * getInstance must run before an HTTPS request reads them.
 */
package com.galnotra.sdk.common.util;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.galnotra.sdk.common.Constant.LogConstants;
import com.galnotra.sdk.logger.ApplicationHolder;
import com.galnotra.sdk.logger.Info;
import com.galnotra.sdk.logger.LogManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil{
	private static final String TAG = "HttpUtil";
	
	/**
	 * Connect timeout in milliseconds; headHttpRequestSync also returns this 5000 as the delay of
	 * any probe that fails or gets a non-200 reply.
	 */
	public static final int CONNECTION_TIMEOUT = 5000;
	/**
	 * Read timeout in milliseconds, applied to every request except getServerListFromUrl.
	 */
	private static final int READ_TIMEOUT = 10000;
	
	/**
	 * Set only in the private constructor, so it stays null until getInstance has run once; the
	 * HTTPS branches read it.
	 */
	private static HostnameVerifier mHostnameVerifier;
	private static SSLContext mSSLContext;
	
    /**
     * Response code given to the Response built when getHttpRequestSync hits an IOException; it
     * lies outside the HTTP range, so isSuccess is false for it.
     */
    private static final int ERR_NETWORK = -2;
    
    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile HttpUtil sInstance;
    
    public static HttpUtil getInstance() {
		
		// The first check skips the lock once the instance exists; the second, under the lock,
		// stops two threads that both saw null from each building one.
		if (sInstance==null) {
			synchronized (HttpUtil.class) {
				if (sInstance==null) {
					sInstance = new HttpUtil();
				}
			}
		}
		
		return sInstance;
	}
	
	/**
	 * The constructor's only work is filling the two static TLS fields; init with null key and
	 * trust managers uses the platform defaults, and either exception only prints a stack trace,
	 * so construction still completes.
	 */
	private HttpUtil() {
		try {
            mHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            
            mSSLContext = SSLContext.getInstance("TLS");
            mSSLContext.init(null, null, new SecureRandom());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
	}

    /**
     * Writes the body in the platform default charset; a null or empty string, or a null stream,
     * returns without writing or closing anything.
     */
    private static void writeStringToStream(String str, OutputStream os) {
        if(TextUtils.isEmpty(str) || os == null) {
            return;
        }
        
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os));
        try {
            bw.write(str);
            bw.flush();
        } catch (IOException ex) {
            LogUtils.w(TAG, "warning:", ex);
        } finally {
            try {
                // Closing the writer also closes the connection's output stream, which completes
                // the request body before the caller asks for the response code.
                bw.close();
            } catch (IOException ex) {
                LogUtils.w(TAG, "warning:", ex);
            }
        }
    }
    
    /**
     * Same contract as writeStringToStream, but the text passes through a GZIPOutputStream first.
     */
    private static void writeStringToStreamWithGzip(String str, OutputStream os) {
        if(TextUtils.isEmpty(str) || os == null) {
            return;
        }
        
        BufferedWriter bw = null;
        try {
            OutputStream zippedOS = new GZIPOutputStream(os);
            bw = new BufferedWriter(new OutputStreamWriter(zippedOS));
            bw.write(str);
            bw.flush();
        } catch (IOException ex) {
            LogUtils.w(TAG, "warning:", ex);
        } finally {
            // bw is still null only when creating the gzip stream threw, in which case no writer
            // exists to close.
            if (bw != null) {
                try {
                    // Closing is required, not just flushing: it finishes the gzip data by writing
                    // its trailer, and then closes the connection's stream.
                    bw.close();
                } catch (IOException ex) {
                    LogUtils.w(TAG, "warning:", ex);
                }
            }
        }
    }
    
    /**
     * Reads to the end and joins the lines with their terminators removed, so a body of "a\nb"
     * comes back as "ab". Returns null for a null stream or when a read fails; once reading
     * starts, the reader and with it the stream are closed either way.
     */
    private static String handleInputStream(InputStream is) {
        if (is == null) {
            return null;
        }
        
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        String response = null;
        
        try {
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            response = sb.toString();
        } catch (IOException ex) {
            LogUtils.w(TAG, "warning:", ex);
        } finally{
            try {
                br.close();
            } catch (IOException ex) {
                LogUtils.w(TAG, "warning:", ex);
            }                   
        }  
        
        return response;
    }
    
    /**
     * Shorthand for the version with values left unquoted and both keys and values URL-encoded as
     * UTF-8.
     */
    public static String buildRequestParams(Map<String, String> params) {
        return buildRequestParams(params, false, true);
    }
    
    /**
     * Joins entries in the map's iteration order as key=value pairs separated by "&". Null keys
     * are skipped, a null value leaves the bare key, an empty map gives "" and a null map gives
     * null. Example: {a:"1 2", b:null} with encode true and bracket false gives a=1+2&b; with
     * bracket true it gives a="1+2"&b.
     */
    public static String buildRequestParams(Map<String, String> params, boolean bracket, boolean encode) {
        if (params != null) {
            Set<String> keys = params.keySet();
            if (keys != null) {
                boolean firstParam = true;
                StringBuilder sb = new StringBuilder();
                String value;
                for (String key : keys) {
                    if (key != null) {
                        if (firstParam) {
                            firstParam = false;
                        } else {
                            sb.append("&");
                        }
                        
                        // URLEncoder turns spaces into "+" and escapes reserved characters such as
                        // "&" and "=", so a key or value containing them cannot split the pair.
                        if (encode) {
                            try {
                                sb.append(URLEncoder.encode(key, "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }   
                        } else {
                            sb.append(key);
                        }
                        
                        value = params.get(key);
                        if (value != null) {
                            sb.append("=");
                            if (bracket) {
                                sb.append("\"");
                            }
                            
                            if (encode) {
                                try {
                                    sb.append(URLEncoder.encode(value, "UTF-8"));
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }                                   
                            } else {
                                sb.append(value);
                            }
                            
                            if (bracket) {
                                sb.append("\"");
                            }
                        }
                    }
                }
                
                return sb.toString();
            }
        }
        
        return null;
    }

    /**
     * Posts data on the calling thread and returns a Response on 200 or 206. It returns null for a
     * null URL, a negative retryCount, no network info, any exception (never retried) or a failing
     * code once retries are spent. A retryCount of 2 allows up to three attempts, and extra is
     * passed through into the Response.
     */
    public static Response postHttpRequestSync(URL url, String data, Bundle extra,
            boolean compressData, int retryCount) {       
        if (url == null || retryCount < 0 || Info.getNetworkInfo(ApplicationHolder.getInstance().get()) == null) {
            return null;
        }
        
        long start = System.currentTimeMillis();
        
        HttpURLConnection connection = null;
        
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // Setting Accept-Encoding explicitly keeps the platform connection from asking for
            // gzip and unzipping the reply itself, so the body is read as the server sent it.
            connection.setRequestProperty("Accept-Encoding", "");
            connection.setUseCaches(false);
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setDoOutput(true);
            
            // Getting the output stream already opens the connection, so the body is written and
            // closed here and the later connect call adds nothing.
            OutputStream os = connection.getOutputStream();
            if (compressData) {
                writeStringToStreamWithGzip(data, os);
            } else {
                writeStringToStream(data, os);
            }
            
            connection.connect();
            
            int responseCode = connection.getResponseCode();
            LogUtils.d(TAG, "HttpsRequest received,responseCode="+responseCode+",interval="+(System.currentTimeMillis()-start));
            
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                InputStream is = connection.getInputStream();
                String response = handleInputStream(is);
                return new Response(responseCode, response, extra, null);
            } else {
                if (retryCount > 0) {                   
                    // switch between the log host and its retry host; other hosts are retried as is
                    URL nextUrl;
                    // Example: with log host A and retry host B, a failing request to A is retried
                    // against B and one to B against A, keeping protocol, port and path, so
                    // successive retries alternate between the two.
                    if (LogManager.getInstance().getLogHost().equals(url.getHost())) {
                        nextUrl = new URL(url.getProtocol(), LogManager.getInstance().getLogRetryHost(), url.getPort(), url.getFile());
                    } else if (LogManager.getInstance().getLogHost().equals(url.getHost()) || 
                            LogManager.getInstance().getLogRetryHost().equals(url.getHost())) {
                        nextUrl = new URL(url.getProtocol(), LogManager.getInstance().getLogHost(), url.getPort(), url.getFile());
                    } else {
                        nextUrl = url;
                    }
                    
                    // The recursive call passes the same data and gzip flag, so each attempt sends
                    // an identical body.
                    return postHttpRequestSync(nextUrl, data, extra, compressData, retryCount-1);
                }
                LogUtils.d(TAG, "Failed sending log items, response code = " + responseCode);
                return null;
            }
        } catch (Exception e) {
            LogUtils.d(TAG, "Failed sending log items, Exception = " + e.getMessage());
            return null;
        } finally {  
            if (connection != null) {
                connection.disconnect();
            }
        }              
    }
    
    public static Response getHttpRequestSync(URL url, Map<String, String> params, Bundle extra, int retryCount) {
        if (url == null) {
            return null;
        }
        
        String urlParams = HttpUtil.buildRequestParams(params);
        if (!TextUtils.isEmpty(urlParams)) {
            try {
                if (url.getQuery() == null) {
                    url = new URL(url.toString() + "?" + urlParams);
                } else {
                    url = new URL(url.toString() + "&" + urlParams);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                // Nulling the URL makes the delegate return null instead of sending a request
                // without the params.
                url = null;
            }
        }
               
        return getHttpRequestSync(url, extra, retryCount);
    }
    
    /**
     * Unlike the POST path, an IOException here is not retried and yields a Response with code
     * ERR_NETWORK and the exception instead of null. Other failing codes retry the same URL until
     * retryCount is spent, then return null.
     */
    public static Response getHttpRequestSync(URL url, Bundle extra, int retryCount) {
        if (url == null || retryCount < 0 || Info.getNetworkInfo(ApplicationHolder.getInstance().get()) == null) {
            return null;
        }
        
        HttpURLConnection connection = null;
        
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept-Encoding", "");
            connection.setUseCaches(false);
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            
            connection.connect();
            
            int responseCode = connection.getResponseCode();
            
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                InputStream is = connection.getInputStream();
                String response = handleInputStream(is);
                return new Response(responseCode, response, extra, null);
            } else {
                if (retryCount > 0) {                   
                    return getHttpRequestSync(url, extra, retryCount-1);
                }
                LogUtils.d(TAG, "Failed sending log items, response code = " + responseCode);
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return new Response(ERR_NETWORK, null, null, e);
        } finally {  
            if (connection != null) {
                connection.disconnect();
            }
        }              
    }

    /**
     * Times a HEAD request to host pair.first on port pair.second, from before the URL is built
     * until the response code arrives, in milliseconds. A 200 reply returns the elapsed time, for
     * instance 120 for a reply after 120 ms. Any other code, a null pair or an exception returns
     * CONNECTION_TIMEOUT, so failures count as 5000 ms.
     */
    public long headHttpRequestSync(Pair<String, Integer> pair) {
		if (pair == null) {
			return CONNECTION_TIMEOUT;
		}

		long start = System.currentTimeMillis();

		HttpURLConnection connection = null;
		long delay = 0;

		try {
			URL url = new URL("http", pair.first, pair.second.intValue(), "");
			connection = (HttpURLConnection) url.openConnection();
			if (connection instanceof HttpsURLConnection) {
				((HttpsURLConnection) connection)
						.setSSLSocketFactory(mSSLContext.getSocketFactory());
				((HttpsURLConnection) connection)
						.setHostnameVerifier(mHostnameVerifier);
			}
			connection.setRequestMethod("HEAD");
			connection.setRequestProperty("Accept-Encoding", "");
			connection.setUseCaches(false);
			connection.setConnectTimeout(CONNECTION_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);

			connection.connect();

			int responseCode = connection.getResponseCode();
			LogUtils.d(TAG, "HttpsRequest received, ,responseCode="
					+ responseCode + ",interval="+ (System.currentTimeMillis() - start));
			
			if (responseCode == HttpURLConnection.HTTP_OK) {
				delay = System.currentTimeMillis() - start;
			} else {
				delay = CONNECTION_TIMEOUT;
			}
			
			return delay;
		} catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            LogUtils.re(TAG, "warning:", e);
        } finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		
		return CONNECTION_TIMEOUT;
	}
    
    /**
     * Builds an http URL from ip, port and path, appending params as a query string through
     * LogConstants.buildRequestParams, then makes one attempt with retryCount 0. It returns false
     * without calling the listener when ip or path is empty, and reports a malformed URL to the
     * listener as ERR_UNKNOWN. The request runs on the calling thread, so the listener is called
     * before this returns.
     */
    public static boolean getHttpRequestAsync(String ip, int port, String path, Map<String, String> params, 
            Bundle extra, HttpRequestListener listener) {
        if (!TextUtils.isEmpty(ip) && !TextUtils.isEmpty(path)) {
            URL url = null;
            String paramsStr = LogConstants.buildRequestParams(params);
            if (!TextUtils.isEmpty(paramsStr)) {
                path = path + "?" + paramsStr;
            }
            
            try {
                url = new URL("http", ip, port, path);
            } catch (MalformedURLException ex) {
                LogUtils.re(TAG, "warning:", ex);
                if (listener != null) {
                    listener.onFail(LogConstants.ERR_UNKNOWN, ex, extra);
                }
                
                return false;
            }
            
            return getHttpRequestAsync(url, extra, listener, 0);
        }
        
        return false;
    }
    
    /**
     * Opens a connection with a connect timeout and a fixed browser User-Agent header and returns
     * the body stream, letting any IOException reach the caller. The connection is not
     * disconnected here, since that would close the returned stream; the caller must close it.
     */
    public static InputStream getServerListFromUrl(URL url) throws IOException{
        HttpURLConnection urlConnection= (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
        urlConnection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
        urlConnection.connect();
        return urlConnection.getInputStream();
    }
    
    /**
     * Performs a GET on the calling thread and reports through the listener. Success on 200 or 206
     * calls onSuccess with the body. A failing code, once retries run out, calls onFail with that
     * code. An IOException is not retried and calls onFail with -1 and the exception. Returns
     * false for a null URL, a negative retryCount or an IOException other than
     * MalformedURLException, and true otherwise.
     */
    public static boolean getHttpRequestAsync(URL url, Bundle extra, 
            HttpRequestListener listener, int retryCount) {
        if (url == null || retryCount < 0) {
            return false;
        }
                
        long start = System.currentTimeMillis();
        
        HttpURLConnection connection = null;
            
        try {
            connection = (HttpURLConnection) url.openConnection();
            if (connection instanceof HttpsURLConnection) {
                // The call is made for its side effect: creating the singleton runs the
                // constructor that fills mSSLContext and mHostnameVerifier, which are null before
                // that.
                getInstance();
                ((HttpsURLConnection)connection).setSSLSocketFactory(mSSLContext.getSocketFactory());
                ((HttpsURLConnection)connection).setHostnameVerifier(mHostnameVerifier);
            }
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept-Encoding", "");
            connection.setUseCaches(false);
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            
            connection.connect();
            
            int responseCode = connection.getResponseCode();
            LogUtils.d(TAG, "HttpsRequest received, ,responseCode="+responseCode+",interval="+(System.currentTimeMillis()-start));
            
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                // The body is read only when a listener exists to receive it.
                if (listener != null) {
                    InputStream is = connection.getInputStream();
                    String response = handleInputStream(is);
                    listener.onSuccess(responseCode, response, extra);
                }
                return true;
            } else {
                // Each failing attempt is logged with the resolved address of its host before any
                // retry is made.
                onHttpRequestFailed(url, responseCode);
                if (retryCount > 0) {                   
                    return getHttpRequestAsync(url, extra, listener, retryCount-1);
                }
                onHttpRequestFailed(url, responseCode);
                if (listener != null) {
                    listener.onFail(responseCode, null, extra);
                }
                
                return true;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return true;
        } catch (IOException e) {
            LogUtils.re(TAG, "warning:", e);
            if (listener != null) {
                listener.onFail(-1, e, extra);
            }
            return false;
        } finally {  
            if (connection != null) {
                connection.disconnect();
            }
        }              
    }
    
    /**
     * Resolves the URL's host, which can block the calling thread on a DNS lookup; a host that is
     * already a literal address is returned in textual form without a lookup. Returns null for a
     * null URL or a host that cannot be resolved.
     */
    public static String queryIPAddress(URL url) {  
        String ipAddress = null;
        
        if (url != null) {
            String host = url.getHost();
            InetAddress address = null;
            try {
                address = InetAddress.getByName(host);
            } catch (UnknownHostException e) {
                e.printStackTrace();
                return null;
            }
            ipAddress = address.getHostAddress();
        }
        
        return ipAddress;
    }
    
    /**
     * Logs a failed request with protocol, host, path and code, attaching a JSON object whose "ip"
     * holds the resolved address, or "" when resolution fails. Because it resolves the host, each
     * call can block on DNS.
     */
    private static void onHttpRequestFailed(URL url, int responseCode) {
        if (url == null) {
            return;
        }
        
        JSONObject response = new JSONObject();
        try {
            String ip = queryIPAddress(url);
            response.put("ip", ip == null ? "" : ip);
        } catch (JSONException e) {
            LogUtils.w(TAG, "warning:", e);
        }
        LogUtils.re(TAG, url.getProtocol() + " request to " + url.getHost() + " path " + url.getFile() + 
                " failed, responseCode = " + responseCode, response);
    }
    
    /**
     * Callback that receives a response body as raw bytes.
     */
    public static interface ResponseHandler {
        public void onSuccess(byte[] buffer);
    }
    
    private class MyHostnameVerifier implements HostnameVerifier{
        @Override
        public boolean verify(String hostname, SSLSession session){
            return true;
        }
    }

    private class MyTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }

    /**
     * Result of the synchronous requests: an HTTP code or ERR_NETWORK, the body text, the caller's
     * extra bundle and, for network errors, the exception.
     */
    public static final class Response {
        private int responseCode;
        private String responseMsg;
        private Bundle extra;
        private Exception exception;
        
        public Response(int responseCode, String responseMsg, Bundle extra, Exception exception) {
            this.responseCode = responseCode;
            this.responseMsg = responseMsg;
            this.extra = extra;
            this.exception = exception;
        }
        
        /**
         * Only 200 and 206 count, the same codes the request methods treat as success; ERR_NETWORK
         * and every other code give false.
         */
        public boolean isSuccess() {
        	if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
        		return true;
        	}
        	return false;
        }
        
        public int getResponseCode() {
            return responseCode;
        }
        public void setResponseCode(int responseCode) {
            this.responseCode = responseCode;
        }
        public String getResponseMsg() {
            return responseMsg;
        }
        public void setResponseMsg(String responseMsg) {
            this.responseMsg = responseMsg;
        }
        public Bundle getExtra() {
            return extra;
        }
        public void setExtra(Bundle extra) {
            this.extra = extra;
        }
        public Exception getException() 
        {
            return exception;
        }
        public void setException(Exception exception) 
        {
            this.exception = exception;
        }
    }

    /**
     * Parsed form of a JSON reply in which success is signalled by the absence of an "error"
     * member.
     */
    public static final class JsonResponse {

        private int errCode;

        private String errMsg;

        private String jsonResponse;

        private JSONObject data;

        /**
         * Example: {"error":{"code":7,"message":"bad"}} gives errCode 7 and errMsg "bad";
         * {"error":{}} gives ERR_UNKNOWN with no message; {"ok":1} gives ERR_SUCCESS. A null
         * string leaves data null and errCode at its default 0, and text that is not JSON gives
         * ERR_UNKNOWN with data null, so isSuccess is false in both cases.
         */
        public static final JsonResponse parseData(String responseString) {
            JsonResponse data = new JsonResponse(responseString);
            if (data.jsonResponse != null) {
                try {
                    data.data = new JSONObject(data.jsonResponse);
                    if (data.data.has("error")) {
                        data.errCode = LogConstants.ERR_UNKNOWN;
                        data.errMsg = null;
                        JSONObject errObject = data.data.getJSONObject("error");
                        if (errObject != null && errObject.has("code")) {
                            // If "message" is missing, getString throws after errCode was set; the
                            // catch below then resets the code to ERR_UNKNOWN while data keeps the
                            // parsed object.
                            data.errCode = errObject.getInt("code");
                            data.errMsg = errObject.getString("message");
                        }
                    } else {
                        data.errCode = LogConstants.ERR_SUCCESS;
                        data.errMsg = null;
                    }
                } catch (JSONException e) {
                    LogUtils.w(TAG, "warning:", e);
                    data.errCode = LogConstants.ERR_UNKNOWN;
                    data.errMsg = null;
                }
            }

            return data;
        }

        private JsonResponse(String response) {
            jsonResponse = response;
        }

        public int getErrCode() {
            return errCode;
        }

        public String getErrMsg() {
            return errMsg;
        }

        public String getJsonResponse() {
            return jsonResponse;
        }

        public JSONObject getData() {
            return data;
        }

        /**
         * All three must hold, so an error reply whose code equals ERR_SUCCESS but carries a
         * message still counts as a failure.
         */
        public boolean isSuccess() {
            return data != null && errMsg == null && errCode == LogConstants.ERR_SUCCESS;
        }
    }
}
