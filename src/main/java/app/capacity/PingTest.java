/*
 * Measures round-trip latency by running the system ping binary against a fixed host, one
 * single-packet ping per tick of a one-second ticker, each on its own thread, until count reaches
 * maxCount. Each ping's result updates slots 2, 3, 7 and 8 and goes to the listener. A one-shot
 * timer sets timedOut after 11 seconds; the ticker then reports the finished state with the lowest
 * latency seen and the fail percentage, saves that percentage as a preference unless aborted, and
 * wakes execute, which blocks on lock until then. The counters are shared between the ticker and
 * the ping threads.
 */
package app.capacity;

import android.content.Context;
import android.util.Log;

import com.ixnebex.myspeed.common.NPTApplication;
import com.ixnebex.myspeed.common.TestState;
import com.ixnebex.myspeed.common.Utils;
import com.ixnebex.myspeed.model.Command;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

public class PingTest extends BaseTest {

    /**
     * Number of pings to run; also the divisor for progress and for the fail percentage.
     */
    private int maxCount = 10;

    /**
     * Counters are floats so that count / maxCount divides without truncating to zero.
     */
    private float count = 0;
    private float successCount = 0;
    private float totalLatency = 0;
    /**
     * The finishing tick cancels and nulls this timer, and execute makes a new one when it finds
     * it null, so a later run gets a fresh ticker.
     */
    private Timer timer = new Timer();
    private int bytes = 0;
    /**
     * Starts at 40000 and only falls when a ping's output parses; if none does, the final Latency
     * reported is 40000.
     */
    private float minLatency = 40000;

    /**
     * Null until execute creates it, so wakeWaiter, and with it abort, needs execute to have
     * started.
     */
    private Object lock;
    private boolean timedOut = false;

    public PingTest(Context context, Command command, int index) {
        super(context, command, index);
    }

    private void wakeWaiter() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Restores every counter and the 40000 start value and empties outputParams, so initParams can
     * rebuild the slots for another run.
     */
    private void reset() {
        outputParams.clear();
        errorMessage = "";
        timedOut = false;
        count = 0;
        successCount = 0;
        totalLatency = 0;
        bytes = 0;
        minLatency = 40000;
    }

