/*
 * Runs a two-way data exchange with remote servers and shows its progress as a text log. On
 * creation the activity opens the local database and, if needed, asks for a server identifier
 * before it starts an ExchangeTask. The task works on a background thread in a fixed order. It
 * checks registration and the licence, then sends each pending document, then downloads and loads
 * the main data set and then the external data set. Every step reports through publishProgress,
 * which appends to the on-screen log. The back key is blocked until the task finishes.
 */
package org.elvovex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.util.Base64;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.elvovex.R;
import org.elvovex.data.DocumentKind;
import org.elvovex.data.DocumentKinds;
import org.elvovex.db.DBAgenta;
import org.elvovex.db.QueryHelper;
import org.elvovex.server.AgentaDataServer;
import org.elvovex.server.AgentaLicenceServer;
import org.elvovex.server.ServerAnswerConnect;
import org.elvovex.server.ServerAnswerGetData;
import org.elvovex.server.ServerAnswerRegister;
import org.elvovex.server.ServerAnswerSetDocument;
import org.elvovex.server.ServerParams;
import org.elvovex.service.SMSParser;
import org.elvovex.utils.Const;
import org.elvovex.utils.PKZip;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class TransferActivity extends Activity implements View.OnClickListener {

	/**
	 * Target path for the unzipped main data archive. loadGettedDataXML reads the same file back,
	 * so a file left by an earlier run can be loaded again without a new download.
	 */
	private static final String DATA_FILENAME = "data/data/org.elvovex/databases/data.xml";
	/**
	 * Same role as DATA_FILENAME, but for the external data server; loadGettedDataExternalXML
	 * reads it back.
	 */
	private static final String DATA_EXTERNAL_FILENAME = "data/data/org.elvovex/databases/data_external.xml";
	
	private TextView logText;
	private ScrollView logScrollView;
	private Button closeButton;
	private Button sendErrorButton;
	private SQLiteDatabase db;
	/**
	 * Set true in onPreExecute and false in onPostExecute, both on the UI thread; onKeyDown reads
	 * it to swallow the back key while the task runs.
	 */
	private boolean isTransferRunningFlag;
	
	/**
	 * Number formats read from SetupActivity in onCreate: quantities, sums and discount percents,
	 * in that order. exportData uses them to write numeric attributes, so they must be set before
	 * the task starts.
	 */
	private DecimalFormat qf;
	private DecimalFormat sf;
	private DecimalFormat dpf;
	
	/**
	 * Background worker for one exchange. Each step catches its own exceptions and reports them to
	 * the log, so a failing import does not stop the next step.
	 */
	private class ExchangeTask extends AsyncTask<String, String, Void> {
		@Override
		protected Void doInBackground(String... params) {
			// If registration or the licence check fails, nothing is sent or fetched. Export runs
			// before the two imports.
			if (prepareExchange()) {
				exportData();
				importData();
				importDataExternal();
			}
			return null;
		}

		/**
		 * Returns true only when the licence server's connect call succeeds without an error. A
		 * failed registration returns false at once, and any exception is logged and leaves the
		 * result false.
		 */
		private boolean prepareExchange() {
			boolean ret = false;
			try {
				publishProgress("Начало обмена");

				ServerParams sps = new ServerParams();
				sps.put("clientversion", SetupActivity.getClientVersion(getApplicationContext()));
				AgentaLicenceServer licenceServer = new AgentaLicenceServer(SetupActivity.getLicenceServer(getApplicationContext()), sps);
				publishProgress("\nСервер лицензий: " + licenceServer.uri);
				
				String cid;
				String sid;
				// An unregistered client first tries the SID found by SMSParser, then the stored
				// SID (which the dialog in exchange may have just saved). It throws when both are
				// empty.
				if (SetupActivity.isRegistered(getApplicationContext())) {
					cid = SetupActivity.getCID(getApplicationContext());
				} else {
					publishProgress("\nРегистрация... ");
					
					SMSParser sp = new SMSParser(getApplicationContext());
	        		sid = sp.getSID();
	        		if (sid.length() == 0) {
	        			sid = SetupActivity.getSID(getApplicationContext());
	        			if (sid.length() == 0) {
	        				throw new Exception("Не найден серверный идентификатор");
	        			}
	        		}
	        		
	        		sps = new ServerParams();
					sps.put("sid", sid);
					ServerAnswerRegister answerRegister = licenceServer.register(sps);
					if (answerRegister.isError()) {
						publishProgress("\nОшибка: " + answerRegister.getError());
						publishProgress("\nОписание ошибки: " + answerRegister.getErrorDescription());
						return false;
					} 

					// An empty CID is only logged here; the licence check below still runs with
					// that value.
					cid = answerRegister.getCID();
					if (cid.length() != 0) {
						String registrationName = answerRegister.getRegistrationName();
						String dataServer = answerRegister.getDataServer();
						String mid = answerRegister.getMID();
						sid = answerRegister.getSID();
						
						// The registration answer's identifiers are stored so that later runs take
						// the registered branch above, and so the data steps can read MID, SID and
						// the data server address.
						SetupActivity.setMID(getApplicationContext(), mid);
						SetupActivity.setSID(getApplicationContext(), sid);
						SetupActivity.setCID(getApplicationContext(), cid);
						SetupActivity.setRegistrationName(getApplicationContext(), registrationName);
						SetupActivity.setDataServer(getApplicationContext(), dataServer);
						
						publishProgress("успешно");
					} else {
						publishProgress("\nОшибка получения лицензии");
					}
				}
				
				publishProgress("\nПроверка лицензии... ");

				// The stored last-update marker is sent to the server, and each value it returns
				// is saved only when non-null. This means a partial answer keeps the earlier
				// settings.
				String lastupdate = SetupActivity.getConnectLastUpdate(getApplicationContext());

				sps = new ServerParams();
				sps.put("cid", cid);
				sps.put("lastupdate", lastupdate);
				ServerAnswerConnect answerConnect = licenceServer.connect(sps);
				if (answerConnect.isError()) {
					publishProgress("\nОшибка: " + answerConnect.getError());
					publishProgress("\nОписание ошибки: " + answerConnect.getErrorDescription());
				} else {
					lastupdate = answerConnect.getLastUpdate();
					if (lastupdate != null) {
						SetupActivity.setConnectLastUpdate(getApplicationContext(), lastupdate);
					}
					String registrationName = answerConnect.getRegistrationName();
					if (registrationName != null) {
						SetupActivity.setRegistrationName(getApplicationContext(), registrationName);
					}
					String dataServer = answerConnect.getDataServer();
					if (dataServer != null) {
						SetupActivity.setDataServer(getApplicationContext(), dataServer);
					}
					
					publishProgress("успешно");
					// The log shows the stored name rather than the answer's field, because
					// connect may return null for it.
					String rn = SetupActivity.getRegistrationName(getApplicationContext()).trim();
					publishProgress("\nИмя регистрации: ");
					if (rn.length() == 0) {
						publishProgress("<пусто>");
					} else {
						publishProgress(rn);
					}
					ret = true;
				}
				
    		} catch (ClientProtocolException e) {
				e.printStackTrace();
				publishProgress("\nОшибка: " + e.toString());
			} catch (IOException e) {
				e.printStackTrace();
				publishProgress("\nОшибка: " + e.toString());
			} catch (Exception e) {
				e.printStackTrace();
				publishProgress("\nОшибка: " + e.toString());
			}
			return ret;
		}
		
		/**
		 * Downloads the main data set only when the server has something newer than the stored
		 * "getted" marker. It then loads it into the database when the marker differs from the
		 * stored "updated" marker. The two markers let a file that was downloaded but not yet
		 * loaded be loaded on a later run.
		 */
		private void importData() {
			try {
				ServerParams sps = new ServerParams();
				sps.put("clientversion", SetupActivity.getClientVersion(getApplicationContext()));
				AgentaDataServer dataServer = new AgentaDataServer(SetupActivity.getDataServer(getApplicationContext()), sps);

				publishProgress("\nПолучение данных... ");
				String lastupdate = SetupActivity.getDataGettedID(getApplicationContext());

				sps = new ServerParams();
				sps.put("mid", SetupActivity.getMID(getApplicationContext()));
				sps.put("sid", SetupActivity.getSID(getApplicationContext()));
				sps.put("lastupdate", lastupdate);
				ServerAnswerGetData answerGetData = dataServer.getData(sps);
				if (answerGetData.isError()) {
					publishProgress("\nОшибка: " + answerGetData.getError());
					publishProgress("\nОписание ошибки: " + answerGetData.getErrorDescription());
				} else {
					String data = answerGetData.getData();
					lastupdate = answerGetData.getLastUpdate();
					// Three cases. Data and marker together mean a new archive, which is
					// Base64-decoded, unzipped to DATA_FILENAME and its marker saved. Both null
					// means the server holds nothing. Any other mix is treated as nothing new.
					if (data != null && lastupdate != null) {
						publishProgress("успешно");
						publishProgress("\nРаспаковка данных... ");

						PKZip zip = new PKZip();
						byte[] dataZIP = Base64.decode(data, Base64.DEFAULT);
						zip.unZipToFile(dataZIP, DATA_FILENAME);

						publishProgress("успешно");

						SetupActivity.setDataGettedID(getApplicationContext(), lastupdate);
					} else if (data == null && lastupdate == null) {
						publishProgress("данных на сервере нет");
					} else {
						publishProgress("новых данных нет");
					}
					
					String updatedID = SetupActivity.getDataUpdatedID(getApplicationContext());
					// Example: getted and updated markers are both "A", and the server returns no
					// data but marker "B". Nothing is unzipped, and since "B" differs from "A",
					// the file already on disk is loaded and updated becomes "B". If the load
					// throws, setDataUpdatedID is skipped, so the next run retries the load.
					if (lastupdate != null && !lastupdate.equals(updatedID)) {
						if (data == null) {
							publishProgress("\nЗагрузка ранее полученных данных... ");
						} else {
							publishProgress("\nЗагрузка новых данных... ");
						}
						loadGettedDataXML();
						publishProgress("завершено");
						
						SetupActivity.setDataUpdatedID(getApplicationContext(), lastupdate);
					}
				}
				
    		} catch (XmlPullParserException e) {
    			publishProgress("\nОшибка: " + e.toString());
				e.printStackTrace();
			} catch (IOException e) {
    			publishProgress("\nОшибка: " + e.toString());
				e.printStackTrace();
			} catch (Exception e) {
    			publishProgress("\nОшибка: " + e.toString());
				e.printStackTrace();
			}
		}

		/**
		 * Same download-then-load scheme as importData, but against a URL stored in the local
		 * httprequests table. It sends no MID and keeps its own pair of markers.
		 */
		private void importDataExternal() {
			try {
				String uri = null;
				// Only the first row with source 'server' is used; with no such row, the step
				// returns quietly and logs nothing.
				Cursor cursor = db.query("httprequests", null, "source='server'", null, null, null, null);
				if (cursor.moveToFirst()) {
					uri = QueryHelper.fieldByNameString(cursor, "url");
				}
				cursor.close();
				
				if (uri == null) {
					return;
				}
				
				publishProgress("\nВнешний сервер данных: " + uri);

				ServerParams sps = new ServerParams();
				sps.put("clientversion", SetupActivity.getClientVersion(getApplicationContext()));
				AgentaDataServer dataServer = new AgentaDataServer(uri, sps);

				publishProgress("\nПолучение данных... ");
				String lastupdate = SetupActivity.getDataExternalGettedID(getApplicationContext());

				sps = new ServerParams();
				sps.put("sid", SetupActivity.getSID(getApplicationContext()));
				sps.put("lastupdate", lastupdate);
				ServerAnswerGetData answerGetData = dataServer.getData(sps);
				if (answerGetData.isError()) {
					publishProgress("\nОшибка: " + answerGetData.getError());
					publishProgress("\nОписание ошибки: " + answerGetData.getErrorDescription());
				} else {
					String data = answerGetData.getData();
					lastupdate = answerGetData.getLastUpdate();
					if (data != null && lastupdate != null) {
						publishProgress("успешно");
						publishProgress("\nРаспаковка данных... ");

						PKZip zip = new PKZip();
						byte[] dataZIP = Base64.decode(data, Base64.DEFAULT);
						zip.unZipToFile(dataZIP, DATA_EXTERNAL_FILENAME);

						publishProgress("успешно");

						SetupActivity.setDataExternalGettedID(getApplicationContext(), lastupdate);
					} else if (data == null && lastupdate == null) {
						publishProgress("данных на сервере нет");
					} else {
						publishProgress("новых данных нет");
					}
					
					String updatedID = SetupActivity.getDataExternalUpdatedID(getApplicationContext());
					if (lastupdate != null && !lastupdate.equals(updatedID)) {
						if (data == null) {
							publishProgress("\nЗагрузка ранее полученных данных... ");
						} else {
							publishProgress("\nЗагрузка новых данных... ");
						}
						loadGettedDataExternalXML();
						publishProgress("завершено");
						
						SetupActivity.setDataExternalUpdatedID(getApplicationContext(), lastupdate);
					}
				}
				
    		} catch (XmlPullParserException e) {
    			publishProgress("\nОшибка: " + e.toString());
				e.printStackTrace();
			} catch (IOException e) {
    			publishProgress("\nОшибка: " + e.toString());
				e.printStackTrace();
			} catch (Exception e) {
    			publishProgress("\nОшибка: " + e.toString());
				e.printStackTrace();
			}
		}
		
		/**
		 * Sends every document whose state is 1, one request per document. It marks each accepted
		 * document as sent in the database. A failed document is logged and the loop moves on to
		 * the next one.
		 */
		private void exportData() {
        	String sid = SetupActivity.getSID(getApplicationContext());
        	
        	ServerParams sps = new ServerParams();
			sps.put("clientversion", SetupActivity.getClientVersion(getApplicationContext()));
			AgentaDataServer dataServer = new AgentaDataServer(SetupActivity.getDataServer(getApplicationContext()), sps);
			publishProgress("\nСервер данных: " + dataServer.uri);
			
        	// The inner join leaves out documents that have no matching trade point. SQLite's
        	// datetime(..., 'localtime') turns the stored date into local time for both the XML
        	// and the request.
        	Cursor cursorDoc = db.rawQuery("select datetime(ds.docdate, 'localtime') docdatewithtimezone, " +
        			"ds.*, tps.view tradepointview from documents ds inner join tradepoints tps on (tps.code = ds.tradepoint) " +
        			"where ds.state = 1", null);
        	// One QueryHelper on documentrows is reused for all documents. Its filter is set under
        	// the key DOCUMENT_ID on each pass.
        	QueryHelper qhDocRows = new QueryHelper("documentrows", null, "row"); 
    		if (cursorDoc.moveToFirst()) {
    			do {
    				XmlSerializer serializer = Xml.newSerializer();
    				StringWriter writer = new StringWriter();
    				try {
    					serializer.setOutput(writer);
    					serializer.startDocument("UTF-8", true);
    					serializer.startTag("", "document");
    					
    					// The send time is taken once per document and used for the XML attribute,
    					// the request parameter and the saved senddate column, so all three match.
    					Date currentDate = Calendar.getInstance().getTime();
        				long documentid = QueryHelper.fieldByNameLong(cursorDoc, "_id");
        				String id = QueryHelper.fieldByNameString(cursorDoc, "_id");
    					String kind = QueryHelper.fieldByNameString(cursorDoc, "kind");
    					String guid = QueryHelper.fieldByNameString(cursorDoc, "guid");
    					String tradepoint = QueryHelper.fieldByNameString(cursorDoc, "tradepoint");
    					String tradepointview = QueryHelper.fieldByNameString(cursorDoc, "tradepointview");
    					String docdate = QueryHelper.fieldByNameString(cursorDoc, "docdatewithtimezone");
        				String senddate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(currentDate);
    					String docsum = sf.format(QueryHelper.fieldByNameFloat(cursorDoc, "summ"));
        				String docdiscountsum = sf.format(QueryHelper.fieldByNameFloat(cursorDoc, "discountsumm"));
    					// Sum, discount sum and price type are written only when the document kind
    					// is known and its hasTable() is true; the same test guards the request
    					// parameters below.
    					DocumentKind dk = DocumentKinds.getInstance().getItem(kind);
    					
    					serializer.attribute("", "number", id);
    					serializer.attribute("", "kind", kind);
    					serializer.attribute("", "guid", guid);
    					serializer.attribute("", "sid", sid);
    					serializer.attribute("", "tradepoint", tradepoint);
    					if (dk != null && dk.hasTable()) {
    						serializer.attribute("", "pricetype", QueryHelper.fieldByNameString(cursorDoc, "pricetype"));
    						serializer.attribute("", "discountsum", docdiscountsum);
    						serializer.attribute("", "sum", docsum);
    					}
   						serializer.attribute("", "date", docdate);
   						serializer.attribute("", "senddate", senddate);
   						
    					
    					// The left join keeps every property of the document, even one with no
    					// matching kind definition. For such a property, propertyview comes back
    					// null.
    					Cursor cursorDocProps = db.rawQuery("select " +
        						"dps.property property, " +
        						"dps.value value, " +
        						"dkps.view propertyview " +
        						"from documentproperties dps left join ducumentkindproperties dkps " +
        						"on dps.property = dkps.id and dkps.documentkindid = ? " +
        						"where dps.document = " + documentid + " order by dkps.ord", new String[] { kind });
    					
    					// Every property goes into the XML, but only those with a non-null
    					// propertyview go into this JSON object, keyed by view name. It is sent as
    					// a separate request parameter.
    					JSONObject properties = new JSONObject();
    		        	serializer.startTag("", "properties");
    					if (cursorDocProps.moveToFirst()) {
    						do {
    							String property = QueryHelper.fieldByNameString(cursorDocProps, "property");
    							String propertyview = QueryHelper.fieldByNameString(cursorDocProps, "propertyview");
    							String value = QueryHelper.fieldByNameString(cursorDocProps, "value");
    							
    							serializer.startTag("", "property");
    							serializer.attribute("", "id", property);
    							serializer.attribute("", "value", value);
    							serializer.endTag("", "property");
    							
    							if (propertyview != null) {
									properties.put(propertyview, value);
    							}
    						} while (cursorDocProps.moveToNext());
    					}
			        	serializer.endTag("", "properties");
			        	cursorDocProps.close();
						
						
			        	// Rows are filtered by this document's _id before the cursor is created,
			        	// so each document's XML holds only its own rows.
			        	qhDocRows.appendFilter("DOCUMENT_ID", 0, "document = %d", Long.valueOf(documentid));  
						
			        	serializer.startTag("", "rows");
						Cursor cursorDocRows = qhDocRows.createCursor(db);
						if (cursorDocRows.moveToFirst()) {
							do {
		    					serializer.startTag("", "row");
		    					
		    					serializer.attribute("", "product", QueryHelper.fieldByNameString(cursorDocRows, "product"));
		    					serializer.attribute("", "quantity", qf.format(QueryHelper.fieldByNameFloat(cursorDocRows, "quantity")));
		    					serializer.attribute("", "casetype", QueryHelper.fieldByNameString(cursorDocRows, "casetype"));
		    					serializer.attribute("", "casesize", qf.format(QueryHelper.fieldByNameFloat(cursorDocRows, "casesize")));
		    					serializer.attribute("", "price", sf.format(QueryHelper.fieldByNameFloat(cursorDocRows, "price")));
		    					serializer.attribute("", "discountpercent", dpf.format(QueryHelper.fieldByNameFloat(cursorDocRows, "discountpercent")));
		    					serializer.attribute("", "discountsum", sf.format(QueryHelper.fieldByNameFloat(cursorDocRows, "discountsumm")));  
	    						serializer.attribute("", "sum", sf.format(QueryHelper.fieldByNameFloat(cursorDocRows, "summ")));
	    						
		    					serializer.endTag("", "row");
		    				} while (cursorDocRows.moveToNext());
						}
			        	serializer.endTag("", "rows");
						cursorDocRows.close();
						
			        	serializer.endTag("", "document");
			        	serializer.endDocument();
			        	
						// The finished XML is encoded as UTF-8 bytes, zipped as a single entry
						// named data.xml and Base64-encoded into the data parameter. The same
						// metadata is also sent in plain parameters.
						String dataXML = writer.toString();
												
			        	sps = new ServerParams();
						sps.put("mid", SetupActivity.getMID(getApplicationContext()));
						sps.put("sid", SetupActivity.getSID(getApplicationContext()));
						sps.put("guid", guid);
						sps.put("number", id);
						sps.put("date", docdate);
						sps.put("senddate", senddate);
						sps.put("tradepoint", tradepoint);
						sps.put("tradepointview", tradepointview);
						sps.put("kind", kind);
    					if (dk != null && dk.hasTable()) {
    						sps.put("sum", docsum);
    						sps.put("discountsum", docdiscountsum);
    					}
						sps.put("properties", properties.toString());
						
						byte[] dataXMLBytes = dataXML.getBytes("utf-8");
						
						PKZip zip = new PKZip();
						byte[] dataZIP = zip.zip(dataXMLBytes, "data.xml");
						String dataEncoded = Base64.encodeToString(dataZIP, Base64.DEFAULT);
	 					
						sps.put("data", dataEncoded);
						
						publishProgress("\nОтправка документа №" + documentid + " " + docdate + " (" + tradepointview + ")... ");
						ServerAnswerSetDocument answerSetDocument = dataServer.setDocument(sps);
						if (answerSetDocument.isError()) {
							publishProgress("\nОшибка: " + answerSetDocument.getError());
							publishProgress("\nОписание ошибки: " + answerSetDocument.getErrorDescription());
						} else {
							publishProgress("отправлен");
							// Only an accepted document gets the new state and send time. A
							// rejected one keeps its row unchanged, so it is picked up again next
							// time while its state is still 1.
							ContentValues cv = new ContentValues();
							cv.put("state", Const.DOCSTATE_SEND);
							cv.put("senddate", senddate);
							db.update("documents", cv, "_id=" + documentid, null);
						}
    				} catch (JSONException e) {
    					publishProgress("\nОшибка: " + e.toString());
						e.printStackTrace();
					} catch (IOException e) {
						publishProgress("\nОшибка: " + e.toString());
						e.printStackTrace();
					} catch (RuntimeException e) {
						publishProgress("\nОшибка: " + e.toString());
						e.printStackTrace();
					}
    			} while (cursorDoc.moveToNext());
    		}
			// The document cursor is closed only after the loop ends.
			cursorDoc.close();
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			// Each publishProgress call in this task passes exactly one string, so only the first
			// value is logged.
			log(values[0]);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setProgressBarIndeterminateVisibility(true);
			isTransferRunningFlag = true;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			setProgressBarIndeterminateVisibility(false);
			isTransferRunningFlag = false;
			closeButton.setVisibility(View.VISIBLE);
			setGuiEnabled(true);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The window feature must be requested before setContentView, or the spinner used by the
		// task cannot be shown.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    	setContentView(R.layout.transfer);

    	qf = SetupActivity.getQuantityDBFormat(this);
		sf = SetupActivity.getSumDBFormat(this);
		dpf = SetupActivity.getDiscountPercentDBFormat(this);
		
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		logText = (TextView) findViewById(R.id.tvTransferLog);
		logScrollView = (ScrollView) findViewById(R.id.svTransferLog);
		sendErrorButton = (Button) findViewById(R.id.btSendError);
		sendErrorButton.setOnClickListener(this);
		closeButton = (Button) findViewById(R.id.btClose);
		closeButton.setOnClickListener(this);
		
		// The database stays open for the whole life of the activity; the task uses it from its
		// thread, and onDestroy closes it.
		db = (new DBAgenta(this)).open();
		exchange();
	}
	
	/**
	 * Clears the log and hides the buttons before an exchange. It starts the task straight away
	 * unless the client is unregistered and no SID can be found.
	 */
	private void exchange() {
		setGuiEnabled(false);
		sendErrorButton.setVisibility(View.GONE);
		closeButton.setVisibility(View.GONE);
		logText.setText("");
		
		if (!SetupActivity.isRegistered(this)) {
			SMSParser sp = new SMSParser(this);
    		String sid = sp.getSID();
    		// With no SID from SMS, a dialog shows the stored SID for editing. OK stores the
    		// lower-cased text and starts the task, and Cancel closes the activity. In this case
    		// no task is running while the dialog is open.
    		if (sid.length() == 0) {
    			sid = SetupActivity.getSID(this);
    			final EditText input = new EditText(this);
    			input.setText(sid); 
    			new AlertDialog.Builder(this)
    			.setTitle("Не найден серверный идентификатор")
    			.setMessage("Введите здесь значение серверного идентификатора вручную," +
    					" либо получите его при помощи SMS. Либо Вы можете ввести номер телефона" +
    					" без пробелов вместе с кодом страны. Например, для России номер начинается с 8.")
    			.setView(input)
    			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					Editable value = input.getText();
    					String sidInput = value.toString().toLowerCase();
    					SetupActivity.setSID(getApplicationContext(), sidInput);
    					new ExchangeTask().execute();
    				}
    			})
    			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					finish();
    				}
    			}).show();
    		} else {
    			new ExchangeTask().execute();
    		}
		} else {
			new ExchangeTask().execute();
		}
		
	}

	/**
	 * Only the close button is handled here.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btClose:
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		db.close();
		super.onDestroy();
	}

	/**
	 * While a transfer runs, the back key press is consumed, so the activity cannot be left
	 * mid-exchange. At other times the default handling applies.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Block the back key while the exchange is running
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (isTransferRunningFlag) { 
				return true;
			} 
		}
		return super.onKeyDown(keyCode, event);
	}

	private void setGuiEnabled(boolean flag) {
		sendErrorButton.setEnabled(flag);
		closeButton.setEnabled(flag);
	}

	/**
	 * Appends without a newline; callers put "\n" at the start of each new log line themselves.
	 */
	private void log(String message) {
		logText.append(message);
		logScrollView.fullScroll(ScrollView.FOCUS_DOWN);
	}

    /**
     * Builds its own DBAgenta rather than using the activity's open db field; both loaders let any
     * exception reach the import step, which logs it.
     */
    private void loadGettedDataXML() throws Exception {
    	(new DBAgenta(this)).loadFromFileXML(DATA_FILENAME);
	}
	
    private void loadGettedDataExternalXML() throws Exception {
    	(new DBAgenta(this)).loadDataExternalFromFileXML(DATA_EXTERNAL_FILENAME);
	}

    /**
     * Dialog id handled in onCreateDialog.
     */
    final int NEW_CLIENT_VERSION_DLG_ID = 1;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) { 
			// Builds a yes/no alert from string resources. Its positive handler does nothing, and
			// "no" has no listener, so either button just dismisses the dialog.
			case NEW_CLIENT_VERSION_DLG_ID: { 
				dialog = new AlertDialog.Builder(this) 
					.setTitle(R.string.msg_QyeryYesNoTitle) 
					.setIcon(android.R.drawable.ic_dialog_alert) 
					.setMessage(R.string.msg_QyeryDeleteDocument) 
					.setPositiveButton(R.string.yes, 
							new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int whichButton) { 
						} 
					}) 
					.setNegativeButton(R.string.no, null) 
					.create();
				break;
			}
		}
		return dialog; 
	}
    
   @Override
   protected void onResume() {
	  super.onResume();
      // The orientation is taken from settings on every resume, so a change made in setup takes
      // effect when the user comes back.
      if (SetupActivity.getScreenPortrait(this)) {
    	  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      } else {
    	  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      }
   }
   
}
