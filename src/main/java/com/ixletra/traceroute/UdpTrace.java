/*
 * Runs the external traceroute binary against a numeric address and parses its output line by line
 * into NodeInfo hops. Each hop goes to the UI as an ADD_HOST message, and the run ends with
 * TRACE_COMPLETE or TRACE_ERROR. Settings are copied from Config at construction. The interrupted
 * flag is volatile because the UI thread sets it while runTraceroute reads it on the worker.
 */
package com.ixletra.traceroute;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UdpTrace {
	private TraceStatus traceStatus;
	private int ping_count;
	private int maxhops;
	private boolean dnslookup;  
	private int port = 33434;
    private volatile boolean interrupted = false;
    /**
     * Null unless ASN lookup was enabled; runTraceroute skips the lookup when null.
     */
    private AsnLookup asnLookup = null;

	private String LOG_TAG = "TRCRT_UDP";
	
	public UdpTrace(Config config, TraceStatus traceStatus) {
		this.traceStatus = traceStatus;
		this.ping_count = config.getAttempts();
		this.maxhops = config.getMaxhops();
		this.dnslookup = config.getDnsLookup();  
		this.port = config.getPort();
		if(config.getAsnLookup()) {
			this.asnLookup = new AsnLookup();
		}
	}
	
    public void setInterrupted() {
    	this.interrupted = true;
    }
    
    public void runTraceroute(String ip) {

    	Log.d(this.LOG_TAG, "run_traceroute");
		try {
			// -n keeps the binary from resolving names, since reverse lookups happen here when
			// enabled; -m, -q and -p pass max hops, probes per hop and the base port.
			String cmdLine = TracerouteInstaller.getTraceroutePath()
				+ " " + ip + " -n -m " + this.maxhops + " -q " + this.ping_count + " -p " + this.port;
			Log.d(LOG_TAG, cmdLine);
			Process p = Runtime.getRuntime().exec(cmdLine);
			BufferedReader rd = new BufferedReader(new InputStreamReader(p.getInputStream()));
			int cnt = 0;
			while(true) {
				String line = rd.readLine();
				if(line == null) {break;}
				Log.d(LOG_TAG, line);
				// The flag is only seen when a new line arrives, so a cancel takes effect at the
				// next output line; the process is killed and the cancel is reported as
				// TRACE_ERROR.
				if(this.interrupted) {
					p.destroy();
					this.traceStatus.send_status("Trace canceled", Enums.TraceAction.TRACE_ERROR);
				    return;
				}
				cnt++;
				// the first line is the traceroute header
				if(cnt == 1) {
					continue;
				}
				// Splitting on dotted-quad addresses leaves the hop number in parts1[0] and, in
				// parts1[i], the text after the i-th address up to the next one; more than one
				// part means the line holds at least one address.
				String parts1[] = line.split("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+");
				if(parts1.length > 1) {
					String num = parts1[0];
					num = num.replaceAll(" ", "");
					// Asterisks before the first address come from probes that timed out; they are
					// stripped so only the number remains.
					num = num.replaceAll("\\*", "");
					Pattern p1 = Pattern.compile("([0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+)");
					Matcher m = p1.matcher(line);
					int i = 0;

					// A line can list several addresses when probes of one hop were answered by
					// different routers; each becomes its own hop with the same number.
					while(m.find()) {
			    		i++;
			    		String host_ip = m.group(0);
			    		// Turns raw probe text into a comma list: for "  1.234 ms  1.456 ms *",
			    		// collapsing spaces, mapping " ms" to ", " and " *" to "*, ", then
			    		// dropping the leading space and trailing comma gives "1.234,  1.456, *".
			    		String times = parts1[i].replaceAll(" +", " ")
				    	    .replaceAll(" ms", ", ")
				    	    .replaceAll(" \\*", "*, ")
				    	    .replaceAll("^ ", "")
				    	    .trim()
				    	    .replaceAll(",$", "")
				    	    ;

				    	NodeInfo node = new NodeInfo();
			    		try {
				    	    node.num = Integer.parseInt(num);
			    		} catch (NumberFormatException e) {
			    			node.num = 0;
			    		}
				    	node.ip = host_ip;
				    	if(this.asnLookup != null) {
				    		node.asn = this.asnLookup.getAsnByIp(host_ip);
				    	}
				    	node.times = times;

				    	if(this.dnslookup) {
				    		// The reverse lookup runs here on the worker thread and blocks it for
				    		// each address.
				    		node.domain = InetAddress.getByName(host_ip).getHostName();
				    	}
				    	this.traceStatus.send_status(node, Enums.TraceAction.ADD_HOST);
			    	}
					
					
				} else {
					// A line with no address, where every probe timed out, is sent with only its
					// hop number set.
					String parts[] = line.split("  ");
					if(parts.length > 0) {
						String num = parts[0];
						num = num.replaceAll(" ", "");
				    	NodeInfo node = new NodeInfo();
			    		try {
				    	    node.num = Integer.parseInt(num);
			    		} catch (NumberFormatException e) {
			    			node.num = 0;
			    		}
				    	this.traceStatus.send_status(node, Enums.TraceAction.ADD_HOST);
					}
				}
			}
			// After output ends the process is waited for and destroyed, then TRACE_COMPLETE is
			// sent; any exception instead ends the run with TRACE_ERROR carrying its message.
			p.waitFor();
			p.destroy();
		} catch (Exception e) {
            Log.d(LOG_TAG, "run_traceroute: " + e.getMessage());
			this.traceStatus.send_status("Trace failed: " + e.getMessage(), Enums.TraceAction.TRACE_ERROR);
			return;
		}
		this.traceStatus.send_status("Trace complete", Enums.TraceAction.TRACE_COMPLETE);
    }
}
