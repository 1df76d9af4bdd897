/*
 * Main screen of a traceroute tool: the user enters a host and taps the button to start or stop a
 * trace. Each reported hop becomes a table row and a line in a plain-text log that the share menu
 * item sends. A TraceThread does the work off the UI thread and reports through the Handler built
 * in initHandler, which runs on the main thread, so all view updates happen there. The trace field
 * is non-null only while a trace is treated as running; the button handler, the end messages,
 * onDestroy and the quit item each check or clear it. Tapping a hop row opens a dialog that pings
 * that hop's IP.
 */
package com.ixletra.traceroute;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

public class TraceActivity extends Activity
{
	private String LOG_TAG = "TRCRT_TA";

	private EditText inText;
	private Button button;
	private Handler handler;
	/**
	 * Running trace thread, or null when idle; while it is non-null the button acts as Stop.
	 */
	private TraceThread trace = null;
	private Config config;
	private TableLayout tableLayout;
	private TraceView traceView;
	private IntentSender intentSender;
	/**
	 * Plain-text copy of the hops shown, built by logElement and reset at each new trace; empty
	 * means there is nothing to share.
	 */
	private StringBuilder alltext = new StringBuilder();

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
    	// The UDP method runs an external traceroute binary, so it is copied into place when
    	// missing; if that fails, UDP mode is refused later in onButtonClick.
    	if(!TracerouteInstaller.isTracerouteInstalled()) {
    		TracerouteInstaller.installExecutable(getApplicationContext());
    	}
        
    	tableLayout = (TableLayout)findViewById(R.id.tableLayout);
        this.inText = (EditText)findViewById(R.id.edittext);
        this.button = (Button)findViewById(R.id.button);
        if(this.trace != null) {
        	this.button.setText("Stop trace");
        }
        this.config = new Config(this);
        
