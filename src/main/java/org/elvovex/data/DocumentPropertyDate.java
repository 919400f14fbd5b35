package org.elvovex.data;

/**
 * A date document property with a minimum, a maximum and a default date. DocumentKindsFactory
 * calls toInnerString on all three when saving, so each must be non-null by then.
 */
public class DocumentPropertyDate extends DocumentPropertyBase {

	public static final int TYPE = 2;
	
	private DocumentDate minValue;
	private DocumentDate maxValue;
	private DocumentDate defaultValue;
	
	public DocumentPropertyDate(String id, String view, DocumentDate min, DocumentDate max, DocumentDate deflt) {
		super(id, view);
		minValue = min;
		maxValue = max;
		defaultValue = deflt;
	}
	
	@Override
	public int getType() {
		return TYPE;
	}
	
	public DocumentDate getMinValue() {
		return minValue;
	}
	
	public DocumentDate getMaxValue() {
		return maxValue;
	}
	
	public DocumentDate getDefaultValue() {
		return defaultValue;
	}
}
