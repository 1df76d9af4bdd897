/*
 * One hop's report; string fields start empty rather than null.
 */
package com.ixletra.traceroute;

public class NodeInfo {
	public int num; /* Номер скачка ttl */
	public String ip = "";
	public String domain = "";
	public String times = "";
	public String asn = "";
}
