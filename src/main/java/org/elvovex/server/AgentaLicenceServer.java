/*
 * Client for the licence server, issuing register and connect calls. Each builds a form POST whose
 * method parameter names the operation, adds the caller's parameters and any fixed ones, and
 * blocks on execute. The response comes back wrapped in its answer class, and network failures
 * propagate as IOException.
 */
package org.elvovex.server;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;

public class AgentaLicenceServer extends AgentaServerBase {

    private final String METHOD_REGISTER = "register";
    private final String METHOD_CONNECT = "connect";

    /**
     * Parameters added to every request after the caller's; null with the one-argument
     * constructor, in which case none are added.
     */
    private ServerParams addParams = null;

    public AgentaLicenceServer(String uri, ServerParams adp) {
        super(uri);
        addParams = adp;
    }

    public AgentaLicenceServer(String uri) {
        this(uri, null);
    }



    public ServerAnswerRegister register(ServerParams sps) throws ClientProtocolException, IOException {

        AgentaHttpPost hp = new AgentaHttpPost(uri);
        hp.addParam("method", METHOD_REGISTER);
        hp.addParams(sps);
        if (addParams != null) {
            hp.addParams(addParams);
        }
        
        HttpResponse response = hp.execute();

        ServerAnswerRegister result = new ServerAnswerRegister(response);

        return result;
    }

    public ServerAnswerConnect connect(ServerParams sps) throws ClientProtocolException, IOException {
        AgentaHttpPost hp = new AgentaHttpPost(uri);
        hp.addParam("method", METHOD_CONNECT);
        hp.addParams(sps);
        if (addParams != null) {
            hp.addParams(addParams);
        }

        HttpResponse response = hp.execute();

        ServerAnswerConnect result = new ServerAnswerConnect(response);

        return result;
    }

}
