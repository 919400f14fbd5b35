package org.elvovex.server;

import java.util.HashMap;

/**
 * As a HashMap, its iteration order, and so the order of form fields, is unspecified.
 */
public class ServerParams extends HashMap<String, String>{
    /** класс для удобства хранения параметров эквивалент HashMap */
    private static final long serialVersionUID = -4439854878824828261L;

    public ServerParams() {
        super();
    }

}
