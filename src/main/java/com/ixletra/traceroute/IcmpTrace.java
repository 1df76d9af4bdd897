/*
 * Runs a traceroute by starting the system ping command once per TTL and parsing its output for
 * the address of the responding hop. It then pings that address without a TTL limit to collect
 * round-trip times. Each hop goes to TraceStatus as ADD_HOST, and the run ends with a
 * TRACE_COMPLETE or TRACE_ERROR message. setInterrupted may be called from another thread; the
 * volatile flag is checked between hops and while ping output is read.
 */
package com.ixletra.traceroute;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IcmpTrace {
	
	private String LOG_TAG = "TRCRT_ICMP";
	
	private TraceStatus traceStatus;
	private volatile boolean interrupted = false;	
	
	private int ping_count;
	private int maxhops;
	private boolean dnslookup;
	
	/**
	 * Stays null when ASN lookup is disabled, which skips the per-hop whois query.
	 */
	private AsnLookup asnLookup = null;
	
	public IcmpTrace(Config config, TraceStatus traceStatus) {
		this.traceStatus = traceStatus;
		ping_count = config.getAttempts();
		maxhops = config.getMaxhops();
		dnslookup = config.getDnsLookup();
		if (config.getAsnLookup()) {
			asnLookup = new AsnLookup();
		} 
	}	
	
	public void setInterrupted() {
		interrupted = true;
	}
	
	/**
	 * Each loop sends one TTL. With maxhops 30, the last TTL sent is 30; the check runs after the
	 * increment.
	 */
	public void runTraceroute(String host) {
		// pingWithTtl returns true to go on to the next TTL, and false when the destination itself
		// answered or ping could not be started.
		int ttl = 1;
		while (true) {			
			if (pingWithTtl(ttl, host)) { 
				ttl++;
				if (interrupted) {					
					traceStatus.send_status("Trace canceled", Enums.TraceAction.TRACE_ERROR);
					return;
				}
				if (ttl > maxhops) {					
					traceStatus.send_status("Trace stop, "+maxhops+" hops limit reached", Enums.TraceAction.TRACE_ERROR);
					return;
				}
			} else {
				traceStatus.send_status("Trace complete", Enums.TraceAction.TRACE_COMPLETE);
				return;
			}
			
		}
	}
	
	/**
	 * Returns !stop, so a hop that printed no address, or only a time-exceeded reply, keeps the
	 * trace going; an interruption returns true so the caller's flag check ends the trace.
	 */
	private boolean pingWithTtl(int ttl, String host) {
		boolean stop = false;
		boolean exceed = false;

		String domain = "";
		String ip = "";
		
		NodeInfo node = new NodeInfo();		
		node.num = ttl;
		
		/* вызываем команду ping для определенного ttl*/
		Log.d(LOG_TAG, "sendping called, ttl = "+ttl);
		Process process = null;	
		try {
			String exec = ""; 
			if (dnslookup) {
				// -n suppresses reverse DNS, so replies carry only numeric addresses and only the
				// second pattern below can match.
				exec = "ping -c "+ping_count+" -t "+ttl+" "+host;
			} else {
				exec = "ping -n -c "+ping_count+" -t "+ttl+" "+host;
			}
			process = Runtime.getRuntime().exec(exec);			
		} catch (IOException e) {
			e.printStackTrace();
			traceStatus.send_status("Sorry, couldn't find ping utility in your device. Try UDP ping", Enums.TraceAction.TRACE_ERROR);
			return false;
		}
		
		/* читаем вывод, чтобы извлечь ip-адрес ответившего узла */
		if (process != null) {
			BufferedReader rd = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			
			Log.d(LOG_TAG, "Start read ping output, ttl = "+ttl);
			int count = 0;
			try {
				while ((line = rd.readLine()) != null) {
					if (interrupted) {
						process.destroy();
						return true;
					}
					if (count == 0) {
						// first line skip						
						count++;
						Log.d(LOG_TAG, "first line skipped");
						continue;						
					} 
					count++;
					// Only the per-packet reply lines after the header are examined: with
					// ping_count 3, count values 2, 3 and 4 are analyzed and later summary lines
					// are skipped.
					if (count < 2 || count > ping_count + 1) {
						continue;
					}
					Log.d(LOG_TAG, "analyzing line");
					Log.d(LOG_TAG, line);
					
					Pattern pattern = Pattern.compile(".*rom ([A-Za-z0-9\\.\\-]+) \\(([0-9\\.]+)\\)");
					Matcher matcher = pattern.matcher(line);					
					if (matcher.lookingAt()) {
						domain = matcher.group(1);
						ip = matcher.group(2);						
					} else {
						pattern = Pattern.compile(".*rom ([0-9\\.]+)");
						matcher = pattern.matcher(line);						
						if (matcher.lookingAt()) {
							ip = matcher.group(1);							
						}
					}
					
					if (!ip.equals("")) {
						node.ip = ip;
						node.domain = domain;
						// A line with "exceeded" marks an intermediate router; any other line with
						// an address is treated as a reply from the destination.
						if (line.contains("exceeded")) {
							Log.d(LOG_TAG, "Exceeded detected");
							exceed = true;
						} else {
							Log.d(LOG_TAG, "success ping detected");
							stop = true;
						}
						// Stops at the first line that carries an address, so each hop records
						// exactly one address.
						break;
					}						
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (ping_count != 0 && (stop || exceed)) {
			String retval = "";
			String[] times = pingForTime(ip);
			// A null result (ping failed or the trace was interrupted) skips reporting this hop
			// and returns true.
			if (times == null) {
				process.destroy();
				return true;
			}
			// Slots with no reply become "*", so three attempts with the second lost give "12.3,
			// *, 14.1".
			for (int i = 0; i < times.length; i++) {
				if (times[i] == null) {
					times[i] = "*";
				} 		
				
				if (i == times.length - 1) {
					retval += times[i];
				} else {
					retval += times[i] + ", ";
				}
			}
			node.times = retval;
		}
		
		if (asnLookup != null) {		
		    // This also runs for hops without an address; AsnLookup returns "" for an empty
		    // address without any network access.
		    node.asn = asnLookup.getAsnByIp(node.ip);
		}
		traceStatus.send_status(node, Enums.TraceAction.ADD_HOST);
		
		if (process != null) {
			process.destroy();
		}
		
		return !stop;
	}
	
	/**
	 * Waits for ping to exit before reading its output; the array has one slot per attempt, and
	 * slots left unfilled stay null for the caller to show as "*".
	 */
	private String[] pingForTime(String host) {		
		
		int times_count = 0;
		String[] times = new String[ping_count];
		Process process;	
		
		Log.d(LOG_TAG, "Ping called");
		try {			
			process = Runtime.getRuntime().exec("ping -n -c "+ping_count+" "+host);
			process.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		BufferedReader rd = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		
		int count = 0;
		try {
			while ((line = rd.readLine()) != null) {
				Log.d(LOG_TAG, line);				
				if (interrupted) {
					return null;
				}
				if (count == 0) {
					// first line skip						
					count++;
					Log.d(LOG_TAG, "first line skipped");
					continue;						
				} 
				count++;
				
				Pattern pattern = Pattern.compile(".*from ([0-9\\.]+).*time=([0-9\\.]+) ms");
				Matcher matcher = pattern.matcher(line);					
				if (matcher.lookingAt()) {
					String time = matcher.group(2);
					times[times_count] = time;
					times_count++;	
					if (times_count == ping_count) {
						break;
					}
				} 				
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	
		process.destroy();
		return times;
	}

}
