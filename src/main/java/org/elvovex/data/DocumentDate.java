/*
 * Holds a document date in one of three forms: a fixed day, a day relative to today ("current"
 * with an optional signed day offset), or empty. Inner strings (yyyy-MM-dd, "current+N" or "")
 * round-trip through fromInnerString and toInnerString, while fromString and toString use the
 * device's short date format for user input and display. getValueActually resolves any non-empty
 * form to midnight of a concrete day, and the comparisons and display build on it.
 */
package org.elvovex.data;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DocumentDate {
	
	private Date value;
	private int offset;
	private boolean isRelatively = false;
	private boolean isEmpty = false;
	
	/**
	 * Shared instance that fromString returns on unparsable input.
	 */
	public static final DocumentDate EMPTY_DATE = new DocumentDate("");
	private static final String CURRENT_STRING = "current";
	private static final String EMPTY_DATE_PRESENTATION = "<Пусто>";
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");	
	private static final DateFormat DATE_FORMAT_PRESENTATION = DateFormat.getDateInstance(DateFormat.SHORT);
	
	public DocumentDate(Date value){
		this.value = value;
	}
	
	private DocumentDate(String value){
		if ((value != null) && (value.startsWith(CURRENT_STRING))){
			isRelatively = true;
			offset = 0;
			isEmpty = false;
			// The offset is parsed only when at least two characters follow "current", e.g.
			// "current+3" or "current-1"; the "+" is stripped before parseInt, the minus is kept.
			if (value.length() > CURRENT_STRING.length()+1){
				try{
					String sdOffset = value.substring(CURRENT_STRING.length(), value.length()).replace("+", "");					
					offset = Integer.parseInt(sdOffset);
				}catch (NumberFormatException nfe){
					// A bad offset such as "currentx1" throws instead of becoming empty.
					throw new RuntimeException("Неверный формат даты \"" + value + "\"" + nfe.getMessage());
				}
			}
		}else{
			isRelatively = false;
			if ((value == null) || (value.length() == 0)){
				isEmpty = true;
			}else{
				try {
					isEmpty = false;
					this.value = DATE_FORMAT.parse(value);
				} catch (ParseException e) {
					// An unparsable fixed date becomes empty without an error.
					this.isEmpty = true;
				}				
			}			
		}
	}
	
	//этим методом формируем объект для использования внутри приложения
	public static DocumentDate fromInnerString(String value){
		return new DocumentDate(value); 					
	}
	
	//этим методом преобразуем объект в строку пригодную для использования во внутренних целях
	public String toInnerString(){
		if (isRelatively()){
			// Offset 0 gives "current", 3 gives "current+3", -2 gives "current-2".
			return (CURRENT_STRING + (offset == 0 ? "" : ((offset<0 ? "" : "+") + offset) ));
		}else{
			if (isEmpty()){
				return "";
			}else{
				return (DATE_FORMAT.format(value));
			}
		}
	}
	
	public boolean isEmpty(){
		return isEmpty;
	}
	
	public boolean isRelatively(){
		return isRelatively;
	}
	
	public boolean before(DocumentDate d){
		boolean result = false;
		// An empty date counts as earlier than any non-empty one, and nothing is before an empty
		// date.
		if ((isEmpty()) && (!d.isEmpty())){
			result = true;
		}else{
			if (!d.isEmpty()){
				try {
					result = getValueActually().before(d.getValueActually());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}			
		}		
		return result;
	}
	
	public boolean after(DocumentDate d){
		boolean result = false;
		// False whenever either side is empty.
		if ((!isEmpty()) && (!d.isEmpty())){
			try {
				result = getValueActually().after(d.getValueActually());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public Date getValueActually() throws Exception{
		if (isEmpty()){
			throw new Exception("value is empty");			
		}
		// Relative dates are resolved against the clock at each call, so the same object can give
		// different days.
		Calendar cal = Calendar.getInstance();
		if (isRelatively()){
			cal.add(Calendar.DAY_OF_MONTH, offset);
		}else{
			cal.setTime(value);
		}
		// Truncating to midnight makes before and after compare whole days.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
	
	//этим методом инициализируем объект значением, которое ввел пользователь
	public static DocumentDate fromString(String value){		
		DocumentDate result = EMPTY_DATE;
		try{
			// Input is parsed with the device's short date format; failure leaves the shared
			// EMPTY_DATE.
			Date d = DATE_FORMAT_PRESENTATION.parse(value);
			result = new DocumentDate(d);
		}catch(ParseException ex){
		}
		return result;		
	}
	
	//преобразуем объект к строке для отображения пользователю
	@Override
	public String toString(){
		String defValue = EMPTY_DATE_PRESENTATION;
		if (isEmpty()){
			return defValue;
		}else{
			try {
				// Relative dates are shown as the resolved day, not as "current".
				return DATE_FORMAT_PRESENTATION.format(getValueActually());
			} catch (Exception e) {	
			}
			return defValue;
		}
	}
}
