/*
 * Kinds of trace status messages, and trace methods stored as preference strings.
 */
package com.ixletra.traceroute;

public class Enums {
	public enum TraceAction {
		ADD_HOST,
		TRACE_COMPLETE,
		TRACE_ERROR,
	}
	
	public enum TraceMethod {
		ICMP,
		UDP
	}
}