        this.traceView = new TraceView(getBaseContext(), this.config, tableLayout);
        this.intentSender = new IntentSender(this);
        initHandler();
    }
    
	private void initHandler() {
        // A no-argument Handler binds to the Looper of the thread that creates it, here the main
        // thread, so worker messages are handled where views may be touched.
        handler = new Handler() {
        	@Override
        	public void handleMessage(Message msg) {
        		// msg.what carries the action's ordinal as set by TraceStatus.send_status, so it
        		// maps straight back to the enum constant.
        		Enums.TraceAction action = Enums.TraceAction.values()[msg.what];
        		if(action == Enums.TraceAction.ADD_HOST) {
	        		// Each row's click listener reads back the NodeInfo that TraceView stored as
	        		// the view tag to find which hop to ping.
	        		traceView.addElement((NodeInfo)msg.obj, new View.OnClickListener() {
	        			public void onClick(View view) {
	        				showPingDialog(((NodeInfo)view.getTag()).ip);
	        			}
	        		});
	        		logElement((NodeInfo)msg.obj);
        		}
        		// Both end actions carry a String in msg.obj, shown as a toast; clearing trace
        		// lets the next button press start a new trace.
        		if((action == Enums.TraceAction.TRACE_COMPLETE) || (action == Enums.TraceAction.TRACE_ERROR)) {
        			TraceActivity.this.button.setText("Trace");
        			trace = null;
        			Toast toast = Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_SHORT);
        	    	toast.show();
        		}
        		super.handleMessage(msg);
        	}
        };
	}
	
	/**
	 * Appends one hop as a line followed by a blank line; for example hop 3 with no IP and empty
	 * domain, times and ASN gives "3. *". Other fields follow "; " only when non-empty, and the
	 * domain is skipped when it just repeats the IP.
	 */
	private void logElement(NodeInfo node) {
		alltext.append(node.num);
		alltext.append(". ");
		if(!node.ip.equals("")) {
			alltext.append(node.ip);
		} else {
			alltext.append("*");
		}
		if(!node.domain.equals("") && (!node.domain.equals(node.ip))) {
			alltext.append("; ");
			alltext.append(node.domain);
		}
		
		if(!node.times.equals("")) {
			alltext.append("; ");
			alltext.append(node.times);
		}
		if(!node.asn.equals("")) {
			alltext.append("; ");
			alltext.append(node.asn);
		}
    	alltext.append("\n\n");
	}

	/**
	 * Handler for the ping dialog, created on the main thread so the ping thread's String results
	 * can replace the dialog text directly.
	 */
	private Handler initPingHandler(final TextView ping_view) {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				ping_view.setText((String)msg.obj);
				super.handleMessage(msg);
			}
		};
	}
    
    private void showPingDialog(String ip) {
    	// Rows for hops that did not answer have no IP, so clicking them does nothing.
    	if(ip.equals("")) {
    		return;
    	}
    	LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);    	
    	View layout = inflater.inflate(R.layout.ping_dialog, (ViewGroup)findViewById(R.id.ping_root));

    	TextView ping_view = (TextView)layout.findViewById(R.id.ping_view);
    	final PingThread ping = new PingThread(initPingHandler(ping_view), ip);
    	ping.start();

    	// The trailing blank lines give the text view room for later output from the start.
    	ping_view.setText("Ping: " + ip + "\n\n\n\n\n\n\n");
    	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
         	   // Both OK and cancel set the ping thread's is_interrupted flag, so closing the
         	   // dialog either way reaches the thread.
         	   ping.is_interrupted = true;
         	   dialog.cancel();
            }
  		});
  		
  		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
  			public void onCancel(DialogInterface dialog) {
  				ping.is_interrupted = true;
  			}
  		});
  		
  		
		AlertDialog alert = builder.create();
		alert.show();
		
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	Log.d(LOG_TAG, "Screen rotate");
    }
    
    public void onButtonClick(View target) {
    	// Stopping sets the flag on the worker and clears trace at once; the worker may still send
    	// a final "Trace canceled" message when it next reads output.
    	if(this.trace != null) {
    		this.trace.SetInterrupted();
    		this.button.setText("Trace");
    		this.trace = null;
    	} else {
    		String host = this.inText.getText().toString().trim();
    		// Previous results are cleared before the host is checked, so even an empty entry
    		// wipes the last trace.
    		alltext = new StringBuilder();
    		tableLayout.removeAllViews();
    		
    		if(host.length() == 0) {
    	    	Toast toast = Toast.makeText(getApplicationContext(), "enter host for traceroute", Toast.LENGTH_SHORT);
    	    	toast.show();
    		} else {
    			// UDP mode needs the external binary; ICMP mode proceeds without it.
    			if(this.config.getTraceMethod().equals(Enums.TraceMethod.UDP) && (!TracerouteInstaller.isTracerouteInstalled())) {
    				Toast.makeText(getApplicationContext(), "Couldn't install traceroute. Sorry, UDP mode is unavailable", Toast.LENGTH_SHORT).show();
    			} else {
					// The host is saved as the default so onStart can refill the field.
					this.config.saveDefServer(host);
					this.trace = new TraceThread(handler, this.config, host);
					this.trace.start();
					this.button.setText("Stop trace");
    			}
			}
    	}
    }
    
    @Override
    protected void onDestroy() {
    	// An unfinished trace is flagged to stop so it does not keep running after the screen is
    	// gone.
    	if(this.trace != null) {
    		Log.d(LOG_TAG, "sending the interrupt!");
    		this.trace.SetInterrupted();
    	} else {
    		Log.d(LOG_TAG, "couldnt send the interrupt!");
    	}
    	super.onDestroy();
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.quit:
            	if(this.trace != null) {
            		this.trace.SetInterrupted();
            		Log.d(LOG_TAG, "Set thread interrupt status");
            	}
            	finish();
            	break;
            case R.id.options:
				Intent i = new Intent (getBaseContext(), Preferences.class);
				startActivity(i);
                break;
            case R.id.share:
            	// Share is refused until at least one hop has been logged.
            	if(this.alltext.toString().equals("")) {
            		Toast.makeText(getApplicationContext(), "Start trace first", Toast.LENGTH_SHORT).show();
            	} else {
	            	this.intentSender.shareText(
	            			"Share this trace", 
	            			"Trace to " + this.inText.getText().toString(),
	            			this.alltext.toString());
            	}
            	break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_menu, menu);
        return true;
    }

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(LOG_TAG, "OnStart");
		// Settings are reloaded each time the screen becomes visible, such as on return from
		// Preferences; TraceView reads font size and the ASN setting from this same Config
		// instance on each row it adds.
		this.config.loadConfig();
		this.inText.setText(this.config.getDefServer());
	}
}
