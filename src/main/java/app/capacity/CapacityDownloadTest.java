/*
 * Measures the device's download throughput. In manual mode a ping run first sets the latency and
 * reply count; auto mode skips it. One download thread starts, and a sample of the device-wide
 * received-byte count taken about three seconds in decides whether one or three more threads join
 * or the test continues on one thread. A control thread runs launchMainControl, which starts
 * threads and arms the timers, while the calling thread runs monitorDownload and publishes
 * progress each second. Both loops, the timers and the download threads share the static
 * TrafficStats snapshots, timestamps and the stopRequested flag that ends everything.
 */
package app.capacity;

import android.content.Context;
import android.net.TrafficStats;
import android.text.TextUtils;
import android.util.Log;

import com.ixnebex.myspeed.R;
import com.ixnebex.myspeed.common.NPTApplication;
import com.ixnebex.myspeed.common.TestState;
import com.ixnebex.myspeed.common.Utils;
import com.ixnebex.myspeed.model.Command;
import com.ixnebex.myspeed.model.Param;
import com.ixnebex.myspeed.services.ScriptRunnerService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

/*
HTTP download capacity test: pings a host first, then downloads with one or more threads
and reports the measured throughput.
*/
public class CapacityDownloadTest extends BaseTest
{
    private static final String DEBUG_TAG = "CapacityDLTest3";

    private String fileName = "";
    private String targetPath = ""; // target dir on the local device
    private String sourcePath = ""; // URL to download from
    /**
     * Static and left alone by resetState, so a host chosen in one run stays for the next unless a
     * ping preference replaces it.
     */
    public static String pingHost = "google.com";
    private long fileSize = 0;
    private int transferTimeout = 0; // ms
    private int connectTimeout = 0;
    /**
     * These snapshots are static, so every instance and thread shares them: start is taken on the
     * first control pass, speedCheck at the speed sample, threadsStart when extra threads launch
     * and end when the finishing timer fires.
     */
    private static long startTimeMillis;
    private static long speedCheckTimeMillis;
    private static long threadsStartTimeMillis;
    private static long endTimeMillis;
    private static long startRxBytes;
    private static long speedCheckRxBytes;
    private static long threadsStartRxBytes;
    private static long endRxBytes;
    /**
     * Highest download-thread index started so far; -1 means none, so the first control pass
     * starts thread 0.
     */
    private int lastThreadIndex = -1;
    /**
     * Extra threads picked by the speed sample: 0, 1 or 3. Threads 0 through threadCount run, so
     * the Input value reports threadCount + 1, for example 4 when this is 3.
     */
    private int threadCount = 0;
    private static long downloadSpeed=0;
    /**
     * Counts the sampling timer's ticks that are not speed samples; at 10 the timer cancels
     * itself.
     */
    public static int pingCount = 0;
    /**
     * Reply count from the parsed ping summary; it stays 0 in auto mode, where no ping runs.
     */
    public static float packetsReceived = 0.0f;
    private Timer timer = new Timer();
    /**
     * Length of the measuring window each finishing timer waits; auto mode replaces it with the
     * configured duration in seconds times 1000.
     */
    private static int testDurationMillis = 10000;
    private float totalLatency = 0.0f;
    private int pingPayloadTotal=0;
    private static boolean firstLoop = true;
    /**
     * Set by the 3000 ms timer in startDownload and cleared by the sampling timer, which then
     * takes one speed sample.
     */
    private static boolean speedSampleDue = false;
    /**
     * When set, the control loop arms a single-thread finishing timer once and then clears the
     * flag.
     */
    private boolean singleThreadFallback = false;
    public static float latencyMs = 40000.0f; //set large value in start
    private int progressPercent=1;

    /**
     * Shared by all download threads, so only the first thread to receive data reports time to
     * first byte.
     */
    private boolean awaitingFirstByte = true;
    private long requestStartTime;

    private static int samplePeriodMillis = 1000; // new data every 1000

    /**
     * Volatile because the sampling timer thread reads it while runPing sets it on the test
     * thread.
     */
    volatile boolean isPinging = false;

    public CapacityDownloadTest(Context context, Command command, int index)
    {
        super(context, command, index);
    }

