/*
 * A list of document properties that can also find one by id; getItem returns the first match, or
 * null if none matches.
 */
package org.elvovex.data;

import java.util.ArrayList;

public class DocumentProperties extends ArrayList<DocumentPropertyBase> {
	
	static final long serialVersionUID = 0;

	public DocumentProperties() {
		super();
	}
	
	public DocumentPropertyBase getItem(String id) {
		for (DocumentPropertyBase x : this)
			if (id.equals(x.getId()))
				return x;
		return null;
	}
}
