/*
 * Exposes the app's settings screen and static read/write helpers for values kept in the default
 * SharedPreferences. onCreate loads the preference layout from XML and wires three click handlers:
 * one removes the registration, one gates a nested settings screen behind an optional admin
 * password, and one deletes the database. The static getters and setters look up each key through
 * a string resource, so the XML layout and the code share the same keys. Getters fall back to a
 * default when a key is missing, and most string getters return an empty string. The remaining
 * helpers build number and date formats, server URLs and version text from those stored values.
 */
package org.elvovex.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.ViewConfiguration;
import android.widget.EditText;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elvovex.R;
import org.elvovex.db.DBAgenta;
import org.elvovex.utils.Utils;

public class SetupActivity extends PreferenceActivity {
	/**
	 * The placeholder title is used both when the screen opens unregistered and right after
	 * deletion, so both states look the same.
	 */
	private final String NO_REGISTRATION_VIEW = "<Нет регистрации>"; 
	@Override
	public void onCreate(Bundle savedInstanceState)   
	{   
		super.onCreate(savedInstanceState);   
		addPreferencesFromResource(R.xml.setup);
		// Удаление регистрации
		final Preference registrationPreference = findPreference(getString(R.string.REGISTRATION_NAME));
		String registrationName;
		// Registration is judged only by a non-empty CID (see isRegistered). When it is absent,
		// the preference is disabled, so its click listener can never open the delete dialog.
		if(isRegistered(this)){
			registrationName = getRegistrationName(this);
		} else {
			registrationName = NO_REGISTRATION_VIEW;         
			registrationPreference.setEnabled(false);
		}
		registrationPreference.setTitle(registrationName);
		// A final copy is needed for the anonymous listener. The dialog title is therefore fixed
		// to whatever name was read when the screen was created.
		final String registrationTitle = registrationName; 
		registrationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				new AlertDialog.Builder(SetupActivity.this)
				.setTitle(registrationTitle)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.msg_QyeryDeleteRegistration)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The settings are cleared first, and then the title and enabled state are
						// updated in place. This makes the open screen match the stored state
						// without recreating the activity.
						registrationClear(SetupActivity.this);
						registrationPreference.setTitle(NO_REGISTRATION_VIEW);         
						registrationPreference.setEnabled(false);
						Utils.ToastMsg(SetupActivity.this, "Регистрация удалена.");
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
				return true;
			}
		});

		// Пароль на секретные закоролки
		final PreferenceScreen rootSetupScreen = (PreferenceScreen)findPreference(getString(R.string.SETUP_ROOT));
		rootSetupScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@SuppressWarnings("deprecation")
			@Override
			public boolean onPreferenceClick (Preference preference) {
				// The password is read on every click, not once in onCreate, so a change made
				// inside the nested screen applies the next time it is opened.
				final String passwd = getAdminPasswd(SetupActivity.this);
				// An unset password comes back as the default empty string, and in that case the
				// nested screen is shown directly with no prompt.
				if(passwd.length() <= 0){
					// Пароль не задан
					setPreferenceScreen(rootSetupScreen);
				} else {
					// Запрос пароль
					Dialog dlg = rootSetupScreen.getDialog();
					// Dismisses the dialog the nested screen opened for itself, so its contents
					// stay hidden until the password check passes. A null dialog here would throw.
					dlg.dismiss();
					final EditText input = new EditText(SetupActivity.this);
					input.setSingleLine();
					new AlertDialog.Builder(SetupActivity.this)
					.setTitle("Пароль администратора")
					.setView(input)
					.setCancelable(true)   
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The comparison ignores case, so "Secret" matches "secret". A wrong
							// entry or Cancel just closes the prompt with no message, leaving the
							// user on the outer screen.
							if(input.getEditableText().toString().equalsIgnoreCase(passwd))
								setPreferenceScreen(rootSetupScreen);
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.show();
				}  
				// Returning true marks the click as handled by this listener.
				return true;
			}
		});
		// Удаление базы данных
		Preference databaseDeletePreference = findPreference(getString(R.string.DATABASE_DELETE));
		databaseDeletePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {            
				new AlertDialog.Builder(SetupActivity.this)
				.setTitle(R.string.msg_QyeryYesNoTitle)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.msg_QyeryDeleteDatabase)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// DBAgenta.delete reports success as a boolean, and the toast text is
						// picked from it. Nothing else on this screen changes either way.
						if(DBAgenta.delete()){
							// deleted successful 
							Utils.ToastMsg(getBaseContext(), "База данных удалена." );
						} else {
							// deleted failed
							Utils.ToastMsg(getBaseContext(), "Ошибка при удалении базы данных." );
						}
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
				return true;
			}
		});   
   } 
   /**
    * Each call opens its own editor and commits synchronously. A caller that writes several keys,
    * such as registrationClear, therefore does one disk write per key.
    */
   private static void setSetting(Context context, String key, String val) {
	   SharedPreferences settings; 
	   SharedPreferences.Editor settings_editor;                
	   settings = PreferenceManager.getDefaultSharedPreferences(context);
	   settings_editor = settings.edit();
	   settings_editor.putString(key, val);
	   settings_editor.commit();
   } 
   private static void setSetting(Context context, String key, boolean val) {
	   SharedPreferences settings; 
	   SharedPreferences.Editor settings_editor;                
	   settings = PreferenceManager.getDefaultSharedPreferences(context);
	   settings_editor = settings.edit();
	   settings_editor.putBoolean(key, val);
	   settings_editor.commit();
   } 
   /**
    * Only CID is checked, so a stored MID, SID or server without a CID still counts as
    * unregistered.
    */
   static public boolean isRegistered(Context context){
	   return getCID(context).length() != 0;
   }
   /**
    * Blanks eight keys one by one. The external updated/getted IDs, client version, HTML flags and
    * admin password are not touched by this reset.
    */
   static public void registrationClear(Context context){  
		setMID(context, "");
		setSID(context, "");
		setCID(context, "");
		setDataServer(context, "");
		setRegistrationName(context, "");
		setConnectLastUpdate(context, "");
		setDataGettedID(context, "");
		setDataUpdatedID(context, "");
   }
   static public String getMID(Context context){
	   SharedPreferences settings;
	   settings = PreferenceManager.getDefaultSharedPreferences(context);
	   return settings.getString(context.getString(R.string.MID), "");
   } 
   static public void setMID(Context context, String mid){
	   setSetting(context, context.getString(R.string.MID), mid);
   }
   static public String getSID(Context context){
	   SharedPreferences settings;
	   settings = PreferenceManager.getDefaultSharedPreferences(context);
	   return settings.getString(context.getString(R.string.SID), "");
   }
   static public void setSID(Context context, String sid){
	   setSetting(context, context.getString(R.string.SID), sid);
   }  
   static public String getCID(Context context){
	   SharedPreferences settings;
	   settings = PreferenceManager.getDefaultSharedPreferences(context);
	   return settings.getString(context.getString(R.string.CID), "");
   }
   static public void setCID(Context context, String cid){
	   setSetting(context, context.getString(R.string.CID), cid);
   }  
   static public String getDataUpdatedID(Context context)
   {
	   SharedPreferences settings;
	   settings = PreferenceManager.getDefaultSharedPreferences(context);
	   return settings.getString(context.getString(R.string.DATA_UPDATED_ID), "");
   }
   static public void setDataUpdatedID(Context context, String dataUpdatedID)
   {
	   setSetting(context, context.getString(R.string.DATA_UPDATED_ID), dataUpdatedID);
   }
   static public String getDataExternalUpdatedID(Context context)
   {
	   SharedPreferences settings;
	   settings = PreferenceManager.getDefaultSharedPreferences(context);
	   return settings.getString(context.getString(R.string.DATA_EXTERNAL_UPDATED_ID), "");
   }
   static public void setDataExternalUpdatedID(Context context, String dataExternalUpdatedID)
   {
	   setSetting(context, context.getString(R.string.DATA_EXTERNAL_UPDATED_ID), dataExternalUpdatedID);
   }
   
   static public String getDataGettedID(Context context)
   {
	   SharedPreferences settings;
	   settings = PreferenceManager.getDefaultSharedPreferences(context);
	   return settings.getString(context.getString(R.string.DATA_GETTED_ID), "");
   }
   static public void setDataGettedID(Context context, String dataGettedID)
   {
	   setSetting(context, context.getString(R.string.DATA_GETTED_ID), dataGettedID);
   }
   /**
    * Unlike the other ID getters, this one defaults to "0" rather than an empty string when the
    * key was never written.
    */
   static public String getDataExternalGettedID(Context context)
   {
	   SharedPreferences settings;
	   settings = PreferenceManager.getDefaultSharedPreferences(context);
	   return settings.getString(context.getString(R.string.DATA_EXTERNAL_GETTED_ID), "0");
   }
   static public void setDataExternalGettedID(Context context, String dataExternalGettedID)
   {
	   setSetting(context, context.getString(R.string.DATA_EXTERNAL_GETTED_ID), dataExternalGettedID);
   }
   
   static public String getConnectLastUpdate(Context context)
   {
	   SharedPreferences settings;
	   settings = PreferenceManager.getDefaultSharedPreferences(context);
	   return settings.getString(context.getString(R.string.CONNECT_LAST_UPDATE), "");
   }
   static public void setConnectLastUpdate(Context context, String lastUpdate)
   {
	   setSetting(context, context.getString(R.string.CONNECT_LAST_UPDATE), lastUpdate);
   }
   static public String getRegistrationName(Context context)
   {
	   SharedPreferences settings;
	   settings = PreferenceManager.getDefaultSharedPreferences(context);
	   return settings.getString(context.getString(R.string.REGISTRATION_NAME), "");
   }
   static public void setRegistrationName(Context context, String registrationName)
   {
	   setSetting(context, context.getString(R.string.REGISTRATION_NAME), registrationName);
   }
   
   static public String getDataServer(Context context){
	   SharedPreferences settings;					
	   settings = PreferenceManager.getDefaultSharedPreferences(context);
	   String url = settings.getString(context.getString(R.string.DATA_SERVER), "");
	   if(getSSLON(context)){
		   url = url.replaceFirst("(?i)^http:", "https:");	   
	   } else {
		   url = url.replaceFirst("(?i)^https:", "http:");
	   }
	   return url;
   }
   static public void setDataServer(Context context, String dataServer){
	   setSetting(context, context.getString(R.string.DATA_SERVER), dataServer);
   }
   
   /**
    * The URL comes from a string resource, not from preferences. The whole URL is lower-cased
    * before the scheme is swapped, and the swap replaces every occurrence, not just the leading
    * one.
    */
   static public String getLicenceServer(Context context){
	   String url = context.getString(R.string.HTTP_LICENCE_SERVER);
	   if(getSSLON(context)){
		   url = url.toLowerCase(Locale.getDefault()).replace("http:", "https:");	   
	   } else {
		   url = url.toLowerCase(Locale.getDefault()).replace("https:", "http:");
	   }
	   return url;
   }
   
   /**
    * Any parse failure, including the empty default when the key is missing, yields 0.
    */
   static public int getHistoryDays(Context context){
	   SharedPreferences settings;
	   settings = PreferenceManager.getDefaultSharedPreferences(context);		   
	   int hd = 0;
	   try {
		   hd = Integer.parseInt( settings.getString(context.getString(R.string.HISTORY_DAYS), ""));
	   } catch(Exception e){}  
	   return hd;
   }  
   
   /**
    * SSL is on by default when the key has never been written. This default drives both server URL
    * getters.
    */
   static public boolean getSSLON(Context context){
	   SharedPreferences settings;
	   settings = PreferenceManager.getDefaultSharedPreferences(context);
	   return settings.getBoolean(context.getString(R.string.SSL_ON), true);
   }
   
   static public boolean getScreenPortrait(Context context){
	   SharedPreferences settings;
	   settings = PreferenceManager.getDefaultSharedPreferences(context);
	   return settings.getBoolean(context.getString(R.string.SCREEN_PORTRAIT), true);
   }
   static public boolean getScreenMenu(Context context){
	   SharedPreferences settings;
	   settings = PreferenceManager.getDefaultSharedPreferences(context);
	   return settings.getBoolean(context.getString(R.string.SCREEN_MENU), false);
   }
   /**
    * The DB formats force '.' as the decimal separator whatever the locale, and they use no
    * grouping. Example: 1234.5 gives "1234.500" here, "1234.50" for sums and "1234.5" for
    * discounts.
    */
   static public DecimalFormat getQuantityDBFormat(Context context)
   {
	   DecimalFormatSymbols dfs = new DecimalFormatSymbols();
	   dfs.setDecimalSeparator('.');
	   return new DecimalFormat("0.000", dfs);
   } 
   static public DecimalFormat getSumDBFormat(Context context)
   {
	   DecimalFormatSymbols dfs = new DecimalFormatSymbols();
	   dfs.setDecimalSeparator('.');
	   return new DecimalFormat("0.00", dfs);
   }
   static public DecimalFormat getDiscountPercentDBFormat(Context context)
   {
	   DecimalFormatSymbols dfs = new DecimalFormatSymbols();
	   dfs.setDecimalSeparator('.');
	   return new DecimalFormat("0.0", dfs);
   }
   /**
    * The display formats use the default locale's symbols, drop trailing zeros after at most two
    * decimals and group thousands. The suffix is single-quoted so pattern characters in it print
    * literally. Example: 1234.5 with suffix "kg" gives "1,234.5 kg" where ',' is the grouping
    * sign.
    */
   static public DecimalFormat getQuantityFormat(Context context, String suffix)
   {
	   return new DecimalFormat("#,##0.## '" + suffix + "'");
   } 
   static public DecimalFormat getCasesizeFormat(Context context) {
	   return new DecimalFormat("#,##0.##");
   }
   static public DecimalFormat getNumericFormat(Context context)
   {
	   return new DecimalFormat("#,##0.##");
   }
  
   /**
    * Always two decimals. With the flag set, a fixed quoted currency sign is appended after a
    * space.
    */
   static public DecimalFormat getCurrencyFormat(Context context, boolean withCurrency)
   {
	   return withCurrency ? new DecimalFormat("#,##0.00 '\u0440'") : new DecimalFormat("#,##0.00");
   } 
   
   /**
    * Date and time formats follow the device's locale and system settings through Android's
    * helper, not a fixed pattern.
    */
   static public DateFormat getDateFormat(Context context) {
	   return android.text.format.DateFormat.getDateFormat(context);
   } 
   static public DateFormat getTimeFormat(Context context) {
	   return android.text.format.DateFormat.getTimeFormat(context);
   } 
   
   static public String getAdminPasswd(Context context){
	   SharedPreferences settings;
	   settings = PreferenceManager.getDefaultSharedPreferences(context);
	   return settings.getString(context.getString(R.string.ADMIN_PASSWORD), "");
   }
   /**
    * A fixed file name in the root of external storage. It does not depend on the context or on
    * any preference.
    */
   static public String getApkFileName()
   {
	   return Environment.getExternalStorageDirectory().getAbsolutePath()+"/agenta.apk";
   }
   static public boolean getIsGPSLocation(Context context){
	   SharedPreferences settings;
	   settings = PreferenceManager.getDefaultSharedPreferences(context);
	   return settings.getBoolean(context.getString(R.string.GPSLOCATION), false);
   }
   /**
    * The stored string is parsed without a guard. A missing key gives "0" and so 0, but a
    * non-numeric value throws NumberFormatException to the caller.
    */
   static public int getGPSAccuracy(Context context){
	   SharedPreferences settings;
	   settings = PreferenceManager.getDefaultSharedPreferences(context);
	   return Integer.parseInt(settings.getString(context.getString(R.string.GPSACCURACY), "0"));	   	   
   }  
   static public boolean isTradepointHTML(Context context){
	   SharedPreferences settings;
	   settings = PreferenceManager.getDefaultSharedPreferences(context);
	   return settings.getBoolean(context.getString(R.string.TRADEPOINT_HTML), false);
   }  
   static public void setTradepointHTML(Context context, boolean isHTML){
	   setSetting(context, context.getString(R.string.TRADEPOINT_HTML), isHTML);
   }
   
   static public boolean isProductHTML(Context context){
	   SharedPreferences settings;
	   settings = PreferenceManager.getDefaultSharedPreferences(context);
	   return settings.getBoolean(context.getString(R.string.PRODUCT_HTML), false);
   }  
   static public void setProductHTML(Context context, boolean isHTML){
	   setSetting(context, context.getString(R.string.PRODUCT_HTML), isHTML);
   }   
   
   static public String getClientVersion(Context context){
	   SharedPreferences settings;
	   settings = PreferenceManager.getDefaultSharedPreferences(context);
	   return settings.getString(context.getString(R.string.CLIENT_VERSION), "");	   
   }
   static public String getClientVersionView(Context context){
	   String v = SetupActivity.getClientVersion(context);
	   Pattern pattern = Pattern.compile("([0-9]+\\.[0-9]+)(\\.[0-9]+)");
	   Matcher matcher = pattern.matcher(v);
	   boolean result = matcher.find();
	   if(result)
		{
		    v=matcher.group(1);
		    String b=matcher.group(2);
		    // the build part is shown only when it is not ".00"
		    if(!b.equals(".00"))
		    {
		    	v=v+b;
		    }
		}
		else v="";
		return v;
   }
   static public void setClientVersion(Context context, String clientVersion){
	   setSetting(context, context.getString(R.string.CLIENT_VERSION), clientVersion);
   }  
   
   /**
    * API levels up to 10 report a menu key and levels 11–13 report none, without asking the
    * device. From 14 on, the answer comes from ViewConfiguration.
    */
   static public boolean hasPermanentMenuKey(Context context)
   {
	   if (Build.VERSION.SDK_INT <= 10)
		   return true;
		else if (Build.VERSION.SDK_INT <= 13)
			return false;
		else
	   {
			// The method is looked up by name at runtime, and any lookup or invocation exception
			// is logged and treated as "no permanent menu key".
			try {
				// ViewConfiguration.hasPermanentMenuKey() is called through reflection
	            Method m = ViewConfiguration.class.getMethod("hasPermanentMenuKey");   
	            try {
		   			ViewConfiguration vc = ViewConfiguration.get(context);
		   			boolean permanentMenu = (Boolean)m.invoke(vc);
		   			Log.d("permanentMenu",""+permanentMenu);
					return permanentMenu;
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					return false;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					return false;
				} catch (InvocationTargetException e ) {
					e.printStackTrace();
					return false;
				}
	        } catch (SecurityException e) {
	            e.printStackTrace();
	            return false;
	        } catch (NoSuchMethodException e) {
	            e.printStackTrace();
	            return false;
	        }
	   }	   	   
   }
}