    // Publishes progress and current speed every second until the test ends or the download fails
    private void monitorDownload() {
        // Runs on the thread that called startDownload and blocks it until the test ends; any
        // exception ends the loop silently.
        try {
            while (true) {
                if (!NPTApplication.logsDisabled)
                    Log.i(DEBUG_TAG, "repeating while");
                Thread.sleep(1000);
                Utils.logDebug("DL checkAndFinishTimeBoundTest: mIsAbortRequested = " + stopRequested
                        + "; ScriptRunnerService.mCurrTestIndex: " + ScriptRunnerService.currTestIndex);
                // Final report once the test index is -1 or any stop path has set stopRequested.
                if (ScriptRunnerService.currTestIndex == -1 || stopRequested) {
                    putParam(6, "Input", String.valueOf(threadCount + 1) + ":" + sourcePath + "," + pingHost);
                    putParam(2, "Status", String.valueOf(TestState.FINISHED));
                    putParam(3, "Progress", String.valueOf(100));
                    putParam(4, "sysState", Utils.getSystemState(context));
                    // When packetsReceived is 0 the float division gives NaN or infinity instead
                    // of throwing, and the int cast turns that into a number.
                    int avgLatency = (int) (totalLatency / packetsReceived);
                    // With ten 64-byte pings, 7 replies give 7*64/640 = 0.7, times 100 is 70, so
                    // the loss is 30; 0 replies give 100.
                    float totalLossPercent = (100 - ((packetsReceived * 64) / 640) * 100);
                    if (!NPTApplication.logsDisabled)
                        Log.d(DEBUG_TAG, "avgLatencyFinal=" + avgLatency + "; totalLossPercent=" + totalLossPercent);
                    Utils.setIntPref(context, "no_of_threads", threadCount);
                    // Loss is exactly 100 only when packetsReceived is 0, which includes every
                    // auto run.
                    if (totalLossPercent == 100) {
                        Utils.setBooleanPref(context, "all_pings_failed", true);
                    } else {
                        Utils.setBooleanPref(context, "all_pings_failed", false);
                    }
                    if (auto && !NPTApplication.logsDisabled)
                        Log.d(DEBUG_TAG, "DL speed: " + downloadSpeed);
                    listener.onResult(outputParams);
                    return;
                }

                int elapsed = (int) (System.currentTimeMillis() - startTimeMillis);
                // no data received between the speed check and the thread start: network failure
                if (endTimeMillis != 0 && elapsed >= endTimeMillis - startTimeMillis && threadsStartRxBytes - speedCheckRxBytes == 0) {
                    // The first check returns as soon as stopRequested is up, so this branch is
                    // reached only while a finishing timer has set endTimeMillis but not yet the
                    // stop flag.
                    stopRequested = true;
                    errorMessage = context.getString(R.string.test_network_fail);
                    putParam(6, "Input", String.valueOf(threadCount + 1) + ":" + sourcePath + "," + pingHost);
                    putParam(2, "Status", String.valueOf(TestState.FINISHED));
                    putParam(3, "Progress", String.valueOf(100));
                    putParam(5, "Error cause", errorMessage);
                    putParam(4, "sysState", Utils.getSystemState(context));
                    int avgLatency = (int) (totalLatency / packetsReceived);
                    float totalLossPercent = (100 - ((packetsReceived * 64) / 640) * 100);
                    if (!NPTApplication.logsDisabled)
                        Log.d(DEBUG_TAG, "t4-avgLatencyFinal=" + avgLatency + "; totalLossPercent=" + totalLossPercent);
                    Utils.setIntPref(context, "no_of_threads", threadCount);
                    if (auto && !NPTApplication.logsDisabled)
                        Log.d(DEBUG_TAG, "DL speed: " + downloadSpeed);
                    listener.onResult(outputParams);
                    return;
                }

                long currentTime = System.currentTimeMillis();
                long timeDiff = currentTime - startTimeMillis;
                long currentDataConsumed = TrafficStats.getTotalRxBytes();
                // Until the first control pass records startRxBytes, the byte difference stays 1,
                // so early ticks report almost nothing.
                long dataDiff = 1;
                if (startRxBytes != 0) {
                    dataDiff = currentDataConsumed - startRxBytes;
                }
                float currentSpeed = 0.0f;
                if (timeDiff != 0) {
                    // The product is worked out as a long before it is stored, giving kilobits per
                    // second: for example, 5,000,000 bytes in 4000 ms gives 8*5,000,000/4000 =
                    // 10,000 Kbps.
                    currentSpeed = 8 * dataDiff / timeDiff;
                }
                if (!NPTApplication.logsDisabled)
                    Log.d(DEBUG_TAG, "dataDiff=" + dataDiff + "; currentDataCOnsumed=" + currentDataConsumed + "bytesOne=" + startRxBytes);
                if (!NPTApplication.logsDisabled)
                    Log.d(DEBUG_TAG, "timeDiff=" + timeDiff + "; currentTime=" + currentTime + "timeOne=" + startTimeMillis);

                // Progress starts at 1 and rises 5 per one-second tick. On the 20th tick it
                // reaches 101, is capped at 100 and sets stopRequested, which ends the test even
                // if no speed timer has fired.
                progressPercent += 5;
                if (progressPercent > 100) {
                    progressPercent = 100;
                    stopRequested = true;
                }
                putParam(3, "Progress", String.valueOf(progressPercent));
                putParam(2, "Status", String.valueOf(TestState.RUNNING));
                putParamWithUnit(7, "Data throughput", String.valueOf(currentSpeed), "Kbps");
                if (!NPTApplication.logsDisabled)
                    Log.i(DEBUG_TAG, "current speed is: " + currentSpeed);
                listener.onResult(outputParams);
            }
        } catch (Exception ex) {
            if (!NPTApplication.logsDisabled) {
                ex.printStackTrace();
            }
        }
    }

