/*
 * Holds the server endpoints and speed-test targets as mutable public statics, so any code can
 * repoint them at run time.
 */
package com.ixnebex.myspeed.common;

public class ServerUrls {

    public static String httpsPrefix = "https://";
    public static String httpsPrefixAlt = "https://";
    public static String httpPrefix = "http://";
    public static String logUploadUrl = ServerUrls.httpsPrefix + "collector.backend.example/upload.php";
    /**
     * appInfoUrl, chartDataUrl and mapDataUrl carry a full scheme, while entries such as
     * markSentUrl hold only host and path.
     */
    public static String appInfoUrl = "https://backend.example/v5/app_info.php";
    public static String markSentUrl = "backend.example/v5/marksend.php";
    /**
     * volatile makes a reassignment on one thread visible to readers on other threads.
     */
    public static volatile String infoUrl="backend.example/v5/info.php";
    public static String fallbackInfoUrl = "alternate.example/v5/info.php";
    public static String registerUrl = "backend.example/v5/register.php";
    public static String autoTestUrl = "backend.example/v5/autotest.php";
    public static String chartDataUrl = "https://portal.example/api/chart_data.php";
    public static String mapDataUrl = "https://portal.example/api/map_data.php";
    public static String dialogUrl = "backend.example/v5/dlg.php";
    public static String feedbackUrl = "backend.example/v5/feedback.php";
    public static String debugLogUploadPath = "backend.example/v5/debug_log.php";

    public static String downloadTestUrl = ServerUrls.httpPrefix + "203.0.113.10/150MB.dat";
    public static String uploadTestUrl = ServerUrls.httpPrefix + "203.0.113.10/upload.php";
    /**
     * NPTApplication.onCreate replaces this empty default with Utils.loadPendingValue().
     */
    public static String pendingValue = "";
    public static int retryCount = 10;
}
