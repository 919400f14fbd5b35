/*
 * Answer to setdocument; only the base error fields are read.
 */
package org.elvovex.server;

import org.apache.http.HttpResponse;

public class ServerAnswerSetDocument extends ServerAnswer {
    public ServerAnswerSetDocument(HttpResponse response) {
        super(response);
    }


}
