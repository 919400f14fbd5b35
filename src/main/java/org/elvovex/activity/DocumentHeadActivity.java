/*
 * Builds and edits the header of one document for a trade point, and hands its rows to a separate
 * product list screen. onCreate reads ids from the intent and builds one input view per property
 * of the document kind, plus a price-type spinner when the kind has a table. It then fills those
 * views from the database, using either the document itself or a base document. Rows live in
 * documentTable, which is passed to ProductListActivity and replaced by what it returns; changing
 * the trade point reloads price types and reprices the rows. OK runs valid() and then a state
 * dialog whose choice reaches saveDocument, which writes the documents row before properties and
 * rows so that a new document has its id first.
 */
package org.elvovex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.elvovex.R;
import org.elvovex.data.DataFactory;
import org.elvovex.data.DocumentDate;
import org.elvovex.data.DocumentKind;
import org.elvovex.data.DocumentKinds;
import org.elvovex.data.DocumentPropertyBase;
import org.elvovex.data.DocumentPropertyBoolean;
import org.elvovex.data.DocumentPropertyDate;
import org.elvovex.data.DocumentPropertyNumeric;
import org.elvovex.data.DocumentPropertyString;
import org.elvovex.data.DocumentPropertyValue;
import org.elvovex.data.DocumentPropertyValueList;
import org.elvovex.data.DocumentTable;
import org.elvovex.data.PriceType;
import org.elvovex.data.ProductItem;
import org.elvovex.db.DBAgenta;
import org.elvovex.db.QueryHelper;
import org.elvovex.utils.Const;
import org.elvovex.utils.InputFilterNumeric;
import org.elvovex.utils.Utils;

/**
 * Listens to clicks on the buttons and date fields, and to keys on every property view, which is
 * how Back is caught while a field has focus.
 */
