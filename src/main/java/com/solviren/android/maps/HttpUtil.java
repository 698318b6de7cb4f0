/*
 * Sends blocking HTTP GET and form-encoded POST requests with Apache HttpClient and hands back the
 * response body as a stream or string, or null on failure. Every request builds a new
 * DefaultHttpClient from createParams, so no connection state is shared between calls. GET
 * requests flow fetchStream to getStream to openStream, with a 10000 ms timeout for both
 * connecting and reading. POST requests flow postForString to postForStream, and readStream then
 * turns the body into text and closes it. Whoever receives a non-null stream from fetchStream,
 * getStream, openStream or postForStream must close it.
 */
package com.solviren.android.maps;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Utility class for making HTTP(S) requests. Intentionally package-private.
 *
 */
final class HttpUtil {

    private static final String LOG_TAG = "com.solviren.android.maps.httputil";

    /**
     * Fetch an input stream from a <code>url</code> using a HTTP/HTTPS GET request.
     *
     * @param url the url to retrieve.
     * @return a InputStream containing the data, null if there is an error
     */
    public static InputStream fetchStream(String url) {
        // Passes no extra headers, so the request carries only what DefaultHttpClient sends on its
        // own.
        return getStream(url, null);
    }

    /**
     * Open an input stream from a <code>url</code> using a HTTP/HTTPS GET request.
     *
     * @param url the url to retrieve.
     * @return a InputStream containing the data, null if there is an error
     */
    public static InputStream openStream(String url, Map<String, String> headers, int timeout) {

        InputStream inputStream = null;
        
        // The single timeout sets both the connect and the read timeout; createParams swaps a
        // non-positive value for 10000 ms connect and 3000 ms read.
        DefaultHttpClient httpClient =
            new DefaultHttpClient(createParams(timeout, timeout));
        
        HttpGet get = new HttpGet(url);
        
        try {
            
            // A null map is allowed; addHeader appends, so each map entry becomes one header on
            // the request.
            if (headers != null) {
                Set<String> keys = headers.keySet();
                for(String key : keys) {
                    get.addHeader(key, headers.get(key));
                }
            }
            
            // The status code is not checked here, so a body returned with any status is handed
            // back as if it succeeded.
            HttpResponse response = httpClient.execute(get);
            HttpEntity he = response.getEntity();

            // The caller owns this stream; the result is null when the response has no entity.
            inputStream = (he != null) ? he.getContent() : null;

        } catch (Exception e) {
            // Aborting stops the request so its connection is not left in use; the method then
            // returns null.
            get.abort();
            Log.w(LOG_TAG, "Error while retrieving response from " + url + ", " + e);
        }

        return inputStream;
    }

    private static String readStream(InputStream in) {
        // InputStreamReader with no charset argument decodes with the platform default charset.
        BufferedReader br = new BufferedReader(new InputStreamReader(in));

        StringBuilder sbOutput = new StringBuilder();

        String line = null;

        try {
            while ((line = br.readLine()) != null) {
                // readLine strips each line terminator and a "\n" is appended, so "a\r\nb" becomes
                // "a\nb\n"; an empty stream yields "".
                sbOutput = sbOutput.append(line + "\n");
            }
        } catch (IOException e) {
            // On a read failure the text read so far is still returned.
            e.printStackTrace();
        } finally { 
            try {
                // The stream is closed here, so callers get a closed stream back once reading is
                // done.
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sbOutput.toString();

    }

    public static String postForString(String url, Map<String, String> nameValuePairs){

        InputStream is = postForStream(url, nameValuePairs);
        String output = null;

        if (is != null ){
            output = readStream(is);
            try {
                is.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "Exception while executing post ", e);
            }
        }

        // Null whenever postForStream returned null: a failure, any status other than 200, a 204,
        // or a response with no entity.
        return output;
    }

    private static HttpParams createParams(int connectTimeout, int readTimeout) {
        HttpParams params = new BasicHttpParams();

        HttpConnectionParams.setSocketBufferSize(params, 8192);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "utf-8");
        // Turning off Expect: 100-continue makes the POST body go out right away, without waiting
        // for an interim reply from the server.
        HttpProtocolParams.setUseExpectContinue(params, false);
        // Example: createParams(0, 5000) gives a 10000 ms connect timeout and a 5000 ms read
        // timeout.
        HttpConnectionParams.setConnectionTimeout(params, (connectTimeout>0) ? connectTimeout : 10000);
        HttpConnectionParams.setSoTimeout(params, (readTimeout>0) ? readTimeout : 3000);

        return params;
    }

    public static InputStream postForStream(String url, Map<String, String> nameValuePairs){
        HttpParams params = createParams(10000, 3000);
        DefaultHttpClient httpclient = new DefaultHttpClient(params);

        HttpPost httppost = new HttpPost(url);

        // Request parameters and other properties.

        try {

            // A null map throws inside the try, so it ends as a logged warning and a null result.
            List<NameValuePair> pairs = new ArrayList<NameValuePair>(nameValuePairs.size()) ;
            Set<String> names = nameValuePairs.keySet();
            for (String name : names) {
                pairs.add(new BasicNameValuePair(name, nameValuePairs.get(name)));
            }

            httppost.setEntity(new UrlEncodedFormEntity(pairs));

            //Execute and get the response.
            HttpResponse response = httpclient.execute(httppost);

            int statusCode = response.getStatusLine().getStatusCode();

            Log.d(LOG_TAG, "StatusCode: " + statusCode);

            // Only 200 and 204 get past this check; a 404, for example, is logged and gives null.
            if( statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_NO_CONTENT) {
                Log.w(LOG_TAG, "Error " + statusCode + " while retrieving response from " + url);
                return null;
            }

            // A 204 has no body, so it also returns null and callers cannot tell it from an error.
            if (statusCode == HttpStatus.SC_NO_CONTENT){
                return null;
            }


            HttpEntity entity = response.getEntity();

            if (entity != null) {
                // The caller must close this stream; postForString does so through readStream.
                return entity.getContent();

            }

        } catch (Exception e) {
            httppost.abort();
            Log.w(LOG_TAG, "Error while retrieving response from " + url + ", "  + e.getMessage());
        }

        return null;
    }
    
    /**
     * 10*1000 is 10000 ms, which openStream uses as both the connect and the read timeout.
     */
    public static InputStream getStream(String url, Map<String, String> headers) {
        return HttpUtil.openStream(url, headers, 10*1000);
    }

}
