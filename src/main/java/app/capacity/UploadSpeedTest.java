/*
 * Measures upload throughput by streaming random bytes from several threads to an HTTP server and
 * sampling the device-wide transmit byte counter. execute calls initParams, which resets state and
 * reads the input parameters and preferences. It then starts runMainControl on its own thread and
 * blocks in checkTimeBound. runMainControl records the baseline counters, starts threadCount + 1
 * uploadFile threads and schedules a timer that computes the final speed after durationMs. The
 * shared stopRequested flag, set by that timer or by abort, ends the upload write loops and both
 * polling loops, and checkTimeBound then publishes the final result.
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

import app.util.RandomUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class UploadSpeedTest extends BaseTest {

    /**
     * totalCount, successCount and minResponse are copied from CapacityDownloadTest in
     * resetValues. successCount feeds the loss percentage and minResponse the latency result.
     * threadCount is one less than the number of upload threads started.
     */
    private int totalCount, progress, threadCount;
    private float successCount;
    private float minResponse;
    /**
     * Static, so every instance shares one value. resetValues sets it back to 10000 ms, and
     * initParams changes it only in auto mode.
     */
    private static int durationMs = 10000;
	private String logTag = "CapacityULTest";

    private String sourcePath = "";
    private String targetUrl = "";
    /**
     * Published as the URL result. It is replaced by CapacityDownloadTest.pingHost only when a
     * stored upload server preference supplies the target.
     */
    private String serverHost = "google.com";
    private String fileName = "";

    private long fileSize = 0;
    private int soTimeout = 0;
    private int connectTimeout = 0;
    /**
     * When true, each upload streams for up to durationMs and the socket read timeout is fixed at
     * 500 ms. When false, each upload stops after about fileSize bytes.
     */
    private boolean timeBound = true;

    /**
     * startTimeMillis and startTxBytes are sampled before the threads start and drive the
     * per-second running speed. The threadsStart values are sampled right after the threads start
     * and, with the end values taken by the timer, give the final speed.
     */
    private long startTimeMillis;
    private long startTxBytes=0;
    private long threadsStartTxBytes=0;
    private long threadsStartTimeMillis;
    private long endTimeMillis;
    private long endTxBytes;
    /**
     * Final speed in Kbps, set only by the end timer.
     */
    private long speed = 0;
    /**
     * Makes runMainControl start the threads and the timer on its first active pass only.
     */
    private boolean isFirstRun = true;
    
    public UploadSpeedTest(Context context, Command command, int index) {
        super(context, command, index);
        threadsStartTxBytes = 0;
        totalCount = 0;
        successCount = 0;
        progress = 0;
        // resetValues, called from initParams, replaces this with CapacityDownloadTest.latencyMs
        // before any result is published.
        minResponse = 40000;
    }

    
    /**
     * Runs on the thread that called execute and blocks it until the test ends, waking once per
     * second. Each pass does one of three things: it publishes the final parameters and returns,
     * it publishes a network failure and returns, or it publishes a running speed together with a
     * progress value that grows by 10 per pass up to 100.
     */
    private void checkTimeBound() {
		    try {
		    	while(true) {
		    		if (!NPTApplication.logsDisabled) Log.i(logTag,"repeating while; mIsAbortRequested="+stopRequested);
					Thread.sleep(1000);

					Utils.logDebug("UL checkAndFinishTimeBoundTest: mIsAbortRequested = " + stopRequested + "; ScriptRunnerService.mCurrTestIndex: " + ScriptRunnerService.currTestIndex);
					// Polling ends when stopRequested is set or when ScriptRunnerService.currTestIndex
					// is -1, and the final values are published once before returning.
					if(!(ScriptRunnerService.currTestIndex != -1 && !stopRequested)) {
						putParam(6, "Input"
								, (threadCount + 1)+":"+targetUrl);
						putParam(2, "Status"
								, String.valueOf(TestState.FINISHED));
						putParam(3, "Progress"
								, String.valueOf(100));
						putParam(4, "sysState"
								, Utils.getSystemState(context));
						putParam(10, "URL"
								, serverHost);
						if (!NPTApplication.logsDisabled) Log.d(logTag, "i1 successCount="+successCount);
						if (successCount >10)
							successCount=10;

						// 64/640 is 0.1, so temp is successCount * 10. For example, 7 packets
						// received gives 70, which the next step turns into a loss of 30 percent.
						// The cap at 10 keeps the loss from going below 0.
						float temp=((64*successCount)/640)*100;
						temp=100-temp;
						int lossPercent = (int)temp;

						putParamWithUnit(8, "Latency"
								, String.valueOf(minResponse)
								, "ms");
						putParam(9, "Byte downloaded"
								, String.valueOf(lossPercent));
						listener.onResult(outputParams);

						if (auto){
							Utils.logDebug("UL speed: " + speed);			
						}
						return;
					}
					else {
						// Milliseconds since the baseline taken by runMainControl, compared with
						// the length of the timed window that ends at endTimeMillis.
						int step = (int)(System.currentTimeMillis() - startTimeMillis);

						// This branch needs the timer to have recorded endTimeMillis, and no device
						// bytes counted between the threadsStartTxBytes and endTxBytes samples. It
						// then reports a network failure and sets stopRequested so every loop stops.
						if (endTimeMillis != 0 && step >= endTimeMillis - startTimeMillis && (endTxBytes - threadsStartTxBytes) == 0) {
							stopRequested = true;
							errorMessage = context.getString(R.string.test_network_fail);
							putParam(6, "Input"
									, (threadCount + 1)+":"+targetUrl);
							putParam(2, "Status"
									, String.valueOf(TestState.FINISHED));
							putParam(3, "Progress"
									, String.valueOf(100));
							putParam(5, "Error cause"
									, errorMessage);
							putParam(4, "sysState"
									, Utils.getSystemState(context));
							putParam(10, "URL"
									, serverHost);
                            if (!NPTApplication.logsDisabled) Log.d(logTag, "i2 successCount="+successCount);
							if (successCount >10) {
								successCount=10;
							}

							float temp=((64*successCount)/640)*100;
							temp=100-temp;
							int lossPercent = (int) temp;

							putParamWithUnit(8, "Latency"
									, String.valueOf(minResponse)
									, "ms");
							putParam(9, "Byte downloaded"
									, String.valueOf(lossPercent));

							listener.onResult(outputParams);
							
							if (auto){
								Utils.logDebug("UL speed: " + speed);			
							}
							return;
						}
						
	    			    long currentTime = System.currentTimeMillis();
	    			    long dt = currentTime - startTimeMillis ;
	    			    long db = 1;
	    			    // Until runMainControl records the baseline, startTxBytes is 0 and db stays 1,
	    			    // so the absolute device counter never shows up as speed.
	    			    if (startTxBytes != 0) {
	    			    	db = TrafficStats.getTotalTxBytes() - startTxBytes;
	    			    }
	    			    
	    			   
	    			    float currentSpeed = 0;
	    			    try{
	    				 // Bytes times 8 over milliseconds is kilobits per second: 250,000 bytes
	    				 // in 2000 ms gives 2,000,000 / 2000 = 1000 Kbps. The division is on
	    				 // longs, so the fraction is dropped before the float is stored. Before
	    				 // the baseline exists, startTimeMillis is 0, so dt is the whole clock
	    				 // value and the result is 0.
	    				 currentSpeed =  db*8 /  dt  ;	    			
	    			   }catch(Exception e){
	    			    }
				    
	    			    // Progress is a tick count, not measured work: after ten passes it reads
	    			    // 100 even if the timer has not fired.
	    			    progress+=10;
	    			    if (progress>100){
	    			    	progress=100;
	    			    }
	    			    
	    			    putParam(3, "Progress"
	    						, String.valueOf(progress));
	    			    putParam(2, "Status"
	    						, String.valueOf(TestState.RUNNING));

	    			    putParamWithUnit(7, "Data throughput"
	    			    	, String.valueOf(currentSpeed)
	    			    	, "Kbps");
						
						if (!NPTApplication.logsDisabled) Log.i(logTag, "current speed is: " + currentSpeed);
						// Pushes the running values to the listener once per second while the test
						// runs.
						listener.onResult(outputParams);
					}
		    	}
			} catch (Exception e){
				if (!NPTApplication.logsDisabled){
					e.printStackTrace();
				}
			} 
    }

    /**
     * Runs on its own thread started by execute. After a one-second sleep, the first active pass
     * takes the baseline samples, starts the upload threads and schedules the end timer; later
     * passes only check whether to stop. When stopping, it fills the final parameters and returns
     * without calling the listener, because checkTimeBound is the loop that calls
     * listener.onResult for the final values.
     */
    private void runMainControl() {
			while(true) {
				if (!NPTApplication.logsDisabled) Log.d(logTag,"launchMainControl repeat while;mIsAbortRequested"+stopRequested);

				try {
					Thread.sleep(1000);
					Utils.logDebug("UL launchMainControl: mIsAbortRequested = " + stopRequested + "; ScriptRunnerService.mCurrTestIndex: " + ScriptRunnerService.currTestIndex);

					if (!(ScriptRunnerService.currTestIndex != -1 && !stopRequested)) {
						putParam(6, "Input"
								, (threadCount + 1)+":"+targetUrl);
						putParam(2, "Status"
								, String.valueOf(TestState.FINISHED));
						putParam(3, "Progress"
								, String.valueOf(100));
						putParam(4, "sysState"
								, Utils.getSystemState(context));
						putParam(10, "URL"
								, serverHost);
                        if (!NPTApplication.logsDisabled) Log.d(logTag, "i3 successCount="+successCount);
						if (successCount >10)
							successCount=10;

						float temp=((64*successCount)/640)*100;
						temp=100-temp;
						int lossPercent = (int)temp;

						putParamWithUnit(8, "Latency"
								, String.valueOf(minResponse)
								, "ms");
						putParam(9, "Byte downloaded"
								, String.valueOf(lossPercent));


						if (auto){
							Utils.logDebug("UL speed: " + speed);			
						}

						return;
					} else {
						if (isFirstRun) {
							isFirstRun = false;

							startTimeMillis = System.currentTimeMillis();
							startTxBytes = TrafficStats.getTotalTxBytes();

							if (!NPTApplication.logsDisabled) Log.i(logTag, "timeOne: "+ startTimeMillis + " BytesOne: "+startTxBytes);

							// Uses <= so that threadCount + 1 threads start. With the pref set to
							// 2, threads ending in ",0", ",1" and ",2" run, and uploadFile parses
							// the suffix after the comma as its thread id.
							for(int i=0;i<=threadCount;i++){
								if (!NPTApplication.logsDisabled) Log.i(logTag,"Starting thread: "+i);
								Thread t = new Thread(new Runnable() {
									@Override
									public void run() {
										uploadFile();
									}
								});
								t.setName("U" + System.currentTimeMillis() + "," + String.valueOf(i));
								t.start();
							}

							// The final speed counts only bytes that the device sends after this
							// sample.
							threadsStartTxBytes = TrafficStats.getTotalTxBytes();
							threadsStartTimeMillis = System.currentTimeMillis();

							if (!NPTApplication.logsDisabled) Log.i(logTag, "timeTwo: "+ threadsStartTimeMillis + " bytesTwo: "+threadsStartTxBytes );

							// One-shot timer: it fires once after durationMs on the timer's own
							// thread and cancels itself at the end.
							final Timer endTimer = new Timer();
							endTimer.schedule(new TimerTask() {
								@Override
								public void run() {

									endTxBytes = TrafficStats.getTotalTxBytes();
									endTimeMillis = System.currentTimeMillis();

									if (!NPTApplication.logsDisabled) Log.i(logTag, "timeThree: " + endTimeMillis + " bytesThree: " + endTxBytes);

									int deltaTime = (int) (endTimeMillis - threadsStartTimeMillis);
									long deltaBytes = endTxBytes - threadsStartTxBytes;

									// Bytes times 8 over milliseconds gives Kbps: 1,250,000 bytes
									// over 10000 ms gives 10,000,000 / 10000 = 1000.
									speed = 8 * deltaBytes / deltaTime;

									if (!NPTApplication.logsDisabled) Log.i(logTag, "Multithread Speed: " + speed + "timeDiff= " + deltaTime + "byteDiff= " + deltaBytes);
									Utils.logDebug("Multithread Speed: " + speed + "timeDiff= " + deltaTime + "byteDiff= " + deltaBytes);
									putParam(3, "Progress"
											, String.valueOf(100));
									putParamWithUnit(7, "Data throughput"
											, String.valueOf(speed)
											, "Kbps");

									if (!NPTApplication.logsDisabled) Log.d(logTag, "successCount="+successCount);
									if (successCount >10)
										successCount=10;

									float temp=((64*successCount)/640)*100;
									temp=100-temp;
									int lossPercent = (int)temp;

									putParamWithUnit(8, "Latency"
											, String.valueOf(minResponse)
											, "ms");
									putParam(9, "Byte downloaded"
											, String.valueOf(lossPercent));

									// Stores, as boolean preferences, whether the final speed was
									// zero and whether the computed loss came out at exactly 100
									// percent.
									if (speed != 0) {
										Utils.setBooleanPref(context, "zero_ul_speed", false);
									} else {
										Utils.setBooleanPref(context, "zero_ul_speed", true);
									}
									if (lossPercent == 100) {
										Utils.setBooleanPref(context, "all_pings_failed", true);
									} else {
										Utils.setBooleanPref(context, "all_pings_failed", false);
									}

									// Setting stopRequested ends the upload write loops and both polling
									// loops.
									stopRequested = true;
									if (auto){
										Utils.logDebug("UL speed: " + speed);			
									}
									if (!NPTApplication.logsDisabled) Log.d(logTag,"setting mIsAbortRequested = "+stopRequested);

									endTimer.cancel();
								}
							}, durationMs);
						}
					}
				} catch (Exception e) {
					if (!NPTApplication.logsDisabled) e.printStackTrace();
				}
			}
    }

    /**
     * Called at the start of initParams, so a repeated run starts with fresh counters, a cleared
     * output map and isFirstRun set to true. The ping results are read from CapacityDownloadTest's
     * static fields.
     */
    private void resetValues() {
    	
    	threadCount = Utils.getIntPref(context, "no_of_threads", 0);
    	// Clearing the flag is required: if it were still set from a previous run, both polling
    	// loops would finish on their first pass.
    	stopRequested = false;
    	outputParams.clear();
    	startTimeMillis = 0;
    	endTimeMillis = 0;
    	endTxBytes = 0;
    	startTxBytes = 0;
    	threadsStartTxBytes = 0;
    	threadsStartTimeMillis = 0;
    	speed = 0;
    	soTimeout = 0;
    	connectTimeout = 0;
    	isFirstRun = true;
    	
    	totalCount=CapacityDownloadTest.pingCount;
		successCount=CapacityDownloadTest.packetsReceived;
		minResponse=CapacityDownloadTest.latencyMs;
		
		durationMs = 10000;
		if (!NPTApplication.logsDisabled) Log.i(logTag, "Values received are: total count: " + totalCount + "success count: "+successCount+"minResponse: "+minResponse);
    }

    


	/**
	 * HTTP entity whose body is not the wrapped stream: writeTo streams random 1 KB blocks until
	 * the upload limit is reached. Most overrides only delegate to InputStreamEntity, while
	 * chunking and streaming are forced on.
	 */
	class UploadEntity extends InputStreamEntity {
		private File file = null;
        private long size = -1;
        private Context context = null;

        public UploadEntity(InputStream in, long size) {
			super(in, size);
			this.size = size;
		}

		public void setContext(Context context) {        	
			this.context = context;        	
		}

		@Override
		public void consumeContent() throws IOException {
			super.consumeContent();
		}

		public void setFile(File file) {
			this.file = file;
		}

		public File getFile() {
			return file;
		}

		@Override
		public InputStream getContent() throws IOException {
			return super.getContent();
		}

		@Override
		public Header getContentEncoding() {
			return super.getContentEncoding();
		}

		@Override
		public long getContentLength() {
			return super.getContentLength();
		}

		@Override
		public Header getContentType() {
			return super.getContentType();
		}

		@Override
		public boolean isChunked() {
			// Always chunked, so no declared length caps what is sent in the time window.
			return true;
		}

		@Override
		public boolean isRepeatable() {
			return super.isRepeatable();
		}

		@Override
		public boolean isStreaming() {
			return true;
		}

		@Override
		public void setChunked(boolean chunked) {
			// Any request to turn chunking off is forced back to true.
			super.setChunked(true);
		}

		@Override
		public void setContentEncoding(String contentEncoding){
			super.setContentEncoding(contentEncoding);
		}

		@Override
		public void setContentEncoding(Header contentEncoding) {
			super.setContentEncoding(contentEncoding);
		}

		@Override
		public void setContentType(String contentType) {
			super.setContentType(contentType);
		}


		@Override
		public void setContentType(Header contentType) {
			super.setContentType(contentType);
		}

		/**
		 * The file argument is not read. A time-bound upload sends until stopped or the test's
		 * duration has passed; any other sends fileSize bytes unless stopped first.
		 */
		private long writeUntilAborted(File file, long fileSize, OutputStream outstream)
				throws IOException {
			long bytesWritten = 0;
				byte[] data = RandomUtils.randomBytes(1024);

				// Each write sends one 1024-byte random block, and a fresh block is generated
				// after each write.
				int n = 1024;
				bytesWritten = bytesWritten + n;
				long stepTime = System.currentTimeMillis();
				if (!NPTApplication.logsDisabled) Log.d(logTag,"before while..."+bytesWritten);

				if(timeBound){
					// stream random data until aborted or the test's duration has passed
					while((!stopRequested) && ((System.currentTimeMillis() - stepTime) <= durationMs)){
						outstream.write(data, 0, n);	    	            
						bytesWritten = bytesWritten + n;
						
						data = RandomUtils.randomBytes(1024);
					}

					if (!NPTApplication.logsDisabled) Log.d(logTag,"got AbortRequest for" + Thread.currentThread().getName());

					if (!NPTApplication.logsDisabled) Log.d(logTag,"Outside while loop");
				}
				else{
					// The loop keeps writing while bytesWritten <= fileSize, and the count starts
					// at 1024. For a fileSize of 4096, the count goes 1024, 2048, 3072, 4096 and
					// 5120, so four blocks (4096 bytes) are sent.
					while((!stopRequested) && bytesWritten <= fileSize){
						outstream.write(data, 0, n);
						bytesWritten = bytesWritten + n;
						data = RandomUtils.randomBytes(1024);
					}
					// In count-bound mode, errorMessage is set to the network-failure text
					// whenever the loop exits. uploadFile overwrites it after execute returns or
					// throws.
					errorMessage = UploadSpeedTest.this.context.getString(R.string.test_network_fail);
					if (!NPTApplication.logsDisabled) Log.d(logTag, "errorMsg=" + errorMessage);
				}
				if (!NPTApplication.logsDisabled) Log.d(logTag,"Outside while loop1");
				if (!NPTApplication.logsDisabled) Log.d(logTag,"Outside while loop2");
				// Flushing and closing the request stream ends the chunked body, after which the
				// client reads the response.
				outstream.flush();
				if (!NPTApplication.logsDisabled) Log.d(logTag,"Outside while loop3");
				outstream.close();
				if (!NPTApplication.logsDisabled) Log.d(logTag,"Outside while loop4");
				if (!NPTApplication.logsDisabled) Log.d(logTag,"Outside while loop5");
			
			return bytesWritten;
		}

		/**
		 * Catches any Throwable from the write so that writeTo never fails. The result is false
		 * only when the write threw, and writeTo ignores it.
		 */
		private boolean writeAndReport(Context context, InputStream instream,
				OutputStream outstream) {

			boolean exceptionThrown = false;

			try {
				writeUntilAborted(getFile(), UploadSpeedTest.this.fileSize, outstream);
				if (!NPTApplication.logsDisabled) Log.d(logTag,"Outside while loop6");
			} catch (Throwable e) {
				exceptionThrown = true;
				if (!NPTApplication.logsDisabled) Log.d(logTag,"Outside while loop7");

				if (!NPTApplication.logsDisabled) e.printStackTrace();
			} finally {
				if (!NPTApplication.logsDisabled) Log.d(logTag,"Outside while loop8");
			}

			return !exceptionThrown;

		}

		@Override
		public void writeTo(OutputStream outstream) throws IOException {
			// The file stream from getContent is passed along but not read, so the body is random
			// data rather than the file's contents.
			writeAndReport(context, getContent(), outstream);
		}
	}

    /**
     * Body of each upload thread. It builds the local test file path, posts an UploadEntity to
     * targetUrl with a client of its own, and records an error cause from the outcome.
     * errorMessage is one field shared by all upload threads, so the published value is whichever
     * thread wrote it last.
     */
    private void uploadFile() {
	    String name = Thread.currentThread().getName();
	    String[] parts= name.split(",");
	    // Relies on the "U<millis>,<i>" name set in runMainControl. A thread name without a comma
	    // would throw here, before the try block.
	    int threadId = Integer.valueOf(parts[1]);
	    if (!NPTApplication.logsDisabled) Log.d(logTag, "upload+="+threadId);
	    HttpClient httpClient = null;

	    try {
	    	if (sourcePath == null) {
	    		// sourcePath not defined before, using default path
	    		File file = context.getExternalFilesDir(null);
	    		sourcePath = file.getAbsolutePath(); 
	    	}
	    	File path = new File(sourcePath);
	    	File file = new File(path, fileName);
	    	if (!NPTApplication.logsDisabled) Log.d(logTag, file.getAbsolutePath());
	    	
	    	Utils.prepareTestFile(file, 1024L);
	    	// An upload happens only if the file exists after preparation. Otherwise a fixed error
	    	// text is recorded.
	    	if (file.exists()) {

	    		putParam(2, "Status"
	    				, String.valueOf(TestState.STARTED));

	    		// Each upload thread has its own client and shuts it down when done.
	    		httpClient = createHttpClient(new URL(targetUrl));

	    		HttpPost post = new HttpPost(targetUrl);

				InputStream in1 = new FileInputStream(file);
	    		UploadEntity entity = new UploadEntity(in1, -1);
	    		entity.setContext(context);
	    		entity.setFile(file);
	    		post.setEntity(entity);

				if (!NPTApplication.logsDisabled) Log.d(logTag, "pre execute");
	    		// Blocks until UploadEntity.writeTo has written the whole body and the response
	    		// has been read.
	    		HttpResponse response = httpClient.execute(post);
	    		in1.close();
	    		if (!NPTApplication.logsDisabled) Log.d(logTag,"post execute");
	    		if (response.getStatusLine().getStatusCode() != 200) {
	    			// Time-bound uploads treat a 500 status as no error and leave errorMessage
	    			// unchanged. Count-bound uploads record every status other than 200.
	    			if (timeBound) {
	    				if (response.getStatusLine().getStatusCode() != 500) {
	    					errorMessage = response.getStatusLine().toString(); 
	    					if (!NPTApplication.logsDisabled) Log.d(logTag, "mErrorMsg="+errorMessage);
	    				}
	    			}
	    			else {
	    				errorMessage = response.getStatusLine().toString(); 
	    				if (!NPTApplication.logsDisabled) Log.d(logTag, "mErrorMsg="+errorMessage);
	    			}
	    		}
	    		else {
	    			errorMessage = null;
	    		}
	    	}
	    	else {
	    		errorMessage = "file to be uploaded does not exist on device";
	    	}

		}  catch (Exception e) {
			errorMessage = e.getMessage();
			if (!NPTApplication.logsDisabled){
				e.printStackTrace();
			}
		} finally {
			try {
				if (httpClient!=null) {
					httpClient.getConnectionManager().shutdown();
					httpClient = null;
				} 
			} catch (Exception e2) {
				if (!NPTApplication.logsDisabled) e2.printStackTrace();
			}

			// The error cause is published only when a message is set. A 200 response clears it to
			// null.
			if (!TextUtils.isEmpty(errorMessage))
			putParam(5, "Error cause"
					, errorMessage);
			if (!NPTApplication.logsDisabled) Log.d(logTag, "mRunningStatusArray["+threadId+"] = FINISHED");
		}
    }
    
    /**
     * Builds a client that follows redirects, uses HTTP/1.1 and registers only the plain http
     * scheme on port 80. It returns null if building fails, which makes the execute call in
     * uploadFile fail into that method's catch.
     */
    public DefaultHttpClient createHttpClient(URL url) {

    	try {

    		BasicHttpParams params = new BasicHttpParams();
    		params.setParameter("http.protocol.handle-redirects",
    				Boolean.TRUE);
    		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

    		if (connectTimeout >= 0) {
    			HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
    		}    		

    		if (soTimeout >= 0) {
    			// Time-bound mode always uses 500 ms as the read timeout, ignoring the configured
    			// transfer timeout. Both checks pass for the default of 0, which HttpClient treats
    			// as no timeout.
    			HttpConnectionParams.setSoTimeout(params, timeBound ? 500 : soTimeout);
    		}
    		
    		HttpConnectionParams.setSocketBufferSize(params, 0);
    		SchemeRegistry schemeRegistry = new SchemeRegistry();
    		schemeRegistry.register(new Scheme("http",PlainSocketFactory.getSocketFactory(), 80));

    		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params,schemeRegistry);

    		return new DefaultHttpClient(cm, params);

	    	}
	    	catch (Throwable t) {
	    		if (!NPTApplication.logsDisabled) t.printStackTrace();
	    	}

		return null;
    }

    @Override
    public void initParams() {
    	resetValues();
    	super.initParams();

    	int autoDuration = 0;
    	if (auto) {
			autoDuration = Utils.getIntPref(context,
					"autotest_duration", 3);

			// With auto set, the duration is at least 3 seconds. For example, a stored 2 becomes
			// 3, giving durationMs 3000.
			if (autoDuration < 3) {
				autoDuration = 3;
			}
    	}
    	// set duration only for autotest
    	if (auto) {
			durationMs = (autoDuration * 1000);
	    	if (!NPTApplication.logsDisabled) Log.d(logTag,"mIsAuto:TEN_SECONDS"+durationMs);
    	}
    	if (!NPTApplication.logsDisabled) Log.i(logTag, "TEN_SECONDS "+durationMs);

		Param fileParam = null;
		for (Param param : inputParams) {
			if (!NPTApplication.logsDisabled) Log.d(logTag, "name="+param.getName()+", val="+param.getValue());
			if (param.getName().equalsIgnoreCase("Source path")) {
				sourcePath = param.getValue();
			} else if (param.getName().equalsIgnoreCase("Target path")) {
				// A non-empty stored server preference takes precedence over the parameter value:
				// autotest_upload_server in auto mode and upload_server otherwise.
				if (auto) {
					String uploadServer = Utils.getStringPref(context, "autotest_upload_server", "");
					if (!uploadServer.isEmpty()) {
						targetUrl = uploadServer;
						serverHost = CapacityDownloadTest.pingHost;
					}
					else
						targetUrl = param.getValue();
				if (!NPTApplication.logsDisabled) Log.d(logTag, "mIsAuto:mTargetPath=" + targetUrl);

				}
				else {
					String uploadServer = Utils.getStringPref(context, "upload_server", "");
					if (!uploadServer.isEmpty()) {
						targetUrl = uploadServer;
						serverHost = CapacityDownloadTest.pingHost;
					}
					else
						targetUrl = param.getValue();
				if (!NPTApplication.logsDisabled) Log.d(logTag, "mTargetPath="+targetUrl);

				}
			} else if (param.getName().equalsIgnoreCase("File name")) {
				fileName = param.getValue();
			} else if (param.getName().equalsIgnoreCase("File size")) {
				fileSize = Utils.toBytes(Utils.parseNumber(param.getValue()), param.getUnit());
				fileParam=param;
			} else if (param.getName().equalsIgnoreCase("Transfer timeout")) {
	    		// In auto mode, both timeouts equal the test duration: an autotest_duration of 5
	    		// gives 5000 ms.
	    		if (auto) {
	    			soTimeout = autoDuration * 1000;
	    		}
	    		else {
	    			soTimeout = Utils.parseInt(param.getValue());
	    			soTimeout = Utils.toMillis(soTimeout, param.getUnit());
	    		}
			} else if (param.getName().equalsIgnoreCase("Connection timeout")) {
	    		if (auto) {
	    			connectTimeout = autoDuration * 1000;
	    		}
	    		else {
	    			// Unlike the transfer timeout, the connection timeout is not passed through
	    			// Utils.toMillis.
	    			connectTimeout = Utils.parseInt(param.getValue());
	    		}
			} else if (param.getName().equalsIgnoreCase("isTimeBound")) {
	    		timeBound = Utils.parseBoolean(param.getValue());
			}
				else if(param.getName().equalsIgnoreCase("Thread count")){
					// The parameter's own value is ignored. The count comes from the no_of_threads
					// preference, whose default of 0 means one upload thread.
					threadCount = Utils.getIntPref(context, "no_of_threads", 0);
					if (!NPTApplication.logsDisabled) Log.i(logTag,"THREADS TO OPEN: "+threadCount);
				}
    	}

		String uuid = Utils.getStringPref(context,"uuid","");

		// The input must include "File size", or fileParam stays null and this line throws. This
		// overrides any "File name" parameter. For example, value "5" and unit "MB" give
		// "5MB_<uuid>.txt".
		fileName = fileParam.getValue()+fileParam.getUnit()+"_"+uuid+".txt";
		// For example, a target ".../upload" becomes ".../upload_<uuid>.txt".
		targetUrl = targetUrl + "_"+uuid+".txt";
		// Any "Source path" parameter read above is replaced by the fixed test-file directory
		// under appDataDir.
		sourcePath = NPTApplication.appDataDir.getAbsolutePath()+"/" + "TRAI/TestFiles/";
    }

    	@Override
    public void execute() {
    	initParams();

		putParam(2, "Status"
				, String.valueOf(TestState.IDLE));
		putParam(3, "Progress"
				, String.valueOf(0));
    	// Publishes the IDLE state and 0 progress before any worker thread starts.
    	listener.onResult(outputParams);
    	Thread threadMainControl = new Thread(new Runnable() {
			@Override
			public void run() {
				runMainControl();
			}
		});
    	threadMainControl.setName("uL" + System.currentTimeMillis());
    	threadMainControl.start();
    	checkTimeBound();
    	super.execute();
    }

    @Override
    public void abort() {
		putParam(5, "Error cause"
				, "User aborted");
    	stopRequested = true;
    	super.abort();
    }
}
