/*
 * Typed view of a register reply, reading sid, cid, mid, name and dataserver from the data
 * payload. Unlike the connect answer, these getters skip the isNull check. On any JSONException,
 * from a missing payload or a missing key, they return the empty string instead of null.
 */
package org.elvovex.server;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerAnswerRegister extends ServerAnswer {

    public ServerAnswerRegister(HttpResponse response) {
        super(response);
    }

    public String getSID() {
        String result;

        try {
            JSONObject obj = super.getInnerData();
            // A missing sid throws here and the catch turns it into "", so callers can't tell a
            // missing value from an empty one.
            result = obj.getString("sid");

        } catch (JSONException e) {
            e.printStackTrace();
            result = "";
        }

        return result;
    }

    public String getCID() {
        String result;

        try {
            JSONObject obj = super.getInnerData();
            result = obj.getString("cid");

        } catch (JSONException e) {
            e.printStackTrace();
            result = "";
        }

        return result;
    }

    public String getMID() {
        String result;

        try {
            JSONObject obj = super.getInnerData();
            result = obj.getString("mid");

        } catch (JSONException e) {
            e.printStackTrace();
            result = "";
        }

        return result;
    }

    public String getRegistrationName() {
        String result;

        try {
            JSONObject obj = super.getInnerData();
            result = obj.getString("name");

        } catch (JSONException e) {
            e.printStackTrace();
            result = "";
        }

        return result;
    }

    public String getDataServer() {
        String result;

        try {
            JSONObject obj = super.getInnerData();
            result = obj.getString("dataserver");

        } catch (JSONException e) {
            e.printStackTrace();
            result = "";
        }

        return result;
    }
}