public class DocumentHeadActivity extends Activity 
				implements View.OnClickListener, View.OnKeyListener {
	
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	private static final int DLG_QUERY_SAVE_DOCUMENT = 0;
	private static final int DLG_QUERY_STATE_DOCUMENT = 1;
	private static final int DLG_DATE_PICKER = 2;
	
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult.
	 */
	private static final int MSG_PRODUCTS = 1;
	private static final int MSG_CLIENTS = 2;
	
	private static final int MENU_CHANGE_TRADEPOINT = 2;
	
	/**
	 * Date field that opened the picker; set in onClick before showDialog, then read by
	 * onPrepareDialog and the date-set listener so the picked date goes back into the tapped
	 * field.
	 */
	private EditText currentEditTextForDatePicker;
	
	private DocumentKind documentKind;
	
	/**
	 * Property id to the input view created for it in createLayout; loadHead, valid and
	 * saveProperties look views up by the same id.
	 */
	private HashMap<String, View> views;
	
	private Bundle activityExtras;
	
	private ArrayList<PriceType> priceTypes;
	private Spinner priceTypesSpinner;
	
	/**
	 * When positive for a new document, the form is prefilled from this document.
	 */
	long baseDocumentID;
	/**
	 * Zero means a new document; saveHead replaces it with the id of the inserted row.
	 */
	long documentID;
	String tradepointID;
	String tradepointView;
	/**
	 * Product code to ProductItem; travels through intents as a parcelable extra.
	 */
	private DocumentTable documentTable;
	
	private SQLiteDatabase dataBase;
	
	/**
	 * Decides in onKey whether Back asks to save; set when another screen returns RESULT_OK.
	 */
	private boolean modified;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activityExtras = getIntent().getExtras();
		
		// One writable connection for the life of the activity, closed in onDestroy.
		dataBase = new DBAgenta(this).getWritableDatabase();

		views = new HashMap<String, View>();
		
		documentTable = new DocumentTable();

		// Выведем переданные через intent параметры
		baseDocumentID = activityExtras.getLong("basedocumentid");
		documentID = activityExtras.getLong("documentid");
		tradepointID = activityExtras.getString("tradepointcode");
		tradepointView = activityExtras.getString("tradepointview");
				
		// Must be loaded before createLayout, whose price spinner adapter is built on this list.
		priceTypes = DataFactory.getPricesByTradepoint(dataBase, tradepointID);
		
		String dkID = activityExtras.getString("documentkindid");
		// Must be resolved before createLayout and loadDocument, since both iterate its
		// properties.
		documentKind = DocumentKinds.getInstance().getItem(dkID);

		setContentView(R.layout.activity_document_head);
		
		this.setTitle(tradepointView);
		
		// Runs before loading because loadHead writes into the views created here.
		createLayout();
		
		// A new document with a base document gets the base head and rows while documentID stays
		// 0, so saving inserts a new document rather than changing the base one.
		if (!isNewDocument())
			loadDocument(documentID);
		else if (baseDocumentID > 0)
			loadDocument(baseDocumentID);
		
		findViewById(R.id.btOK).setOnClickListener(this);
		
		if (documentKind.hasTable()) 
			findViewById(R.id.btProducts).setOnClickListener(this);
		else
			findViewById(R.id.btProducts).setVisibility(View.GONE);

		View v = this.findViewById(R.id.btMenu);
		if (SetupActivity.getScreenMenu(this)) {
			v.setVisibility(View.VISIBLE);
			v.setOnClickListener(this);
		}
		else
			v.setVisibility(View.GONE);
		
		// A new document counts as modified from the start, so Back always asks whether to save
		// it.
		modified = isNewDocument();
		
		// Если документ существует и имеет табличную часть, тотчас 
		// открыть для него окно табличной части
		if (!isNewDocument() && documentKind.hasTable())
			startProductListActivity();
		
	}
	
	@Override
	protected void onDestroy() {
		dataBase.close();
		super.onDestroy();
	}
	
	private boolean isNewDocument() {
		return documentID == 0;
	}
	
	/**
	 * Head first, then rows; both read only the given id and leave documentID untouched.
	 */
	private void loadDocument(long id) {
		
		loadHead(id);
		loadTable(id);
		
	}
	
	private void loadHead(long id) {
		
		
		// The stored price type is applied only for kinds with a table, because priceTypesSpinner
		// exists only then.
		if (documentKind.hasTable()) {
			Cursor c = dataBase.query("documents", null, "_id="+id, null, null, null, null);
			if (c.moveToFirst()) {
				
				String ptype = QueryHelper.fieldByNameString(c, "pricetype");
				
				// Selects the spinner entry whose id equals the stored price type; if none
				// matches, the spinner keeps its current selection.
				for (PriceType p : priceTypes) {
					if (ptype.equals(p.getId())) {
						priceTypesSpinner.setSelection(priceTypes.indexOf(p));
					}
				}
				
			}
			c.close();
			
		}

		// One query per property; a property with no stored row keeps the default set in
		// createLayout.
		for (DocumentPropertyBase t : documentKind.getProperties()) {

		
			Cursor c = dataBase.query("documentproperties", null, 
					"document="+id+" and property=?", new String[] { t.getId() }, null, null, null);		
			
			if (c.moveToFirst()) {
				

				String val = QueryHelper.fieldByNameString(c, "value");
				
				View v = views.get(t.getId());

				// Exact class comparison, so only these five classes are recognised, and a
				// subclass matches no branch.
				if (t.getClass() == DocumentPropertyString.class) {
					
					((EditText)v).setText(val);

				} else if (t.getClass() == DocumentPropertyValueList.class) {
					
					DocumentPropertyValueList p = (DocumentPropertyValueList)t;
					
					// The spinner position is the index of the list value whose id equals the
					// stored value.
					for (DocumentPropertyValue i : p.getValues()) {
						if (val.equals(i.getId())) {
							((Spinner)v).setSelection(p.getValues().indexOf(i));
						}
					}
			
				} else if (t.getClass() == DocumentPropertyDate.class) { 
					
					((EditText)v).setText(DocumentDate.fromInnerString(val).toString());
					
				} else if (t.getClass() == DocumentPropertyBoolean.class) {

					((CheckBox)v).setChecked(Boolean.parseBoolean(val));
					
				} else if (t.getClass() == DocumentPropertyNumeric.class) {
					
					((EditText)v).setText(val);
					
				}

			}
			c.close();
			
		}
		
	}
	
	private void loadTable(long id) {
		
		documentTable.clear();
		
		// The left join keeps rows whose product is absent from products, with case size 1 through
		// ifnull; rows come back in the row order that saveTable writes.
		Cursor ct = dataBase.rawQuery(
				"select documentrows.product as product, documentrows.quantity as quantity, " + 
					   "documentrows.price as price, documentrows.casetype as casetype, " + 
					   "documentrows.discountpercent as discountpercent, " +
					   "ifnull(products.casesize, 1)  as casesize " +
				"from documentrows left join products on documentrows.product = products.code " + 
				"where documentrows.document=" + id + " order by row", null);
		
		if (ct.moveToFirst()) {
			do {
				
				
				String product = QueryHelper.fieldByNameString(ct, "product");
				float quantity = QueryHelper.fieldByNameFloat(ct, "quantity");
				float price = QueryHelper.fieldByNameFloat(ct, "price");
				String casetypeid = QueryHelper.fieldByNameString(ct, "casetype");
				float casesize = QueryHelper.fieldByNameFloat(ct, "casesize");
				float discount = QueryHelper.fieldByNameFloat(ct, "discountpercent");
				
				// Keyed by product code, so if two rows share a product, the one read later
				// replaces the earlier one.
				documentTable.put(product, 
						new ProductItem(quantity, price, 
								ProductItem.getCaseTypeByID(casetypeid), 
								casesize, 
								discount));
				
				
			} while (ct.moveToNext());
		}
		ct.close();
		
	}
	
	private void createLayout() {
		
		LinearLayout main = (LinearLayout)findViewById(R.id.documentHeadMain);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// The price label and spinner are added only for kinds with a table; later code checks
		// hasTable before touching priceTypesSpinner.
		if (documentKind.hasTable()) {
			
			TextView priceTt = new TextView(this);
			priceTt.setText("Тип цены");
			main.addView(priceTt, lp);
			
			ArrayAdapter<PriceType> adapter = new ArrayAdapter<PriceType>(this, android.R.layout.simple_spinner_item, priceTypes);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			priceTypesSpinner = new Spinner(this);
			priceTypesSpinner.setAdapter(adapter);
			main.addView(priceTypesSpinner, lp);
			
		}
		
		
		for (DocumentPropertyBase t : documentKind.getProperties()) {
			
			View v = null;
			
			TextView tv = new TextView(this);
			tv.setText(t.getView());
			main.addView(tv, lp);

			// Each property class gets its own widget: text field, spinner of values, click-only
			// date field, check box, or filtered numeric field.
			if (t.getClass() == DocumentPropertyString.class) {
				v = new EditText(this);
				EditText e = (EditText)v;
				e.setSingleLine();
				InputFilter[] filters = new InputFilter[1];
				// The length filter stops typing at the length the property declares.
				filters[0] = new InputFilter.LengthFilter(((DocumentPropertyString)t).getLength());
				e.setFilters(filters);
			} else if (t.getClass() == DocumentPropertyValueList.class) {
				v = new Spinner(this);
				Spinner e = (Spinner)v;
				ArrayAdapter<DocumentPropertyValue> adapter = 
						new ArrayAdapter<DocumentPropertyValue>(this, android.R.layout.simple_spinner_item, 
								((DocumentPropertyValueList)t).getValues());
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				e.setAdapter(adapter);
				e.setSelection( ((DocumentPropertyValueList)t).getValues().indexOf( 
						((DocumentPropertyValueList)t).getDefaultValue() ));
				
		    } else if (t.getClass() == DocumentPropertyDate.class) {
		    	
				v = new EditText(this);
				EditText e = (EditText)v;
				e.setSingleLine();
		    	// TYPE_NULL keeps the soft keyboard from editing the date; it changes only through
		    	// the picker opened by the click listener.
		    	e.setRawInputType(InputType.TYPE_NULL);
		    	e.setOnClickListener(this);
		    	
		    	e.setText(((DocumentPropertyDate)t).getDefaultValue().toString());
				
		    } else if (t.getClass() == DocumentPropertyBoolean.class) {

		    	v = new CheckBox(this);
		    	CheckBox e = (CheckBox)v;

		    	e.setChecked( ((DocumentPropertyBoolean)t).getDefaultValue() );
				
		    } else if (t.getClass() == DocumentPropertyNumeric.class) {
		    	
				v = new EditText(this);
				EditText e = (EditText)v;
				e.setSingleLine();
		    	InputFilter[] filters = new InputFilter[1];
				filters[0] = new InputFilterNumeric();
				e.setFilters(filters);
		    	
		    } else {	
				Log.e("DKP", "Не обрабатываемый класс " +  t.getClass().getCanonicalName());
			}
			
			// Every property view gets the key listener, so Back pressed while a field has focus
			// reaches onKey.
			v.setOnKeyListener(this);
			views.put(t.getId(), v);
			main.addView(v, lp);
			
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Cleared each time, so only the change-tradepoint item is shown, replacing anything
		// inflated in onCreateOptionsMenu.
		menu.clear();
		
		menu.add(0, MENU_CHANGE_TRADEPOINT, 0, R.string.lb_change_tradepoint);
		
		return true;		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		boolean result = false;
		
		switch (item.getItemId()) {
		case MENU_CHANGE_TRADEPOINT:
			// The client list starts from the current trade point; its result is handled under
			// MSG_CLIENTS.
			Intent i = new Intent(this, ClientListActivity.class);
			i.putExtra("tradepointcode", tradepointID);
			startActivityForResult(i, MSG_CLIENTS);
			result = true;
			break;
		}
		
		return result;
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.btProducts:
			startProductListActivity();
			break;
			
		case R.id.btMenu:
	        openOptionsMenu();
	        break;
	        
		case R.id.btOK:
			// On failure valid() has already shown a toast, and the state dialog is not opened.
			if (valid())
				showDialog(DLG_QUERY_STATE_DOCUMENT);
			break;
			
		default:
			
			// A click on any other view is matched against the property views; only date
			// properties open the picker.
			for (DocumentPropertyBase t : documentKind.getProperties()) {
				if (views.get(t.getId()) == v)
					if (t.getClass() == DocumentPropertyDate.class) {
						currentEditTextForDatePicker = (EditText)v;
						showDialog(DLG_DATE_PICKER);
					}
			}
			
			break;
		}
		
	}

	private void startProductListActivity() {

		Intent i = new Intent(this, ProductListActivity.class);
		
		i.putExtra("documentid", documentID);
		i.putExtra("tradepointcode", tradepointID);
		i.putExtra("tradepointview", tradepointView);
		
		// ProductListActivity gets the whole table and, on RESULT_OK, returns the edited table
		// under the same key.
		i.putExtra("documenttable", documentTable);
		// Reads the price spinner, so this is reached only for kinds with a table; both callers in
		// onCreate check hasTable first.
		i.putExtra("docpricetype", ((PriceType)priceTypesSpinner.getSelectedItem()).getId());
		
		startActivityForResult(i, MSG_PRODUCTS);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case MSG_PRODUCTS: {

			if (resultCode == RESULT_OK) {
				modified = true;
				// The returned table replaces the local one as a whole.
				documentTable = data.getParcelableExtra("documenttable");
			}
			break;
			
		}
		case MSG_CLIENTS: {
			
			if (resultCode == RESULT_OK) {
				modified = true;
				
				tradepointID = data.getStringExtra("tradepointcode");
				tradepointView = data.getStringExtra("tradepointview");
				
				// Перезаполнить цены
				priceTypes = DataFactory.getPricesByTradepoint(dataBase, tradepointID);
				this.setTitle(tradepointView);
				if (!documentKind.hasTable())
					break;
				
				// Перезаполним спиннер типов цен
				ArrayAdapter<PriceType> adapter = new ArrayAdapter<PriceType>(this, android.R.layout.simple_spinner_item, priceTypes);
				// The new adapter restarts the selection, so the selected type below is read from
				// the new list.
				priceTypesSpinner.setAdapter(adapter);

				// Определим поле таблицы цен по ид выбранного типа цены
				String selectedPriceTypeID = ((PriceType)priceTypesSpinner.getSelectedItem()).getId();
				// Stays empty if no price type matches the selected id, and then repricing is
				// skipped.
				String selectedPriceTypeDbField = "";
				
				for (PriceType i : priceTypes) {
					if (selectedPriceTypeID.equals(i.getId())) {
						selectedPriceTypeDbField = i.getDBField();
					}
				}

				// Переоценим табличную часть с новым типом цен
				if (selectedPriceTypeDbField.length() > 0) {
					
					// Each row gets a fresh price from the products column of the selected type; a
					// product missing from products keeps its old price.
					for (String productID : documentTable.getValues().keySet()) {
						
						ProductItem ti = documentTable.get(productID);
						
						// Получим новую цену
						String sql = "select " + selectedPriceTypeDbField + " as price " +
								     "from products where code = ?";
						Cursor cp = dataBase.rawQuery(sql, new String[] { productID });
						if (cp.moveToFirst()) {
							
							do {
								
								float p = QueryHelper.fieldByNameFloat(cp, "price");
								
								// Pack rows are priced per case: a unit price of 12.5 with case
								// size 6 gives 75.
								if (ti.getCaseType() == ProductItem.CaseTypes.Pack) {
									p *= ti.getCaseSize();
								}
								
								ti.setPrice(p);
								
							} while (cp.moveToNext());
							
						}
						cp.close();
						
					}
					
				}
				
			}
			break;
			
		}
		}
	}

	
	@Override
	protected Dialog onCreateDialog(int dlgID) {
		super.onCreateDialog(dlgID);

		Dialog result = null;
		
		switch (dlgID) {
		// Yes validates and, if that passes, opens the state dialog; No closes the screen without
		// saving.
		case DLG_QUERY_SAVE_DOCUMENT:
			result = new AlertDialog.Builder(this)
				.setTitle(R.string.msg_QyeryYesNoTitle)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.msg_QyerySaveDocument)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                	@Override
                    public void onClick(DialogInterface dialog, int whichButton) {
						
						if (valid()) {
							showDialog(DLG_QUERY_STATE_DOCUMENT);
						}
            		
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                	@Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                		DocumentHeadActivity.this.finish();
                    }
                }).create();
			break;
		case DLG_QUERY_STATE_DOCUMENT:
			result = new AlertDialog.Builder(this)
					.setTitle(R.string.lb_documents_status)
					.setItems(R.array.itemDocState, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int item) {
							
							try {
								
								// The index of the chosen list entry is the document state; if
								// saving throws, the stack trace is printed and the screen stays
								// open.
								saveDocument(item);
								
								DocumentHeadActivity.this.finish();
								
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						}
					}).create();
			break;
			
		case DLG_DATE_PICKER:
			
			// The starting date is overwritten in onPrepareDialog before each display.
			result = new DatePickerDialog(this, 
					new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(DatePicker view, 
											  int year, int monthOfYear, int dayOfMonth) {
							
							Calendar cal = Calendar.getInstance();
							// clear() zeroes the time fields, so the stored date has no time part.
							cal.clear();
							cal.set(year, monthOfYear, dayOfMonth);
							
							DocumentDate d = new DocumentDate(cal.getTime());
							currentEditTextForDatePicker.setText(d.toString());
							
						}
					}, 2000, 1, 1);

			break;
			
		}
		
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
        switch (id) {
        case DLG_DATE_PICKER:

    		// If the value cannot be turned into a time and throws, cal keeps the current time and
    		// the picker opens on today.
    		DocumentDate d = DocumentDate.fromString(currentEditTextForDatePicker.getText().toString());
    		
    		Calendar cal = Calendar.getInstance();
    		try {
	    		cal.setTime(d.getValueActually());
    		} catch (Exception e) {
        		
        	}
    		((DatePickerDialog)dialog).updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    		
        	break;
        }
		
	}

	/**
	 * Checks properties in declaration order, stops at the first failure, and shows its message in
	 * a toast; booleans always pass.
	 */
	private boolean valid() {
		
		boolean result = true;
		String msg = "";
		
		for (DocumentPropertyBase t : documentKind.getProperties()) {
			
			View v = views.get(t.getId());

			if (t.getClass() == DocumentPropertyString.class) {
				
				if (!((DocumentPropertyString)t).isRequired())
					continue;
				
				String val = ((EditText)v).getText().toString().trim();
				
				if (val.length() == 0) {
					result = false;
					msg = "Не указано значение \"" + t.getView() + "\".";
					break;
				}

			} else if (t.getClass() == DocumentPropertyValueList.class) {


				// Identity comparison against the object returned by EmptyValue(), not an id
				// comparison.
				if (((Spinner)v).getSelectedItem() ==
						DocumentPropertyValue.EmptyValue()) {
					result = false;
					msg = "Не указано значение \"" + t.getView() + "\".";
					break;
				}

			} else if (t.getClass() == DocumentPropertyDate.class) {

				DocumentDate d = DocumentDate.fromString(((EditText)v).getText().toString());
				
				if (d.isEmpty()) {
					
					result = false;
					msg = "Не указано значение \"" + t.getView() + "\".";
					break;
					
				} else {
					
					DocumentDate min = ((DocumentPropertyDate)t).getMinValue();
					DocumentDate max = ((DocumentPropertyDate)t).getMaxValue();
	
					// The range message is built before the check and shown only if it fails; when
					// neither bound is set, the check cannot fail.
					if (!min.isEmpty() && !max.isEmpty()) {
						msg = "Значение \"" + t.getView() + "\" должно быть в промежутке от "+min.toString() + " до "+max.toString();
					} else if (!min.isEmpty()) {
						msg = "Значение \"" + t.getView() + "\" должно быть не менее " + min.toString();
					} else {
						msg = "Значение \"" + t.getView() + "\" должно быть не более " + max.toString();
					}
	
					if ((!min.isEmpty() && d.before(min)) ||
						(!max.isEmpty() && d.after(max))) {
						
						result = false;
						break;
						
					}
				}
				
			} else if (t.getClass() == DocumentPropertyBoolean.class) {

				
			} else if (t.getClass() == DocumentPropertyNumeric.class) {
		    	
				String s = ((EditText)v).getText().toString().trim();
				
				// Empty or unparseable text becomes 0, so "abc" in a required field reads as
				// missing.
				float val = 0;
				try {
					val = Float.parseFloat(s);
				} catch (NumberFormatException e)
				{ }
				
				if (((DocumentPropertyNumeric)t).isRequired() && val == 0) {
					
					result = false;
					msg = "Не указано значение \"" + t.getView() + "\".";
					break;

				} else {
					
					// A NaN bound means that side has no limit; with min 1 and no max, 0 fails
					// with "not less than 1.0".
					float min = ((DocumentPropertyNumeric)t).getMinValue();
					float max = ((DocumentPropertyNumeric)t).getMaxValue();
	
					if (!Float.isNaN(min) && !Float.isNaN(max)) {
						msg = "Значение \"" + t.getView() + "\" должно быть в промежутке от "+Float.toString(min) + " до "+Float.toString(max);
					} else if (!Float.isNaN(min)) {
						msg = "Значение \"" + t.getView() + "\" должно быть не менее " + Float.toString(min);
					} else {
						msg = "Значение \"" + t.getView() + "\" должно быть не более " + Float.toString(max);
					}
	
					if ((!Float.isNaN(min) && val < min) ||
						(!Float.isNaN(max) && val > max)) {
						
						result = false;
						break;
						
					}
					
				}
				
		    } else {	
				Log.e("DKP", "Не обрабатываемый класс " +  t.getClass().getCanonicalName());
			}
			
			
		}
		
		if (!result)
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		
		return result;
	}

	/**
	 * The head is saved first because for a new document saveHead inserts the row and sets
	 * documentID, which the next two calls use.
	 */
	private void saveDocument(int documentState) {
		
		saveHead(documentState);
		saveProperties(documentID);
		saveTable(documentID);
		
		// States other than these two are saved without a toast.
		switch (documentState) {
		case Const.DOCSTATE_EDIT:
			Utils.ToastMsg(this, "Документ сохранен до следующего изменения.");

			break;
		case Const.DOCSTATE_PREPARE_SEND:

			Utils.ToastMsg(this, "Документ сохранен и подготовлен к отправке.");
			
			break;
		}
		
	}

	private void saveHead(int documentState) {

		ContentValues cval = new ContentValues();

		cval.put("kind", documentKind.getId());
		cval.put("tradepoint", tradepointID);

		// Totals are taken from documentTable at save time, so they match the rows written by
		// saveTable.
		cval.put("rows", documentTable.getRowCount());
		cval.put("discountsumm", documentTable.getDiscountSum());
		cval.put("summ", documentTable.getSum());
		
		cval.put("state", documentState);
		
		if (documentKind.hasTable())
			cval.put("pricetype", ((PriceType)priceTypesSpinner.getSelectedItem()).getId());
		
		if (documentID > 0) {
			dataBase.update("documents", cval, "_id="+documentID, null);
		} else{
			// guid and centralid are written only when the row is inserted.
			cval.put("guid", java.util.UUID.randomUUID().toString());
			cval.put("centralid", "");
			documentID = dataBase.insert("documents", null, cval);
		}

		
	}
	
	private void saveProperties(long id) {
		
		// All property rows are deleted and rewritten; cval is reused because each put overwrites
		// the same keys.
		dataBase.delete("documentproperties", "document = "+id, null);
		
		ContentValues cval = new ContentValues();
		
		cval.put("document", id);
		
		for (DocumentPropertyBase t : documentKind.getProperties()) {
			
			cval.put("property", t.getId());
			
			View v = views.get(t.getId());
			
			String value = "";

			if (t.getClass() == DocumentPropertyString.class) {

				value = ((EditText)v).getText().toString();
			
			} else if (t.getClass() == DocumentPropertyValueList.class) {

				value = ((DocumentPropertyValue)((Spinner)v).getSelectedItem()).getId();
				
			} else if (t.getClass() == DocumentPropertyDate.class) {

				// Stored through toInnerString, which loadHead reads back with fromInnerString.
				value = DocumentDate.fromString(((EditText)v).getText().toString()).toInnerString();
				
			} else if (t.getClass() == DocumentPropertyBoolean.class) {

				value = Boolean.toString(((CheckBox)v).isChecked());
				
			} else if (t.getClass() == DocumentPropertyNumeric.class) {
		    	
				value = ((EditText)v).getText().toString();
				
		    } else {	
				// An unknown class is logged, and an empty value is still stored for it.
				Log.e("DKP", "Не обрабатываемый класс " +  t.getClass().getCanonicalName());
			}
			
			cval.put("value", value);
		
			dataBase.insert("documentproperties", null, cval);
			
		}
	
	}

	private void saveTable(long id) {

		// Rows are deleted and renumbered from 0 in the key order of the table; loadTable sorts by
		// this column.
		dataBase.delete("documentrows", "document = "+id, null);
		
		int i = 0;
	
		ContentValues cval = new ContentValues();

		cval.put("document", id);
		
		for (String p : documentTable.getValues().keySet()) {
		
			ProductItem ti = documentTable.get(p);
			
			cval.put("row", i++);
			cval.put("product", p);
			cval.put("quantity", ti.quantity);
			cval.put("price", ti.getPrice());
			cval.put("casetype", ti.getCaseTypeID());
			cval.put("casesize", ti.getCaseSize());
			cval.put("discountpercent", ti.discountPercent);
			cval.put("discountsumm", ti.getDiscountSum());
			cval.put("summ", ti.getSum());
			dataBase.insert("documentrows", null, cval);
			
		}

		
		
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {

		boolean result = false;
		
		// Only the key-down event counts, so one press shows the dialog once; when not modified it
		// returns false and Back works normally.
		if ( (keyCode == KeyEvent.KEYCODE_BACK) && 
			 (event.getAction() == KeyEvent.ACTION_DOWN) && 
			 modified ) {
		
			showDialog(DLG_QUERY_SAVE_DOCUMENT);
			result = true;
			
		}
		
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_document_head, menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The orientation setting is applied on every resume, so a change made in settings takes
		// effect on return.
		if (SetupActivity.getScreenPortrait(this))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
	

}
