package org.elvovex.data;

/**
 * One choice of a value-list property, an id with a display text that toString returns. EmptyValue
 * creates a single shared instance on first use, and DocumentKindsFactory recognises it by
 * identity.
 */
public class DocumentPropertyValue {

	private String id;
	private String view;
	private static DocumentPropertyValue emptyValue;
	
	public DocumentPropertyValue(String id, String view) {
		this.id = id;
		this.view = view;
	}

	public static DocumentPropertyValue EmptyValue() {
		if (emptyValue == null)
			emptyValue = new DocumentPropertyValue("", "<Пусто>");
		return emptyValue;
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