    // Download file from source path
    private void downloadFile() {
      // launchMainControl names each thread "D<millis>,<index>", so the part after the comma is
      // the index.
      int threadNumber = Integer.valueOf(Thread.currentThread().getName().split(",")[1]);
      if (!NPTApplication.logsDisabled)
    	  Log.i(DEBUG_TAG, "download: " + threadNumber);
      try {
        File directory = new File(targetPath);
        if (!directory.exists())
          directory.mkdirs();
        // All threads share this name and directory, so they open the same file.
        if(TextUtils.isEmpty(fileName)) {
        	fileName = "httpDownTestFile";
        }
        File file = new File(directory, fileName);
        URL url = new URL(sourcePath);
        URLConnection conn = url.openConnection();
        // Auto mode sets both timeouts to the test duration, and manual mode takes them from the
        // input params; URLConnection treats 0 as no timeout.
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(transferTimeout);
        conn.connect();

        // Each thread that connects before any data has arrived restarts this clock, so time to
        // first byte is measured from the latest such connect.
        if(awaitingFirstByte){
            requestStartTime = System.currentTimeMillis();
        }
        // input stream to read file - with 1k buffer
        InputStream input = new BufferedInputStream(conn.getInputStream(), 1024);

        // Output stream to write file
        OutputStream output = new FileOutputStream(file.getAbsolutePath());

        byte data[] = new byte[1024];
        long beginTime = System.currentTimeMillis();
        // The speed figures come from the device-wide TrafficStats counters, not from counting
        // bytes read here.
        while ((input.read(data)) != -1) {
        	try {
                if (awaitingFirstByte){
                    awaitingFirstByte = false;
                    long timeTakenFirstByte = System.currentTimeMillis() - requestStartTime;
                    if (!NPTApplication.logsDisabled) Log.i(DEBUG_TAG, "Time to first byte: " + timeTakenFirstByte);
                    putParamWithUnit(9, "TimeTaken", String.valueOf(timeTakenFirstByte), "ms");
                    listener.onResult(outputParams);
                }

                long currTime = System.currentTimeMillis();
                // This is measured from this thread's own start of reading; with the default
                // 10,000 ms duration a thread gives up after 20,000 ms.
                long diffTime = currTime - beginTime;
                // Each thread stops on stopRequested, which the end of the measuring window sets, or
                // 10,000 ms after the test's duration has passed, whichever comes first.
                if (stopRequested || (diffTime > testDurationMillis + 10000)) {
                    output.flush();

                    // closing streams
                    output.close();
                    input.close();
                    break;
                }

			} catch (Exception ex) {
				// A failure inside the stop check is logged and reading goes on with the next
				// chunk.
				if (!NPTApplication.logsDisabled){
					ex.printStackTrace();
				}
				continue;
			}
        }
        // Reached when the stream ends or after the break; the streams are closed again.
        output.close();
        input.close();
      } catch (Exception e) {
    	// A failed connect or read stores the message as the error cause, while the other threads
    	// and both loops keep running.
    	if (!NPTApplication.logsDisabled)  
        Log.i(DEBUG_TAG, "Exception: " + e.getMessage() + " in thread index" + threadNumber);
        errorMessage = "Error: " + e.getMessage();
        if(!TextUtils.isEmpty(errorMessage)) {
        	putParam(5, "Error cause", errorMessage);
        }
        if (!NPTApplication.logsDisabled){
        	e.printStackTrace();
        }
      }
    }
    
