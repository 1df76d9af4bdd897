/*
 * Worker thread that resolves the target host, then runs either the UDP or the ICMP tracer. Both
 * tracers report hops and the end result through one shared TraceStatus to the handler given by
 * the caller.
 */
package com.ixletra.traceroute;

import android.os.Handler;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class TraceThread extends Thread {
	private Enums.TraceMethod traceMethod;
	private String host;
	
	private UdpTrace udpTrace;
	private IcmpTrace icmpTrace;
	private TraceStatus traceStatus;
	
	private String LOG_TAG = "TRCRT_THREAD";
	
	public TraceThread(Handler handler, Config config, String host) {
		this.host = host;
		this.traceMethod = config.getTraceMethod();
		this.traceStatus = new TraceStatus(handler);
		this.udpTrace = new UdpTrace(config, this.traceStatus);
		this.icmpTrace = new IcmpTrace(config, this.traceStatus);
	}
	
	@Override
	public void run() {
		InetAddress ia;
		try {
			// A resolution failure ends the thread with a TRACE_ERROR, so the activity resets its
			// button.
			ia = InetAddress.getByName(this.host);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			this.traceStatus.send_status("Couldn't resolve " + this.host, Enums.TraceAction.TRACE_ERROR);
			return;
		}
		
		if(traceMethod == Enums.TraceMethod.UDP) {
			// The UDP tracer gets the numeric address, the ICMP tracer the host as typed.
			this.udpTrace.runTraceroute(ia.getHostAddress());
		} else {
			this.icmpTrace.runTraceroute(this.host);
		}
	}

	public void SetInterrupted() {
		// Both tracers are flagged, so whichever one run chose is stopped.
		this.udpTrace.setInterrupted();
		this.icmpTrace.setInterrupted();
	}
}
