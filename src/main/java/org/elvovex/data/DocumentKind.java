/*
 * Describes a document kind: an id for lookups, display text (also returned by toString), whether
 * its documents carry a table, and its own DocumentProperties object.
 */
package org.elvovex.data;

public class DocumentKind{
	
	private String id;
	private String view;
	private boolean hasTable;
	private DocumentProperties properties = new DocumentProperties();
	
	public DocumentKind(String id, String view, boolean hasTable){
		this.id = id;
		this.view = view;
		this.hasTable = hasTable;
	}
	
	public String getId() {
		return id;
	}
	
	public String getView() {
		return view;
	}
	
	public boolean hasTable(){
		return hasTable;
	}
	
	public DocumentProperties getProperties(){
		return properties;
	}
	
	@Override
	public String toString(){
		return view;
	}
}