    /**
     * Expects the quiet-mode summary, with the packet line at index 3 and the rtt line at index 4.
     * Output with fewer lines or fields throws out of this method and out of runPing.
     */
    private void parsePingOutput(String pingOutput) {
			String tmpArray[] = pingOutput.split("\n");

			// For example, "10 packets transmitted, 9 received, 10% packet loss, time 1804ms"
			// splits into pieces whose first words are 10 and 9, and "10% packet loss" splits at
			// "% " to give 10.
			String packetsArr[] = tmpArray[3].split(", ");
			String packetTransmitted[] = packetsArr[0].split(" ");
			int transmitted = Utils.parseInt(packetTransmitted[0]);

			String packetReceived[] = packetsArr[1].split(" ");
			int received = Utils.parseInt(packetReceived[0]);

			String packetLossStat[] = packetsArr[2].split("% ");
			int packetsLoss = Utils.parseInt(packetLossStat[0]);

			// The transmitted count is only logged: the static pingCount stays the sampling
			// timer's tick count.
			packetsReceived = received;

			// For example, "rtt min/avg/max/mdev = 10.1/12.3/15.0/1.2 ms" splits on spaces so that
			// field 3 is "10.1/12.3/15.0/1.2"; the first slash field, 10.1 (the minimum), becomes
			// the latency.
			String latencyArr[] = tmpArray[4].split(" ");
			String rttArr[] = latencyArr[3].split("/");
			float rtt = Utils.parseFloat(rttArr[0]);
			latencyMs = rtt;

			putParamWithUnit(8, "Latency", String.valueOf(rtt), "ms");

			if (!NPTApplication.logsDisabled)Log.d(DEBUG_TAG, "rtt=" + rtt + "; packetLoss=" + packetsLoss + "; packetReceived="
					+ received + "; packetTransmitted=" + transmitted);
    }

