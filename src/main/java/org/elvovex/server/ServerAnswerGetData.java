/*
 * Typed view of a getdata reply: getData returns the nested data string and getLastUpdate the
 * lastupdate field. Each is null if the field is absent or JSON null, or if the outer payload
 * can't be parsed.
 */
package org.elvovex.server;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerAnswerGetData extends ServerAnswer {
    public ServerAnswerGetData(HttpResponse response) {
        super(response);
    }


    public String getData() {
        String result = null;

        try {
            JSONObject obj = super.getInnerData();

            // This data key lies inside the payload that was already unwrapped, so the reply nests
            // data twice.
            if (!obj.isNull("data")) {
                result = obj.getString("data");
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
}
