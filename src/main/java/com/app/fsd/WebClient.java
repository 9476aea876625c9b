/*
 * Sends HTTP GET and POST requests and wraps each reply in a WebResponse. Every call builds a
 * fresh client through getHttpClient with the same connect, socket and pool timeouts, runs one
 * request, and closes the client in the finally block when it is an AndroidHttpClient. GET
 * parameters are folded into the URL by getQuery, while POST parameters become a URL-encoded form
 * body. On failure the request is aborted, the error is logged, and the caller gets null, except
 * for a GET protocol error, which yields a WebResponse holding no response.
 */
package com.app.fsd;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WebClient {

    /**
     * 30 * 2 * 1000 = 60000 ms, so 60 seconds; getHttpClient applies it to connecting, to socket
     * reads and to waiting for a pooled connection.
     */
    public static final int HTTP_TIMEOUT = 30 * 2 * 1000; // milliseconds
    private static final String LOG_TAG = "FSD::WebClient";

    /**
     * true gives an AndroidHttpClient, which the callers close after each request; false gives a
     * DefaultHttpClient. Both callers in this file pass true.
     */
    private static HttpClient getHttpClient(boolean asyncCall) {
        HttpClient httpClient = null;
        if (asyncCall) {
            httpClient = AndroidHttpClient.newInstance("FSDAndroid:WebClient");            
        } else {
            httpClient = new DefaultHttpClient();
        }
        
        final HttpParams httpParams = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, WebClient.HTTP_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, WebClient.HTTP_TIMEOUT);
        // This timeout bounds how long the client waits for a free connection from its connection
        // manager.
        ConnManagerParams.setTimeout(httpParams, WebClient.HTTP_TIMEOUT);
        return httpClient;
    }

    public static WebResponse executeHttpPost(String url, List<NameValuePair> postParameters) {
        HttpClient httpclient = getHttpClient(true);
        HttpPost request = new HttpPost(url);
        try {
            // A null or empty list sends the POST with no body at all.
            if (postParameters != null && postParameters.size() != 0) {
                UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters);
                request.setEntity(formEntity);            
            }
            HttpResponse response = httpclient.execute(request);
            // WebResponse reads the whole body in its constructor, and that runs before the
            // finally block closes the client, so the data is already held when the connection
            // goes away.
            return new WebResponse(response);
        } catch (ClientProtocolException e) {
            // Aborting releases the connection before the client is closed.
            request.abort();
            Log.e(LOG_TAG + ":URL", url);
            Log.e(LOG_TAG + ":executeHttpPost", e.getMessage());
        } catch (IOException e) {
            Log.e(LOG_TAG + ":URL", url);
            request.abort();
            Log.e(LOG_TAG + ":executeHttpPost", e.getMessage());
        } 
        finally {
            // Only an AndroidHttpClient is closed here; a DefaultHttpClient is left as it is.
            if (httpclient instanceof AndroidHttpClient) {
                ((AndroidHttpClient)httpclient).close();
            }
        }
        // Reached only after an exception, so callers must check for null.
        return null;
    }
    
    public static WebResponse executeHttpGet(String url, List<NameValuePair> getParameters) {
        HttpClient httpclient = getHttpClient(true);
        String link = url + getQuery(getParameters);
        HttpGet httpget = new HttpGet(link);
        Log.d(LOG_TAG, httpget.getURI().toString());

        try {
            HttpResponse response = httpclient.execute(httpget);
            return new WebResponse(response);
        } catch (ClientProtocolException e) {
            httpget.abort();
            Log.e(LOG_TAG + ":executeHttpGet", e.getMessage());            
            // This WebResponse wraps no response, so its getData() returns null.
            return new WebResponse(null);
        } catch (IOException e) {
            httpget.abort();
            Log.e(LOG_TAG + ":executeHttpGet", e.getMessage());
        }
        finally {
            if (httpclient instanceof AndroidHttpClient) {
                ((AndroidHttpClient)httpclient).close();
            }
        }        
        // An IOException ends here, so unlike a protocol error the caller gets null.
        return null;
    }
    
    /**
     * Builds "?name=value&..." from the pairs, or "" for a null or empty list. For example,
     * [("a","1"),("b","2")] gives "?a=1&b=2". Names and values are UTF-8 URL-encoded.
     */
    private static String getQuery(List<NameValuePair> getParameters) {
        StringBuilder builder = new StringBuilder();
        if (getParameters != null) {
            try {
                boolean first = true;
                for(NameValuePair nvp : getParameters)
                {
                    if (first) {
                        first = false;
                        builder.append("?");
                    } else {
                        builder.append("&");
                    }
                    builder.append(URLEncoder.encode(nvp.getName(), "UTF-8"));
                    builder.append("=");
                    builder.append(URLEncoder.encode(nvp.getValue(), "UTF-8"));
                }
            } catch (Exception e) {
                // A failed encode keeps the pairs appended so far, so a partial query is returned.
                // A null name or value also lands here, because URLEncoder.encode throws on null.
                Log.e(LOG_TAG, e.getMessage());
            }
        }
        return builder.toString();
        
    }
}
