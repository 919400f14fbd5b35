package org.elvovex.data;

/**
 * A property of a document kind; getType gives the code stored in the "type" column.
 */
public abstract class DocumentPropertyBase {

	private String id;
	private String view;

	public DocumentPropertyBase(String id, String view) {
		this.id = id;
		this.view = view;
	}

	public abstract int getType();

	public String getId() {
		return id;
	}

	public String getView() {
		return view;
	}
}
