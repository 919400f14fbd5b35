package org.elvovex.data;

/**
 * A numeric document property with a total length, a precision, lower and upper bounds and a
 * required flag. DocumentKindsFactory sets a bound to NaN when its source gives no parsable
 * number, and saves NaN as the text "NaN".
 */
public class DocumentPropertyNumeric extends DocumentPropertyBase {

	public static final int TYPE = 4;
	
	private int length;
	private int precision;
	private float min;
	private float max;
	private boolean isRequired;

	public DocumentPropertyNumeric(String id, String view, int length, int precision, float min, float max, boolean isRequired) {
		super(id, view);
		this.length = length;
		this.precision = precision;
		this.min = min;
		this.max = max;
		this.isRequired = isRequired;
	}
	
	@Override
	public int getType() {
		return TYPE;
	}
	
	public int getLength() {
		return length;
	}
	
	public int getPrecision() {
		return precision;
	}
	
	public float getMinValue() {
		return min;
	}
	
	public float getMaxValue() {
		return max;
	}
	
	public boolean isRequired() {
		return isRequired;
	}
}
