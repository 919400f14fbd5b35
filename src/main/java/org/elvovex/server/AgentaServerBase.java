/*
 * Base for the server clients: it stores the target uri and provides AgentaHttpPost. That request
 * collects name/value pairs in order and sends them as a UTF-8 url-encoded form body. Call
 * addParam or addParams as often as needed, then execute. execute builds a new HTTP client with
 * 30-second connect and read timeouts and blocks until the response arrives.
 */
package org.elvovex.server;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class AgentaServerBase {
    public String uri;

    public AgentaServerBase(String uri) {
        Log.d("AgentaServerBase", "uri:" + uri);
        this.uri = uri;
    }

    protected class AgentaHttpPost extends HttpPost {
        /**
         * Kept in insertion order with duplicate names allowed; the form body is built from them
         * only inside execute.
         */
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        /**
         * The request that execute actually sends, carrying the uri and the form content-type
         * header.
         */
        private HttpPost httppost;

        public AgentaHttpPost(String uri) {
            httppost = new HttpPost(uri);
            httppost.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        }

        public void addParam(String name, String value) {
            nameValuePairs.add(new BasicNameValuePair(name, value));
        }

        /**
         * Adds every entry; their relative order follows HashMap iteration, not the order they
         * were inserted.
         */
        public void addParams(ServerParams sps) {
            for (Map.Entry<String, String> entry : sps.entrySet()) {
                addParam(entry.getKey(), entry.getValue());
            }
        }

        public HttpResponse execute() throws ClientProtocolException, IOException {
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
// The default value is zero, that means the timeout is not used.
            int timeoutConnection = 30000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
// Set the default socket timeout (SO_TIMEOUT)
// in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 30000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            // A new client for each call, so no connection or cookie state carries over between
            // requests.
            HttpClient httpclient = new DefaultHttpClient(httpParameters);

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            return httpclient.execute(httppost);
        }

    }

}
