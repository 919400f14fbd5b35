package org.elvovex.data;

/**
 * A text document property with a maximum length and a required flag; its TYPE code 0 is what
 * DocumentKindsFactory saves and switches on.
 */
public class DocumentPropertyString extends DocumentPropertyBase {

	public static final int TYPE = 0;
	
	private int length;
	private boolean isRequired;
	
	public DocumentPropertyString(String id, String view, int length, boolean isRequired) {
		super(id, view);
		this.length = length;
		this.isRequired = isRequired;
	}
	
	@Override
	public int getType() {
		return TYPE;
	}
	
	public int getLength() {
		return length;
	}
	
	public boolean isRequired() {
		return isRequired;
	}
}
