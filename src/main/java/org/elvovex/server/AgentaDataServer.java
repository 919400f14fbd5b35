/*
 * Client for the data server. Each call builds a form POST to the stored uri, sets a method
 * parameter that selects the operation, adds the caller's parameters and then the optional fixed
 * ones, and runs it synchronously. The HTTP response is wrapped in a typed answer. getData and
 * setDocument differ only in the method name and the answer class.
 */
package org.elvovex.server;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;

public class AgentaDataServer extends AgentaServerBase {
    private final String METHOD_GET_DATA = "getdata";
    private final String METHOD_SET_DOCUMENT = "setdocument";

    private ServerParams addParams = null;

    public AgentaDataServer(String uri, ServerParams adp) {
        super(uri);
        addParams = adp;
    }

    public AgentaDataServer(String uri) {
        this(uri, null);
    }

    public ServerAnswerGetData getData(ServerParams sps) throws ClientProtocolException, IOException {

        AgentaHttpPost hp = new AgentaHttpPost(uri);
        hp.addParam("method", METHOD_GET_DATA);
        // The fixed parameters follow the caller's, so a name present in both is sent twice.
        hp.addParams(sps);
        if (addParams != null) {
            hp.addParams(addParams);
        }

        HttpResponse response = hp.execute();

        ServerAnswerGetData result = new ServerAnswerGetData(response);


        return result;
    }

    public ServerAnswerSetDocument setDocument(ServerParams sps) throws ClientProtocolException, IOException {
        AgentaHttpPost hp = new AgentaHttpPost(uri);
        hp.addParam("method", METHOD_SET_DOCUMENT);
        hp.addParams(sps);
        if (addParams != null) {
            hp.addParams(addParams);
        }

        HttpResponse response = hp.execute();

        ServerAnswerSetDocument result = new ServerAnswerSetDocument(response);

        return result;
    }
}
