package org.elvovex.data;

/**
 * A yes/no document property that holds only its default value; DocumentKindsFactory saves and
 * switches on its TYPE code 3.
 */
public class DocumentPropertyBoolean extends DocumentPropertyBase {

	public static final int TYPE = 3;
	
	private boolean defaultValue;
	
	public DocumentPropertyBoolean(String id, String view, boolean defaultValue) {
		super(id, view);
		this.defaultValue = defaultValue;
	}
	
	@Override
	public int getType() {
		return TYPE;
	}
	
	public boolean getDefaultValue() {
		return defaultValue;
	}
}
