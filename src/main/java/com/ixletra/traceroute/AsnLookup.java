/*
 * Finds the origin AS of an IP address by sending the address as one line to a whois server on TCP
 * port 43 and returning the value of the first reply line that contains "origin:". It returns an
 * empty string when no such line arrives or an I/O error occurs. The server address lives in a
 * static field shared by every instance, and each call opens and closes its own socket.
 */
package com.ixletra.traceroute;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

public class AsnLookup {
	/**
	 * Built on first use, and again while the server name does not resolve, then shared by every
	 * instance, so a resolved name is not looked up again.
	 */
	private static InetSocketAddress RadbAddr = null;	
	
	private String LOG_TAG = "TRCRT_ASN";
	private String RadbServer = "whois.radb.net";
	private int RadbPort = 43;
	private int soTimeout = 2000;
		
	public String getAsnByIp(String ip) {
		String retVal = "";
		// An empty address returns at once without opening a socket.
		if (ip.equals("")) {
			return retVal;
		}
		
		// The InetSocketAddress constructor tries to resolve the name; if that failed, the next
		// call builds it again.
		if (RadbAddr == null || RadbAddr.isUnresolved()) {
			RadbAddr = new InetSocketAddress(RadbServer, RadbPort);
		}
				
		Socket requestSocket = new Socket();
		
		Log.d(LOG_TAG, "Search ASN for ip: "+ip);
		try {
			requestSocket.setSoTimeout(soTimeout);
			requestSocket.connect(RadbAddr);
			InputStreamReader isr = new InputStreamReader(requestSocket.getInputStream());
			OutputStreamWriter osr = new OutputStreamWriter(requestSocket.getOutputStream());
			
			BufferedReader readbuf = new BufferedReader (isr);
			osr.write(ip+"\r\n");
			osr.flush();
			
			String line = "";
			while ((line = readbuf.readLine()) != null) {
				if (line.contains("origin:")) {
					// For a reply line "origin:  AS64500" this yields "AS64500".
					retVal = line.replace("origin:", "").trim();
					Log.d(LOG_TAG, "ASN: "+retVal);
					break;
				}
			}
			
			isr.close();
			osr.close();
			requestSocket.close();
			
			return retVal;
		} catch (IOException e) {
			e.printStackTrace();
			try {
				requestSocket.close();
			} catch (IOException ignored) {
			}
		}
		return "";
	}

}
