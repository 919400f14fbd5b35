/*
 * Process-wide registry of document kinds: getInstance creates one shared instance on first use,
 * Clear drops it so the next call starts empty, and callers fill it through getItems. getItem
 * searches linearly by id and returns null when nothing matches.
 */
package org.elvovex.data;

import java.util.ArrayList;

public class DocumentKinds {
	
	private static DocumentKinds documentKinds = null;
	
	public static DocumentKinds getInstance(){
		if (documentKinds == null){
			documentKinds = new DocumentKinds();
		}
		return documentKinds;
	}
	
	public static void Clear(){
		documentKinds = null;
	}
	
	public DocumentKinds(){
		items = new ArrayList<DocumentKind>();
	}
	
	private ArrayList<DocumentKind> items;
	
	public ArrayList<DocumentKind> getItems(){
		return items;
	}
	
	public DocumentKind getItem(String id){
		DocumentKind result = null;
		for(DocumentKind dk: getItems()){
			if (id.equals(dk.getId())){
				result = dk;
				break;
			}
		}
		return result;
	}
}