    /**
     * Runs on the "dL" thread. Each second it starts any download threads up to threadCount and
     * arms the finishing timer; once stopped, it writes the final params.
     */
    private void launchMainControl(){

        // Baseline for time to first byte; downloadFile may restart it.
        requestStartTime = System.currentTimeMillis();

        while(true){
          //update this global variable to increase state - so will show progressbar when test is running
          Utils.logDebug("DL launchMainControl: mIsAbortRequested = " + stopRequested
                  +"; ScriptRunnerService.mCurrTestIndex: "+ScriptRunnerService.currTestIndex);
          // Abort, the progress cap and the finishing timers all set stopRequested. A
          // currTestIndex of -1 also ends the loop.
          if(ScriptRunnerService.currTestIndex == -1 || stopRequested) {
            break;
          }
          try {
            // The first download thread therefore starts about one second after startDownload.
            Thread.sleep(1000);
            // True on the first pass (-1 < 0), and again once the speed sample raises threadCount
            // above the last started index.
            if(lastThreadIndex < threadCount){
              
              // The whole-test baseline is taken once, just before thread 0 starts, and is used by
              // monitorDownload and the speed sample.
              if(firstLoop){
                startTimeMillis = System.currentTimeMillis();
                startRxBytes = TrafficStats.getTotalRxBytes();
                if (!NPTApplication.logsDisabled) Log.i(DEBUG_TAG, "timeOne: " + startTimeMillis + " BytesOne: " + startRxBytes);
              }

              // For example, after thread 0 with threadCount 3, this starts threads 1, 2 and 3.
              for(int i = lastThreadIndex+1; i <= threadCount; i++){
                if (!NPTApplication.logsDisabled) Log.i(DEBUG_TAG, "Starting thread: " + i);
                Thread thread = new Thread(new Runnable() {
                  public void run() {
                    if (!NPTApplication.logsDisabled) Log.i(DEBUG_TAG, "timeDown=" + System.currentTimeMillis());
                    downloadFile();
                  }
                });
                thread.setName("D"+ System.currentTimeMillis() + "," + String.valueOf(i));
                thread.start();
              }
              
              if(!NPTApplication.logsDisabled) Log.i(DEBUG_TAG, "thread_count:" + threadCount);
              // threadCount is 0 on the first pass, so this timer is armed only after the sample
              // adds threads, and the window starts when they launch.
              if(threadCount > 0) {
            	  threadsStartRxBytes = TrafficStats.getTotalRxBytes();
                  threadsStartTimeMillis = System.currentTimeMillis();
                  if (!NPTApplication.logsDisabled) Log.i(DEBUG_TAG, "timeThree: " + threadsStartTimeMillis + " bytesThree: " + threadsStartRxBytes);
                  // Fires once after testDurationMillis and sets stopRequested, which stops
                  // monitorDownload, this loop and every download thread.
                  Timer endSpeedCheckTimer = new Timer();
                  endSpeedCheckTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                      endRxBytes = TrafficStats.getTotalRxBytes();
                      endTimeMillis = System.currentTimeMillis();
                      if (!NPTApplication.logsDisabled) Log.i(DEBUG_TAG, "timeFour: " + endTimeMillis + " bytesFour: " + endRxBytes);
                      int duration = (int) (endTimeMillis - threadsStartTimeMillis);
                      // For example, 12,500,000 bytes over 10,000 ms gives 12,500,000*8/10,000 =
                      // 10,000 Kbps.
                      downloadSpeed = (endRxBytes - threadsStartRxBytes) * 8 / duration;
                      if (!NPTApplication.logsDisabled)
                        Log.i(DEBUG_TAG, "Multithread Speed: " + downloadSpeed + ";time=" + duration);

                      Utils.logDebug("DL Test Multithread Speed: " + downloadSpeed + ";time=" + duration);

                      putParam(2, "Status", String.valueOf(TestState.FINISHED));
                      putParam(3, "Progress", String.valueOf(100));
                      putParamWithUnit(7, "Data throughput", String.valueOf(downloadSpeed), "Kbps");
                      int avgLatency = (int) (totalLatency / packetsReceived);
                      float totalLossPercent = (100 - ((packetsReceived * 64) / 640) * 100);

                      if (!NPTApplication.logsDisabled)
                        Log.d(DEBUG_TAG, "avgLatencyFinal=" + avgLatency + "; totalLossPercent=" + totalLossPercent);

                      Utils.setIntPref(context,  "no_of_threads", threadCount);
                      if (downloadSpeed == 0) {
                      	Utils.setBooleanPref(context, "zero_dl_speed", true);
                      } else {
                      	Utils.setBooleanPref(context, "zero_dl_speed", false);
                      }                      
                      if (totalLossPercent == 100) {
                    	  Utils.setBooleanPref(context, "all_pings_failed", true);
                      } else {
                    	  Utils.setBooleanPref(context, "all_pings_failed", false);
                      }
                      
                      // Stops this one-shot timer's thread; setting stopRequested below then ends
                      // monitorDownload, this loop and the download threads.
                      endSpeedCheckTimer.cancel();
                      if (auto) {
                        Utils.logDebug("DL speed: " + downloadSpeed);
                      }
                      stopRequested = true;
                    }
                  }, testDurationMillis);
              }
              // Records that threads up to threadCount are running, so this branch does not start
              // them again.
              lastThreadIndex = threadCount;
            } else if (singleThreadFallback) {
              singleThreadFallback = false;
              if (!NPTApplication.logsDisabled) Log.i(DEBUG_TAG, "NO MORE THREADS SPROUTED, CONTINUING TEST ON SINGLE THREAD FOR 10 SECONDS");

              Timer endSpeedCheckTimer = new Timer();
              endSpeedCheckTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                  // The end count is stored in threadsStartRxBytes, so monitorDownload's zero-data
                  // check compares the window's end with the speed check.
                  threadsStartRxBytes = TrafficStats.getTotalRxBytes();
                  endTimeMillis = System.currentTimeMillis();
                  int duration = (int)(endTimeMillis - speedCheckTimeMillis);
                  // The window runs from the speed check to now; for example, 2,000,000 bytes in
                  // 10,000 ms gives 1,600 Kbps.
                  downloadSpeed = ((threadsStartRxBytes - speedCheckRxBytes)* 8 / (duration ));
                  if (!NPTApplication.logsDisabled)
                    Log.i(DEBUG_TAG, "Single thread speed= " +  downloadSpeed + "time=" + duration);
                  if (!NPTApplication.logsDisabled) Log.i(DEBUG_TAG, "Single thread timeFour= " + endTimeMillis + "timeTwo=" + speedCheckTimeMillis);

                  Utils.logDebug("DL Test : Single thread speed= " +  downloadSpeed + "time=" + duration);

                  putParam(2, "Status", String.valueOf(TestState.FINISHED));
                  putParam(3,"Progress", String.valueOf(100));
                  putParamWithUnit(7, "Data throughput", String.valueOf(downloadSpeed), "Kbps");
                  int avgLatency = (int) (totalLatency / packetsReceived);
                  float totalLossPercent = (100 - ((packetsReceived * 64) / 640) * 100);

                  if (!NPTApplication.logsDisabled)
                    Log.d(DEBUG_TAG, "avgLatencyFinal=" + avgLatency + "; totalLossPercent=" + totalLossPercent);

                  Utils.setIntPref(context,  "no_of_threads", threadCount);
                  if (downloadSpeed == 0) {
                  	Utils.setBooleanPref(context, "zero_dl_speed", true);
                  } else {
                  	Utils.setBooleanPref(context, "zero_dl_speed", false);
                  }  
                  if (totalLossPercent == 100) {
                	  Utils.setBooleanPref(context, "all_pings_failed", true);
                  } else {
                	  Utils.setBooleanPref(context, "all_pings_failed", false);
                  }
                  
                  Utils.logDebug("DL speed: " + downloadSpeed);
                 stopRequested = true;
                  endSpeedCheckTimer.cancel();

                }
              }, testDurationMillis);
            }
            
            // Started once, ticking every samplePeriodMillis with no initial delay; the first tick
            // runs right after thread 0 starts.
            if(firstLoop) {
              firstLoop = false;
              if (timer == null)
                timer = new Timer();
              timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {

                  if (speedSampleDue) {
                   if  (!NPTApplication.logsDisabled) Log.i(DEBUG_TAG, " trial time passed calculating speed");

                    speedSampleDue = false;
                    speedCheckTimeMillis = System.currentTimeMillis();
                    speedCheckRxBytes  = TrafficStats.getTotalRxBytes();

                    long duration =  speedCheckTimeMillis - startTimeMillis;
                    // Bytes per millisecond are worked out in long division: for example,
                    // 1,500,000 bytes over 3000 ms gives 500, so threadCount becomes 1 and two
                    // threads run.
                    float speed = ((speedCheckRxBytes - startRxBytes)  / duration  );

                   if  (!NPTApplication.logsDisabled) Log.i(DEBUG_TAG, "timeTwo: " + speedCheckTimeMillis + " bytesTwo: " + speedCheckRxBytes);
                   if  (!NPTApplication.logsDisabled) Log.i(DEBUG_TAG, "Speed is: " +  speed );

                    // At 200 or below no threads are added and the single-thread window is used;
                    // above 1000, three are added.
                    if(speed <= 200){
                      singleThreadFallback = true;
                    } else if (speed <= 1000) {
                      threadCount = 1;
                    } else {
                      threadCount = 3;
                    }

                    // Auto mode always also arms the single-thread window.
                    if(auto){
                      singleThreadFallback = true;
                    }

                  } else {
                    // After ten non-sample ticks the timer stops, even if a sample never came.
                    if(pingCount == 10) {
                      timer.cancel();
                      timer = null;
                      return;
                    }
                    pingCount++;
                    // Ticks during a ping are counted but do nothing else.
                    if(isPinging) {
                      if (!NPTApplication.logsDisabled) Log.i(DEBUG_TAG, "RETURN: isPinging: true");
                      return;
                    }
                    // Auto mode takes the first tick, before the 3000 ms flag is set, as the start
                    // of the single-thread window, then stops the sampling timer.
                    if(auto) {
                      singleThreadFallback = true;

                      speedCheckTimeMillis = System.currentTimeMillis();
                      speedCheckRxBytes = TrafficStats.getTotalRxBytes();

                      timer.cancel();
                    }
                  }
                }
              }, 0, samplePeriodMillis);
            }
          } catch ( Exception ex) {
            // Errors are logged and the loop goes on to the next second.
            if(!NPTApplication.logsDisabled) {
              ex.printStackTrace();
            }
          }
        }

      // Runs once the loop breaks, on this thread, while monitorDownload writes its own final
      // report.
      putParam(6, "Input", String.valueOf(threadCount + 1) + ":" + sourcePath + "," + pingHost);
      putParam(2, "Status", String.valueOf(TestState.FINISHED));
      putParam(3,"Progress", String.valueOf(100));
        putParam(4,"sysState",Utils.getSystemState(context));


      // As in monitorDownload, a zero packetsReceived does not throw here.
      int avgLatency = (int)(totalLatency/packetsReceived);
      float totalLossPercent = (100- ((packetsReceived*64) / 640)*100);
      if(!NPTApplication.logsDisabled) Log.d(DEBUG_TAG, "avgLatencyFinal=" + avgLatency + "; totalLossPercent=" + totalLossPercent);

      Utils.setIntPref(context,  "no_of_threads", threadCount);

      if (auto) {
        Utils.logDebug("DL speed: " + downloadSpeed);
      }
    }

    /**
     * Static state outlives an instance, so each run clears it before use; singleThreadFallback
     * and pingHost are not touched here.
     */
    private void resetState() {
        startTimeMillis = 0;
        speedCheckTimeMillis = 0;
        threadsStartTimeMillis = 0;
        endTimeMillis = 0;
        startRxBytes = 0;
        speedCheckRxBytes = 0;
        threadsStartRxBytes = 0;
        endRxBytes = 0;
        downloadSpeed = 0;
        transferTimeout = 0;
        connectTimeout = 0;
        lastThreadIndex = -1;
        threadCount = 0;
        pingCount = 0;
        packetsReceived = 0.0f;
        totalLatency = 0.0f;
        pingPayloadTotal = 0;
        firstLoop = true;
        speedSampleDue = false;
        latencyMs = 40000.0f;
        testDurationMillis = 10000;
    }

    @Override
    public void initParams() {
        // Runs before super.initParams and before any input param is read, so values from the
        // params are not overwritten.
        resetState();
    	super.initParams();
    	String sval;
        int ival;
        // Auto mode uses at least 3 seconds: a preference of 2 gives 3000 ms, and a preference of
        // 8 gives 8000 ms.
        int autoTestDuration = 3;

        fileName = "";
        // Default download directory; a "Target path" param replaces it.
        targetPath = NPTApplication.appDataDir.getAbsolutePath()+"/SpeedData/TestFiles/";
        
        if (auto) {
            singleThreadFallback = true;
            int configuredDuration = Utils.getIntPref(context, "autotest_duration", 3);
            // auto tests run for at least 3 seconds
            if (configuredDuration >= 3)
                autoTestDuration = configuredDuration;
            testDurationMillis = autoTestDuration * 1000;
            if (!NPTApplication.logsDisabled)
                Log.d(DEBUG_TAG, "mIsAuto:TEN_SECONDS" + testDurationMillis);
        }

        // Names are matched without regard to case, unknown names are ignored and a repeated name
        // keeps its last value.
        for(Param param: inputParams) {
			if (!NPTApplication.logsDisabled)
				Log.d(DEBUG_TAG, "name=" + param.getName() + ", val=" + param.getValue());
            if(param.getName().equalsIgnoreCase("Source path")) {
                if (auto) {
                	
                	// Auto test (mIsAuto)
                	sval = Utils.getStringPref(context, "autotest_download_server", "");
                	if(sval.isEmpty())
                		sourcePath = param.getValue();
                	else
                		sourcePath = sval;
                    if (!NPTApplication.logsDisabled)
                    	Log.d(DEBUG_TAG, "mIsAuto:mSourcePath=" + sourcePath);
                                       
                    sval = Utils.getStringPref(context, "autotest_ping_url", "");
                    if(!sval.isEmpty())
                    	pingHost = sval;
                    if (!NPTApplication.logsDisabled)
                    	Log.d(DEBUG_TAG, "mIsAuto:mPingUrl=" + pingHost);

                } else {
                    // Normal (manual) test run
                	sval = Utils.getStringPref(context, "download_server", "");
                	if(sval.isEmpty())
                		sourcePath = param.getValue();
                	else
                		sourcePath = sval;
                    if (!NPTApplication.logsDisabled)
                    	Log.d(DEBUG_TAG, "mSourcePath=" + sourcePath);
                    
                    sval = Utils.getStringPref(context, "ping_url", "");
                    if(!sval.isEmpty())
                    	pingHost = sval;
                    if (!NPTApplication.logsDisabled)
                    	Log.d(DEBUG_TAG, "mPingUrl=" + pingHost);
                }

            } else if(param.getName().equalsIgnoreCase("Target path")) {
                targetPath = param.getValue();
            } else if(param.getName().equalsIgnoreCase("File name")) {
                fileName = param.getValue();
            } else if(param.getName().equalsIgnoreCase("File size")) {
                fileSize = Utils.toBytes(Utils.parseNumber(param.getValue()), param.getUnit());
            } else if(param.getName().equalsIgnoreCase("Transfer timeout")) {
                if (auto) {
                    // In auto mode the param's value is ignored and the timeout equals the test
                    // duration.
                    transferTimeout = autoTestDuration * 1000;
                } else {
                    ival = Utils.parseInt(param.getValue());
                    transferTimeout  = Utils.toMillis(ival, param.getUnit());
                  }
            } else if(param.getName().equalsIgnoreCase("Connection timeout")) {
                if (auto) {
                    connectTimeout = autoTestDuration * 1000;
                } else {
                    // Used as a raw number with no unit conversion, unlike the transfer timeout.
                    connectTimeout = Utils.parseInt(param.getValue());
                }
            }

        }

        if(!NPTApplication.logsDisabled)
        	Log.i(DEBUG_TAG, "TEN_SECONDS " + testDurationMillis + "; auto: "+ auto);
        if (!NPTApplication.logsDisabled)
        	Log.i(DEBUG_TAG, "out array size " + outputParams.size());
    }

    private void startDownload(){
        //Let's fire off another message to say that DOWNLOAD is starting
        putParam(2, "Status", "PING_FINISH");

        // Listeners learn that the ping stage is over before any download starts.
        listener.onResult(outputParams);

        if(!NPTApplication.logsDisabled)
        	Log.d(DEBUG_TAG,"startDownload++");

        Timer startSpeedCheckTimer = new Timer();

        // After 3000 ms the next sampling tick takes the speed sample.
        startSpeedCheckTimer.schedule(new TimerTask() {
          @Override
          public void run() {
            if(!NPTApplication.logsDisabled)
              Log.i(DEBUG_TAG, "timeout SECONDS passed");
            speedSampleDue = true;
            startSpeedCheckTimer.cancel();
          }
        }, 3000);

        Thread thread = new Thread(new Runnable() {
          public void run() {
            launchMainControl();
          }
        });
        thread.setName("dL" + System.currentTimeMillis());
        thread.start();
        // Blocks this thread until the test ends, so execute reaches super.execute only
        // afterwards.
        monitorDownload();
    }

    private void runPing() {
        // Read by the sampling timer so it skips its work while ping runs.
        isPinging = true;
        if(!NPTApplication.logsDisabled)
          Log.i(DEBUG_TAG, "inLoop pinging: " + pingCount);
          pingPayloadTotal+=64;

          StringBuffer pingResult = new StringBuffer();
          Runtime rt = Runtime.getRuntime();
          Process proc = null;
          try {
        	  // These two addresses are replaced by the default host name.
        	  if(pingHost.equalsIgnoreCase("203.0.113.10") || pingHost.equalsIgnoreCase("203.0.113.11")){
        		  pingHost="google.com";
        	  }
                  
            // Ten pings 0.2 s apart with a 5 s deadline, printing only the summary; stderr is
            // merged in so both can be read from one stream.
            proc = new ProcessBuilder()
                    .command("/system/bin/ping","-i 0.2" ,"-c 10", "-w 5", "-q",pingHost)
                    .redirectErrorStream(true)
                    .start();

            if(!NPTApplication.logsDisabled)
          	  Log.i(DEBUG_TAG, "Ping Proc waiting: " + pingCount);

            // Blocks until ping exits; its output is read only afterwards.
            proc.waitFor();
          } catch ( Exception ex) {
            if(!NPTApplication.logsDisabled) {
              ex.printStackTrace();
            }
            // A ping that could not start or was not waited for counts as failed.
            if (proc != null) proc.destroy();
            proc = null;
          }
          // -1 marks a ping that never started or was interrupted.
          int exitValue = proc == null ? -1 : proc.exitValue();
          if(!NPTApplication.logsDisabled)
        	  Log.i(DEBUG_TAG, "Ping Proc exitValue: " + exitValue);

          if( exitValue == 0 ) {
        	  Utils.logDebug("Ping Success");
            InputStreamReader pingReader = new InputStreamReader(proc.getInputStream());
            BufferedReader pingInput = new BufferedReader(pingReader);
            try {
              String retval = "";
              while( (retval = pingInput.readLine()) != null ) {
                pingResult.append(retval + "\n");
              }
            } catch ( Exception ex) {
              if(!NPTApplication.logsDisabled) {
                ex.printStackTrace();
              }
            }
            if(!NPTApplication.logsDisabled) {
            	 Log.i(DEBUG_TAG, "ping result: " + pingResult.toString());
            }
            // Only output with exit code 0 is parsed, so failures leave packetsReceived at 0 and
            // latencyMs at its start value.
            parsePingOutput(pingResult.toString());
          } else {
            // Either cannot ping or network is unreachable.
            if (exitValue == 1) {
            	Utils.logDebug("Ping Failed");
                if(!NPTApplication.logsDisabled)
                	Log.i(DEBUG_TAG, "failed, exit = 1");
            }
          }
          if (proc != null) proc.destroy();
          isPinging = false;
        // The download starts whether or not the ping succeeded.
        startDownload();
    }

    @Override
    public void execute() {
        // Must come first: it resets the shared statics and reads the inputs.
        initParams();
        putParam(2, "Status", String.valueOf(TestState.IDLE));
        putParam(3,"Progress", String.valueOf(0));
        listener.onResult(outputParams);
        // Auto mode skips the ping, so packetsReceived stays 0 and all_pings_failed is stored as
        // true.
        if (auto) {
            startDownload();
        } else {
            runPing();
        }

        super.execute();
    }

    @Override
    public void abort() {
    	// Both loops see the flag within about a second, and download threads see it at their next
    	// chunk.
    	stopRequested = true;
        putParam(5, "Error cause", "User aborted");
        super.abort();
    }
}