    /**
     * Runs on a fresh thread each tick: counts the attempt first, then waits for one ping process
     * and reports it; only exit 0 has its output read and parsed, and any other exit reports a
     * failed ping as 250 ms and 0 bytes.
     */
    private void pingOnce() {
        if (!NPTApplication.logsDisabled) {
            Log.i("PingTest", "inLoop pinging");
        }
        count = count + 1;
        if (!NPTApplication.logsDisabled) {
            Log.i("PingTest", "Count: " + count);
        }

        bytes = bytes + 64;

        StringBuffer echo = new StringBuffer();
        Process process = null;
        try {
            ProcessBuilder processBuilder = new ProcessBuilder();
            String command = "/system/bin/ping";
            // Standard error is merged into standard output so the single stream read below holds
            // all of the ping's text.
            process = processBuilder.command(command, "-c 1", "google.com").redirectErrorStream(true).start();
            process.waitFor();
            // A ping that ends after the test has finished is dropped, so it cannot overwrite the
            // final report.
            if (timedOut) {
                process.destroy();
                return;
            }
        } catch (IOException e) {
            // The ping could not start: it counts as failed.
            e.printStackTrace();
            return;
        } catch (InterruptedException e) {
            e.printStackTrace();
            // process is set here, because only waitFor, which runs after start succeeded, throws
            // InterruptedException.
            process.destroy();
            return;
        }
        int exitValue = process.exitValue();

        if (exitValue == 0) {
            InputStreamReader reader = new InputStreamReader(process.getInputStream());
            BufferedReader buffer = new BufferedReader(reader);
            String line = "";
            try {
                while ((line = buffer.readLine()) != null) {
                    echo.append(line + "\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (!NPTApplication.logsDisabled) {
                Log.i("PingTest", "ping result: " + echo.toString());
            }
            parsePingOutput(echo.toString());
        } else if (exitValue == 1) {
            if (!NPTApplication.logsDisabled) {
                Log.i("PingTest", "failed, exit = 1");
            }
            putParam(2, "Status", String.valueOf(TestState.RUNNING));
            // Progress is count out of maxCount. For example, count 3 gives 30.
            putParam(3, "Progress", String.valueOf((int) (count / maxCount * 100)));
            putParamWithUnit(7, "Latency", String.valueOf(250), "ms");
            putParamWithUnit(8, "Byte downloaded", String.valueOf(0), "Bytes");
            listener.onResult(outputParams);
        } else {
            putParam(2, "Status", String.valueOf(TestState.RUNNING));
            putParam(3, "Progress", String.valueOf((int) (count / maxCount * 100)));
            putParamWithUnit(7, "Latency", String.valueOf(250), "ms");
            putParamWithUnit(8, "Byte downloaded", String.valueOf(0), "Bytes");
            listener.onResult(outputParams);
        }
        process.destroy();
    }

    @Override
    public void initParams() {
        // reset must come first: it clears the list, so running it after super.initParams would
        // delete the slots just added.
        reset();
        super.initParams();
    }

    @Override
    public void execute() {
        // listener must be set before this, since onResult is called right away.
        initParams();

        putParam(2, "Status", String.valueOf(TestState.IDLE));
        putParam(3, "Progress", String.valueOf(0));
        listener.onResult(outputParams);

        final Timer timeout = new Timer();
        // One-shot: after 11000 ms it only raises timedOut; the ticker does the final reporting on
        // its next tick.
        timeout.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!NPTApplication.logsDisabled) {
                    Log.i("PingTest", "10 SECONDS passed");
                }
                timedOut = true;
                timeout.cancel();
            }
        }, 11000);

        lock = new Object();

        if (timer == null) {
            timer = new Timer();
        }

        // Ticks every 1000 ms from time 0: in a normal run the ticks at 0 to 9 s start ten pings,
        // later ticks idle until timedOut is seen, and that tick reports, cancels the ticker and
        // wakes execute.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (timedOut) {
                    timer.cancel();
                    timer = null;
                    if (!NPTApplication.logsDisabled) {
                        Log.i("PingTest", "TIMEOUT OCCURRED");
                    }
                    // share of pings that failed, in percent
                    float percentage = 100 - (successCount * 64) / (maxCount * 64) * 100;
                    putParam(2, "Status", String.valueOf(TestState.FINISHED));
                    putParam(3, "Progress", String.valueOf(100));
                    putParam(4, "sysState", Utils.getSystemState(context));
                    putParamWithUnit(7, "Latency", String.valueOf(minLatency), "ms");
                    // Slot 8 carries the fail percentage with no unit: 7 successes out of 10 gives
                    // 100 - 448 / 640 * 100 = 30.
                    putParam(8, "Byte downloaded", String.valueOf(percentage));
                    // An aborted run still reports but leaves the saved fail rate unchanged.
                    if (!stopRequested) {
                        Utils.setStringPref(context, "pings_fail_rate", String.valueOf(percentage));
                    }
                    listener.onResult(outputParams);
                    wakeWaiter();
                } else {
                    if (count != maxCount) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                pingOnce();
                            }
                        }).start();
                    }
                }
            }
        }, 0, 1000);

        // Both abort and the finishing tick set timedOut before wakeWaiter, so checking it under
        // lock keeps execute from waiting for a notify that has already happened.
        try {
            synchronized (lock) {
                if (!timedOut) {
                    lock.wait();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed wait is kept as the test's error message, and execute returns.
            errorMessage = Utils.getErrorMessage(e);
        }

        super.execute();
    }

    @Override
    public void abort() {
        // Ends the test on the ticker's next tick as the timeout does, with no further ping and no
        // fail rate saved, and wakes execute() so that it returns without waiting for the timeout.
        putParam(5, "Error cause", "User aborted");
        stopRequested = true;
        timedOut = true;
        super.abort();
        wakeWaiter();
    }

    /**
     * successCount rises as soon as the text contains "0% packet loss", before the latency is
     * parsed. The latency taken is the third slash-separated value after "/mdev = ": for "=
     * 10.1/12.3/15.0/1.2 ms" it is 15.0, which goes to slot 7 and may lower minLatency.
     */
    public void parsePingOutput(String output) {
        if (output.contains("0% packet loss")) {
            successCount = successCount + 1;
            int mdevIndex = output.indexOf("/mdev = ");
            int msIndex = output.indexOf(" ms\n", mdevIndex);
            String sub = output.substring(mdevIndex + 8, msIndex);
            String[] latencies = sub.split("/");
            try {
                float avg = Float.valueOf(latencies[2]);
                if (avg < minLatency) {
                    minLatency = avg;
                }
                totalLatency = totalLatency + avg;
                putParamWithUnit(7, "Latency", String.valueOf(avg), "ms");
                putParam(2, "Status", String.valueOf(TestState.RUNNING));
                putParam(3, "Progress", String.valueOf((int) (count / maxCount * 100)));
                putParamWithUnit(8, "Byte downloaded", String.valueOf(64), "Bytes");
                listener.onResult(outputParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (output.contains("100% packet loss")) {
            putParam(2, "Status", String.valueOf(TestState.RUNNING));
            putParam(3, "Progress", String.valueOf((int) (count / maxCount * 100)));
            putParamWithUnit(7, "Latency", String.valueOf(250), "ms");
            putParamWithUnit(8, "Byte downloaded", String.valueOf(0), "Bytes");
            listener.onResult(outputParams);
        } else if (output.contains("% packet loss")) {
            putParam(2, "Status", String.valueOf(TestState.RUNNING));
            putParam(3, "Progress", String.valueOf((int) (count / maxCount * 100)));
            putParamWithUnit(7, "Latency", String.valueOf(250), "ms");
            putParamWithUnit(8, "Byte downloaded", String.valueOf(0), "Bytes");
            listener.onResult(outputParams);
        } else if (output.contains("unknown host")) {
            putParam(2, "Status", String.valueOf(TestState.RUNNING));
            putParam(3, "Progress", String.valueOf((int) (count / maxCount * 100)));
            putParamWithUnit(7, "Latency", String.valueOf(250), "ms");
            putParamWithUnit(8, "Byte downloaded", String.valueOf(0), "Bytes");
            listener.onResult(outputParams);
        }

    }
}
