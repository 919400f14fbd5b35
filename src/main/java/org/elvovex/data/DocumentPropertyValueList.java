package org.elvovex.data;

import java.util.ArrayList;

/**
 * A document property whose value is chosen from a list of id and view pairs, with one of them as
 * the default. The constructor keeps the list it is given rather than copying it. The factory
 * loaders put the shared empty value at index 0 and make it the default when the stored default id
 * matches none of the values.
 */
public class DocumentPropertyValueList extends DocumentPropertyBase {

	public static final int TYPE = 1;
	
	private ArrayList<DocumentPropertyValue> values = new ArrayList<DocumentPropertyValue>();
	private DocumentPropertyValue defaultValue;
	
	public DocumentPropertyValueList(String id, String view, ArrayList<DocumentPropertyValue> values, DocumentPropertyValue defaultValue) {
		super(id, view);
		this.values = values;
		this.defaultValue = defaultValue;
	}
	
	@Override
	public int getType() {
		return TYPE;
	}
	
	public ArrayList<DocumentPropertyValue> getValues() {
		return values;
	}
	
	public DocumentPropertyValue getDefaultValue() {
		return defaultValue;
	}
}
