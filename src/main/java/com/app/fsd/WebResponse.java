/*
 * Wraps an HttpResponse and reads its whole body into a string at construction, so the text stays
 * available after the client is closed. getData returns that text, or null for a null response or
 * a read failure. getStatusLine reads straight from the wrapped response.
 */
package com.app.fsd;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

public class WebResponse {
    
    private HttpResponse response = null;
    /**
     * Set once by the constructor. Null when there was no response or the read failed.
     */
    private String responseData = null;

    public WebResponse(HttpResponse response) {
        this.response = response;
        responseData = getResponseData(this.response);        
    }

    public StatusLine getStatusLine() {
        return this.response.getStatusLine();
    }

    public String getData() {
        return responseData;
    }

    private static String getResponseData(HttpResponse response) {
        String result = null;
        // an empty response carries no data
        if (response == null) {
            return result;
        }
        try {
            InputStream instream = response.getEntity().getContent();
            InputStreamReader inputStreamReader = new InputStreamReader(instream);            
            BufferedReader streamReader = new BufferedReader(inputStreamReader);
            StringBuffer responseString = new StringBuffer("");
            // Each line read gets the platform separator appended, the last one included, so a
            // body "a\nb" becomes "a\nb\n" where the separator is "\n".
            String NL = System.getProperty("line.separator");
            String temp = null;
            while ((temp = streamReader.readLine()) != null) {
                responseString.append(temp + NL);
            }

            streamReader.close();
            // consumeContent releases the entity's resources once its stream has been read to the
            // end.
            response.getEntity().consumeContent();            
            result = responseString.toString();

        } catch (IOException e) {
            // On a read error the partial text is dropped and the result stays null.
            Log.e("WebResponse:getResponseData", e.getMessage());
        }

        return result;
    }
}
