/*
 * Loads postmsg.conf from the classpath root into one static Properties object and serves raw or
 * parsed values from it. The file is read once during class initialization and again whenever
 * reloadProperties is called. Load failures do not throw: they go to PostMsgLogger when its switch
 * is on, and to standard output otherwise.
 */
package com.norsarex.config;

import com.norsarex.common.log.PostMsgLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PostMsgConfigReader {

    /**
     * 获取配置文件集合
     */
    private static Properties prop = new Properties();

    /**
     * classpath 上的配置文件
     */
    private static final String FILE_NAME = "/postmsg.conf";

    static {
        reloadProperties();
    }

    /**
     * Synchronized so the reload thread and a direct caller cannot load into the shared Properties
     * at the same time.
     */
    public static synchronized void  reloadProperties() {
        InputStream input = null;
        try {
            input = PostMsgConfigReader.class.getResourceAsStream(FILE_NAME);
            if (null != input) {
                try {
                    // Loads into the same Properties without clearing it, so changed keys are
                    // overwritten, but a key deleted from the file keeps its earlier value.
                    prop.load(input);
                } catch (Exception e) {
                    String errMsg = "SDK-PostMsg: Load " + FILE_NAME + " file error: " + e.getMessage();
                    if (PostMsgLogger.isEnableLogger()) {
                        PostMsgLogger.logError(errMsg);
                    } else {
                        System.out.println(errMsg);
                    }
                }
            } else {
                String errMsg = "SDK-PostMsg: Can't found " + FILE_NAME + " file on classpath";
                if (PostMsgLogger.isEnableLogger()) {
                    PostMsgLogger.logError(errMsg);
                } else {
                    System.out.println(errMsg);
                }
            }
        } catch (Exception e) {
            String errMsg = "SDK-PostMsg: Get " + FILE_NAME + " input stream error: " + e.getMessage();
            if (PostMsgLogger.isEnableLogger()) {
                PostMsgLogger.logError(errMsg);
            } else {
                System.out.println(errMsg);
            }
        } finally {
            if (null != input) {
                try {
                    input.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    public static String getString(String key) {
        return prop.getProperty(key);
    }

    /**
     * getString returns null for a missing key, and Integer.parseInt(null) then throws
     * NumberFormatException, as does Long.parseLong in getLong; getBoolean returns false instead.
     */
    public static int getInt(String key) {
        return Integer.parseInt(getString(key));
    }

    public static boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key));
    }

    public static long getLong(String key) {
        return Long.parseLong(getString(key));
    }
}
