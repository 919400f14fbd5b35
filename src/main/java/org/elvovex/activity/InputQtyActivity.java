/*
 * Keypad dialog for entering a product quantity and cycling its pack type. Digit, point, backspace
 * and clear keys edit quantityBuffer, and Buf2Screen copies it and the pack label to the screen.
 * The starting value comes from the intent extras, or from the saved params bundle after
 * recreation, with its qty key taking priority over the product's own quantity. OK writes the
 * parsed quantity into productItem and returns the params bundle as the result extras, while
 * Cancel returns RESULT_CANCELED.
 */
package org.elvovex.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.elvovex.R;
import org.elvovex.data.ProductItem;
import org.elvovex.utils.Utils;

public class InputQtyActivity extends Activity implements View.OnClickListener
{
	private TextView messageTextView;
	private EditText quantityEditText;
	private EditText packEditText;
	/**
	 * Holds the typed digits as text. It is parsed only in getQuantity.
	 */
	private StringBuffer quantityBuffer;

	private Bundle params;
	
	private ProductItem productItem;
	private Button delimiterButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dlg_qty_input);
		
		if (savedInstanceState != null)
			params = savedInstanceState.getBundle(Utils.getConstName(getClass(), "params"));
		else
			params = getIntent().getExtras();

		quantityBuffer = new StringBuffer();

		delimiterButton = (Button) findViewById(R.id.btQtyPoint);
		quantityEditText = (EditText) this.findViewById(R.id.eQty);
		messageTextView = (TextView) findViewById(R.id.tvQtyGoodsInfo);

		findViewById(R.id.btQty0).setOnClickListener(this);
		findViewById(R.id.btQty1).setOnClickListener(this);
		findViewById(R.id.btQty2).setOnClickListener(this);
		findViewById(R.id.btQty3).setOnClickListener(this);
		findViewById(R.id.btQty4).setOnClickListener(this);
		findViewById(R.id.btQty5).setOnClickListener(this);
		findViewById(R.id.btQty6).setOnClickListener(this);
		findViewById(R.id.btQty7).setOnClickListener(this);
		findViewById(R.id.btQty8).setOnClickListener(this);
		findViewById(R.id.btQty9).setOnClickListener(this);
		findViewById(R.id.btQtyC).setOnClickListener(this);
		findViewById(R.id.btQtyPoint).setOnClickListener(this);
		findViewById(R.id.btBackspace).setOnClickListener(this);
		
		packEditText = (EditText) findViewById(R.id.etPack);
		packEditText.setOnClickListener(this);
		
		Button okButton = (Button) findViewById(R.id.bOK);

		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				close();
			}
		});

		Button cancelButton = (Button) findViewById(R.id.bCancel);

		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		if (params != null)
		{
			messageTextView.setText(params.getString("productview"));
			productItem = params.getParcelable("productitem"); 
			// A saved or passed qty wins. Otherwise the product's current quantity is shown.
			setQuantity(params.getFloat("qty", productItem.quantity));
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.etPack:
				productItem.nextCaseType();
				break;
	    	case R.id.btBackspace:
	    		int l = quantityBuffer.length();
	    		// With two or more characters only the last is removed, and removing a '.'
	    		// re-enables the point key. A single character clears everything, because
	    		// Buf2Screen never blanks the field itself.
	    		if (l > 1)
	    		{
	    			if (quantityBuffer.charAt(l - 1) == '.')
	    				delimiterButton.setEnabled(true);
	    			quantityBuffer.deleteCharAt(l - 1);
	    		}
	    		else
	    			cleanQuantity();
	    		break;
			case R.id.btQty7:
				quantityBuffer.append("7");
				break;
			case R.id.btQty8:
				quantityBuffer.append("8");
				break;
			case R.id.btQty9:
				quantityBuffer.append("9");
				break;
			case R.id.btQty4:
				quantityBuffer.append("4");
				break;
			case R.id.btQty5:
				quantityBuffer.append("5");
				break;
			case R.id.btQty6:
				quantityBuffer.append("6");
				break;
			case R.id.btQty1:
				quantityBuffer.append("1");
				break;
			case R.id.btQty2:
				quantityBuffer.append("2");
				break;
			case R.id.btQty3:
				quantityBuffer.append("3");
				break;
			case R.id.btQtyPoint:
				// A point typed first becomes 0., and the point key is then disabled so only one
				// delimiter can be entered.
				if (quantityBuffer.length() > 0)
					quantityBuffer.append(".");
				else
					quantityBuffer.append("0.");
				delimiterButton.setEnabled(false);
				break;
			case R.id.btQty0:
				// A 0 typed into an empty buffer is ignored, which prevents leading zeros.
				if (quantityBuffer.length() > 0)
					quantityBuffer.append("0");
				break;
			case R.id.btQtyC:
				cleanQuantity();
				break;
		}

		Buf2Screen();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		// The current entry is stored back into params so that onCreate can restore it after
		// recreation.
		params.putFloat("qty", getQuantity());
	    outState.putBundle(Utils.getConstName(this.getClass(), "params"), params);
	}
	
	private void Buf2Screen()
	{
		// An empty buffer leaves the field unchanged, so clearing paths must reset the text
		// themselves, as cleanQuantity does.
		if (quantityBuffer.length() > 0)
			quantityEditText.setText(quantityBuffer.toString());

		
		packEditText.setText(productItem.getCaseTypeView());
	}

	private float getQuantity()
	{
		float result = 0;
		if (quantityBuffer.length() > 0)
		{
			// Rounds to four decimals: 1.23456 becomes 12345.6, which rounds to 12346 and then
			// 1.2346. An empty buffer gives 0.
			float qty = (float) Math.round(Float.parseFloat(quantityBuffer.toString())
					* 10000) / 10000;
			if (qty < 0)
				qty = 0.0f;
			result = qty;
		}
		return result;
	}
	
	private void setQuantity(float val)
	{
		if (val <= 0)
			cleanQuantity();
		else
		{
		if (quantityBuffer.length() > 0)
			quantityBuffer.delete(0, quantityBuffer.length());
		
		// The regex strips a trailing character plus 0, so 5.0 shows as 5 and 10.0 as 10, while
		// 2.5 is kept.
		quantityBuffer.append(String.valueOf(val).replaceAll(".0$", ""));

		// A value with a fractional part already has a point, so the point key is disabled.
		if (val - (int) val > 0)	
			delimiterButton.setEnabled(false);
		else
			delimiterButton.setEnabled(true);
		}
		Buf2Screen();
	}
	
	private void cleanQuantity()
	{
		if (quantityBuffer.length() > 0)
			quantityBuffer.delete(0, quantityBuffer.length());
		
		quantityEditText.setText("");
		delimiterButton.setEnabled(true);
	}

	private void close()
	{
		// Only OK stores the quantity into productItem. Cancel leaves it untouched.
		productItem.quantity = getQuantity();
		Intent data = new Intent();
		data.putExtras(params);
		setResult(RESULT_OK, data);
		finish();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if(SetupActivity.getScreenPortrait(this))
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

}
