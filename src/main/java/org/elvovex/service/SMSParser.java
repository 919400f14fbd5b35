/*
 * Scans the device's SMS inbox, newest message first, and returns the first token found in any
 * message body shaped like a UUID (hex groups of 8-4-4-4-12). The Context given at construction
 * supplies the ContentResolver. An empty string comes back when nothing matches or the query
 * throws.
 */
package org.elvovex.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSParser {
	
	private Context context;
	private final static String BODY = "body";

	public SMSParser(Context c) {
		this.context = c;
	}
	
	public String getSID(){
		String res = "";
		Cursor cursor = null;
		try{
			ContentResolver contentResolver = this.context.getContentResolver();
		    Uri smsUri = Uri.parse("content://sms/inbox");
		    // Sorting by date descending means the most recent matching message wins when several
		    // contain such a token.
		    cursor = contentResolver.query(smsUri, null, null, null, "date desc");
		    int bodyIndex = cursor.getColumnIndex(BODY);
		    // A missing body column or an empty inbox skips the scan, leaving the empty result.
		    if(bodyIndex>=0 && cursor.moveToFirst()){
		    	String body = "";
		    	Pattern pattern = Pattern.compile("[0-9A-Fa-f]{8}\\-[0-9A-Fa-f]{4}\\-[0-9A-Fa-f]{4}\\-[0-9A-Fa-f]{4}\\-[0-9A-Fa-f]{12}");
		    	boolean isFind = false;
		    	Matcher m;
		    	do{
		    		body = cursor.getString(bodyIndex);
		    		m = pattern.matcher(body);
		    		isFind = m.find();
		    		if(!isFind) continue;
		    		res = m.group();
		    		break;
		    	}while(cursor.moveToNext());
		    }
			    
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor!=null) cursor.close();
		}
	    
	    return res;
	}
}
