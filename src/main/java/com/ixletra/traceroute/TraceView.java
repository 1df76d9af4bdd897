/*
 * Turns each reported hop into a TableRow appended to the activity's table: a hop-number cell, an
 * address cell and, when ASN lookup is on, an ASN cell. Cells are plain TextViews styled from
 * Config. The address cell carries the NodeInfo as its tag so a click listener can recover the
 * hop. addElement touches views, so it must run on the UI thread, as the activity's handler does.
 */
package com.ixletra.traceroute;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class TraceView {
	Context context;
	TableLayout tableLayout;
	private Config config;
	
	public TraceView(Context context, Config config, TableLayout tableLayout) {
		this.context = context;
		this.tableLayout = tableLayout;
		this.config = config;
	}

	public void addElement(NodeInfo node, View.OnClickListener onClickListener)
	{
		// Weight 1.0 lets the address cell take the width left over by the number and ASN cells.
		TableRow.LayoutParams param =
				new TableRow.LayoutParams(
						android.view.ViewGroup.LayoutParams.FILL_PARENT,
						android.view.ViewGroup.LayoutParams.FILL_PARENT,
				    	1.0f);
		param.setMargins(0, 0, 1, 1);
		

		TextView address = new TextView(this.context);		
		String text = "";
		// A hop with an IP shows the IP in bold green, then the domain on its own line when it is
		// non-empty and differs from the IP, then the probe times; a hop without one shows only a
		// green asterisk.
		if(!node.ip.equals("")) {
			text += "&nbsp;<font color=\"#33dd33\"><b>" + node.ip + "</b></font>";
			if(!node.domain.equals("") && (node.domain.compareTo(node.ip) !=0)) {
				text += "<br/>&nbsp;<b>" + node.domain + "</b>";
			}
			text += "<br/>&nbsp;" + node.times;
		} else {
			text += "&nbsp;<font color=\"#33dd33\"><b>*</b></font>";
		}
		address.setText(Html.fromHtml(text));
		address.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.config.getFontSize());
		address.setTypeface(Typeface.MONOSPACE);
		address.setTextColor(Color.rgb(245, 245, 220));
		address.setBackgroundColor(Color.rgb(0, 0, 0));
		address.setLayoutParams(param);
		// The activity's click listener reads this tag back to get the IP to ping.
		address.setTag(node);
		if(onClickListener != null) {
			address.setOnClickListener(onClickListener);
		}
		
		TableRow.LayoutParams numparam =
				new TableRow.LayoutParams(
						android.view.ViewGroup.LayoutParams.FILL_PARENT,
						android.view.ViewGroup.LayoutParams.FILL_PARENT);
		numparam.setMargins(1, 0, 1, 1);

		TextView num = new TextView(this.context);
		// The number cell has no weight, so it stays as wide as its text.
		num.setText(Html.fromHtml("&nbsp;<b><big>" + Integer.toString(node.num) + "</big></b>&nbsp;"));
		num.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.config.getFontSize());
		num.setTypeface(Typeface.MONOSPACE);
		num.setTextColor(Color.rgb(245, 245, 220));
		num.setBackgroundColor(Color.rgb(0, 0, 0));
		num.setLayoutParams(numparam);

		TableRow tableRow = new TableRow(this.context);
		tableRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
		tableRow.addView(num, 0);
		tableRow.addView(address, 1);
		
    	// The row gets a third column only when ASN lookup is on; the setting is read on each
    	// call, so rows in one table can differ if it changes during a run.
    	if(this.config.getAsnLookup() == true) {
    		TextView asn = new TextView(this.context);
    		asn.setText(Html.fromHtml("&nbsp;<b>" + node.asn + "</b>&nbsp;"));
    		asn.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.config.getFontSize());
    		asn.setTypeface(Typeface.MONOSPACE);
    		asn.setTextColor(Color.rgb(245, 245, 245));
    		asn.setBackgroundColor(Color.rgb(0, 0, 0));
    		asn.setLayoutParams(numparam);
    		tableRow.addView(asn, 2);
    	}
 
    	tableLayout.addView(tableRow);
	}
}
