/*
 * Constants shared across the program: an RPC path segment, string keys for passing document,
 * trade point, product and pricing values, and three integer document states.
 */
package org.elvovex.utils;

public class Const {

	/**
	 * Begins with a slash, so it is a path to append after a host rather than a full address.
	 */
	public static final String RPC_PATH = "/agentarpc";
	
	public final static String EXTRA_DOCUMENT_TABLE = "documenttable";
	public final static String EXTRA_DOCUMENT_KIND_ID = "documentkindid";
	public final static String EXTRA_DOCUMENT_ID = "documentid";
	public final static String EXTRA_BASE_DOCUMENT_ID = "basedocumentid";
	public final static String EXTRA_TRADEPOINT_ID = "tradepointcode";
	public final static String EXTRA_TRADEPOINT_VIEW = "tradepointview";
	public final static String EXTRA_DISCOUNT = "discount";
	public final static String EXTRA_PRICE = "price";
	public final static String EXTRA_QTY = "qty";
	public final static String EXTRA_QTY_MSG = "qty_msg";
	public final static String EXTRA_CURRENCY = "currency";
	public final static String EXTRA_PRODUCT_ITEM = "productitem";
	public final static String EXTRA_PRODUCT_CODE = "productcode";
	public final static String EXTRA_PRODUCT_CASESIZE = "productcasesize";
	public final static String EXTRA_PRODUCT_GROUP_CODE = "productgroupcode";
	public final static String EXTRA_PRODUCT_VIEW = "productview";
	public final static String EXTRA_PRICETYPE_ID = "docpricetype";
	
	/**
	 * The states run 0, 1, 2 from editing through preparing to send to sent, so their numeric
	 * order follows that sequence.
	 */
	public final static int DOCSTATE_EDIT = 0;
	public final static int DOCSTATE_PREPARE_SEND = 1;
	public final static int DOCSTATE_SEND = 2;
}
