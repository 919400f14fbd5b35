/*
 * Static helpers that show short toast messages from text or a string resource id, and build a
 * qualified constant name.
 */
package org.elvovex.utils;

import android.content.Context;
import android.widget.Toast;

public class Utils {
	public static void ToastMsg(Context context, CharSequence msg){
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
	
	public static void ToastMsg(Context context, int res_id){
		Toast.makeText(context, res_id, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * getConstName(Const.class, "X") returns "org.elvovex.utils.Const.X".
	 */
	public static String getConstName(Class<?> cls, String cons){
		// Uses the binary class name, so a nested class contributes a dollar sign.
		return cls.getName()+"."+cons;
	}
}
