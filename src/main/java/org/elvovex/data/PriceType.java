/*
 * Holds an id, a display label and a database column name; toString returns the label, so anything
 * that renders the object as text shows that label.
 */
package org.elvovex.data;

public class PriceType {
    private String id;
    private String view;
    private String dbfield;

    public PriceType(String id, String view, String dbfield) {
        this.id = id;
        this.view = view;
        this.dbfield = dbfield;
    }

    public String getDBField() {
        return dbfield;
    }

    public String getId() {
        return id;
    }

    public String getView() {
        return view;
    }

    @Override
    public String toString() {
        return getView();
    }
}
