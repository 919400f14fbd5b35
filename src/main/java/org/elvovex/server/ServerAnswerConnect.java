/*
 * Typed view of a connect reply that reads name, dataserver, lastupdate and clientversion from the
 * data payload. Each getter parses the payload again. It returns null when the field is missing or
 * JSON null, or when the payload itself is missing or unparsable, after printing that exception.
 */
package org.elvovex.server;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerAnswerConnect extends ServerAnswer {

    public ServerAnswerConnect(HttpResponse response) {
        super(response);
    }

    public String getRegistrationName() {
        String result = null;

        try {
            JSONObject obj = super.getInnerData();

            // isNull is true both for a missing key and for an explicit JSON null, so getString
            // only runs when a value is present.
            if (!obj.isNull("name")) {
                result = obj.getString("name");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public String getDataServer() {
        String result = null;

        try {
            JSONObject obj = super.getInnerData();

            if (!obj.isNull("dataserver")) {
                result = obj.getString("dataserver");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public String getLastUpdate() {
        String result = null;

        try {
            JSONObject obj = super.getInnerData();

            if (!obj.isNull("lastupdate")) {
                result = obj.getString("lastupdate");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public String getClientVersion() {
        String result = null;

        try {
            JSONObject obj = super.getInnerData();

            if (!obj.isNull("clientversion")) {
                result = obj.getString("clientversion");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }


}
