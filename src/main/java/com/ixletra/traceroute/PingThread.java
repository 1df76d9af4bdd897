/*
 * Runs the system ping command continuously against one address on its own thread and stores each
 * reply's round-trip time at index sequence number minus one. A timer started once ping launches
 * fires every second. Each tick sends the handler a summary of the list (lost, received,
 * percentage, min, max, average), then marks the slot for the current tick as lost unless a reply
 * already filled it. Later replies overwrite those null slots. Setting is_interrupted stops the
 * reading loop and makes the timer destroy the process and cancel itself.
 */
package com.ixletra.traceroute;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingThread extends Thread {
	private Handler handler;
	private ArrayList<Float> times;
	private String ip;
	private String LOG_TAG = "TRCRT_PT";
	private boolean is_run = false;
	/**
	 * Set by the owner to stop pinging; both the reading loop and the timer poll it.
	 */
	public boolean is_interrupted = false;
	/**
	 * Counts timer ticks; a reply with this index is expected by the current tick, otherwise its
	 * slot is marked null.
	 */
	private int checkId = 0;
	private Process process = null;
	
	public PingThread (Handler handler, String ip) {
		this.handler = handler;
		this.ip = ip;
		times = new ArrayList<Float>();		
	}
	
	private void initStatTimer() {
        Timer myTimer = new Timer();
        // A delay of 0 fires the first tick at once, so slot 0 usually starts as null and is then
        // overwritten by the first reply.
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (is_interrupted) {
                    if (process != null) {
                        try {
                            // run sets process to null after destroying it, which can happen
                            // between the null check and this call.
                            process.destroy();
                        } catch (NullPointerException e) {

                        }
                    }
                    myTimer.cancel();
                } else {
                    if (!is_run) {
                        // Once run has finished, the timer stops without sending a final summary.
                        myTimer.cancel();
                    } else {
                        // Holds the list for the whole tick, so a reply cannot be inserted between
                        // the check and the null slot.
                        synchronized (PingThread.this) {
                            if (times != null && times.size() != 0) {
                                checkReceived();
                            }
                            // With three entries and checkId 3, a null is appended at index 3; if
                            // a reply already grew the list past checkId, nothing is inserted.
                            if (times.size() <= checkId) {
                                insertReq(checkId, null);
                            }
                            checkId++;
                        }
                    }
                }
            }

        }, 0, 1000);
    }
	
	/**
	 * Null entries count as lost: [10.0, null, 20.0] gives Lost 1, Recv 2, Perc 66.666664, Min
	 * 10.0, Max 20.0, Avg 15.0.
	 */
	private void checkReceived() {
        try {
            int lostCount = 0;
            float sum = 0;
            Float avg = null;
            Float min = null;
            Float max = null;

            for (Float req : times) {
                if (req == null) {
                    lostCount++;
                    continue;
                }
                sum += req;
                if (min == null) min = req;
                if (max == null) max = req;
                if (req < min) min = req;
                if (req > max) max = req;
            }
            int recCount = times.size() - lostCount;
            float perc = 100f * recCount / (recCount + lostCount);
            if (recCount != 0) avg = sum / recCount;

            String min_str = "?";
            String max_str = "?";
            String avg_str = "?";
            if (min != null) min_str = min.toString();
            if (max != null) max_str = max.toString();
            if (avg != null) avg_str = avg.toString();

            Message message = new Message();
            // The handler receives the summary as a ready-to-display string in obj.
            message.obj =
                    "Ping: " + ip + "\n\n" +
                            "Lost = " + lostCount + "\n" +
                            "Recv = " + recCount + "\n" +
                            "Perc = " + perc + "%\n" +
                            "Min  = " + min_str + "\n" +
                            "Max  = " + max_str + "\n" +
                            "Avg  = " + avg_str;
            handler.sendMessage(message);
            Log.d(LOG_TAG, "checkId = " + checkId + ";lostCount = "
                    + lostCount + ";RecCount = " + recCount + "; perc = " + perc + "; avg = " + avg);
        } catch (ConcurrentModificationException ignored) {

        }
    }

	/**
	 * Synchronized on this thread object, the same lock the timer tick holds. With two entries and
	 * req_id 5, nulls fill indexes 2 to 4 before the time is added at 5; an existing index is
	 * overwritten in place.
	 */
	private synchronized void insertReq(int req_id, Float time) {
		if (times.size() > req_id) {
			times.set(req_id, time);
		} else {
			// fill empty space
			for (int i=times.size(); i<req_id; i++) {
				times.add(null);
			}			
			times.add(time);
		}
	}
	
	public void run () {
		
		String cmdLine = "ping " + ip;
        try {
        	process = Runtime.getRuntime().exec(cmdLine);
            is_run = true;
            initStatTimer();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = bufferedReader.readLine()) != null && !is_interrupted) {
                // Accepts either icmp_req or icmp_seq: "icmp_seq=3 ttl=57 time=12.4 ms" stores
                // 12.4 at index 2.
                Pattern pattern = Pattern.compile("icmp_[rs]eq=(\\d+).*?time=([\\d\\.]+)");
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    try {
                        int icmp_req = Integer.parseInt(matcher.group(1)) - 1;
                        float time = Float.parseFloat(matcher.group(2));
                        insertReq(icmp_req, time);
                        Log.d(LOG_TAG, "icmp_req = " + icmp_req + "; time=" + time);
                    } catch (NumberFormatException ignored) {

                    }
                }
            }
            process.destroy();
            process = null;
        } catch (IOException e) {
            Log.d(LOG_TAG, "IOException");
        }
        // Clearing is_run makes the next timer tick cancel the timer.
        is_run = false;
	}
}
