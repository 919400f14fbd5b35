/*
 * Parses a reply body as a JSON object and exposes the shared fields: error code, error message
 * and a data payload that subclasses read through getInnerData. If the response is null, or its
 * body cannot be read, parsed or cast to an object, the constructor builds an object holding error
 * "unknown" and a fixed message. So jsonObj is never null and getError reports ERR_UNKNOWN in that
 * case.
 */
package org.elvovex.server;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class ServerAnswer {
    /**
     * Wire strings that getError maps onto the ERRORS constants of the same name.
     */
    private final String ERR_UNKNOWN = "unknown";
    private final String ERR_LICENCE_NOT_ACTIVE = "licencenotactive";
    private final String ERR_LICENCE_NOT_FOUND = "licencenotfound";
    private final String ERR_LICENCE_BUSY = "licencebusy";
    private final String ERR_UNKNOWN_METHOD = "unknownmethod";
    private final String ERR_INVALID = "invalid";

    protected JSONObject jsonObj;

    /**
     * ERR_NO_ERROR has no wire string; it stands for a missing or empty error field.
     */
    public enum ERRORS {
        ERR_NO_ERROR,
        ERR_UNKNOWN,
        ERR_LICENCE_NOT_ACTIVE,
        ERR_LICENCE_NOT_FOUND,
        ERR_LICENCE_BUSY,
        ERR_UNKNOWN_METHOD,
        ERR_INVALID,
    }

    public ServerAnswer(HttpResponse response) {
        if (response != null) {
            try {
                // A failure to read, parse or cast the body lands in the catch below.
                JSONTokener tokener = new JSONTokener(EntityUtils.toString(response.getEntity()));
                jsonObj = (JSONObject) tokener.nextValue();

            } catch (Exception e) {
                e.printStackTrace();

                jsonObj = new JSONObject();
                try {
                    jsonObj.put("error", ERR_UNKNOWN);
                    jsonObj.put("errormsg", "Неверный формат ответа сервера");
                } catch (JSONException jsonEx) {
                    jsonEx.printStackTrace();
                }
            }
        } else {
            jsonObj = new JSONObject();
            try {
                jsonObj.put("error", ERR_UNKNOWN);
                jsonObj.put("errormsg", "Пустой ответ сервера");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    public ERRORS getError() {
        ERRORS result;

        if (!jsonObj.has("error")) {
            result = ERRORS.ERR_NO_ERROR;
        } else {
            try {
                String err = jsonObj.getString("error");
                if (err.length() == 0) {
                    result = ERRORS.ERR_NO_ERROR;
                } else if (err.equals(ERR_UNKNOWN)) {
                    result = ERRORS.ERR_UNKNOWN;
                } else if (err.equals(ERR_LICENCE_NOT_ACTIVE)) {
                    result = ERRORS.ERR_LICENCE_NOT_ACTIVE;
                } else if (err.equals(ERR_LICENCE_NOT_FOUND)) {
                    result = ERRORS.ERR_LICENCE_NOT_FOUND;
                } else if (err.equals(ERR_LICENCE_BUSY)) {
                    result = ERRORS.ERR_LICENCE_BUSY;
                } else if (err.equals(ERR_UNKNOWN_METHOD)) {
                    result = ERRORS.ERR_UNKNOWN_METHOD;
                } else if (err.equals(ERR_INVALID)) {
                    result = ERRORS.ERR_INVALID;
                } else {
                    // An unrecognized non-empty error string escapes as an unchecked exception
                    // instead of mapping to ERR_UNKNOWN, so isError throws too.
                    throw new RuntimeException("unknown type error: " + err);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                result = ERRORS.ERR_UNKNOWN;
            }
        }

        return result;
    }

    /**
     * Reads data as a string and parses it into a new object on every call; a missing or
     * unparsable field throws JSONException to the subclass getter.
     */
    protected JSONObject getInnerData() throws JSONException {
        return new JSONObject(jsonObj.getString("data"));
    }

    /**
     * Gives the empty string when the message is absent or can't be read as a string.
     */
    public String getErrorDescription() {
        String result;

        if (!jsonObj.has("errormsg")) {
            result = "";
        } else {
            try {
                result = jsonObj.getString("errormsg");

            } catch (JSONException e) {
                e.printStackTrace();
                result = "";
            }
        }

        return result;
    }

    /**
     * True for every recognized error code, including ERR_UNKNOWN from a null or malformed reply.
     */
    public boolean isError() {
        return getError() != ERRORS.ERR_NO_ERROR;
    }
}
