/*
 * Holds intent action strings and notification ids shared between components, such as the actions
 * that start and stop the foreground service.
 */
package com.jaldetor.vgosselin.Natural_Security.Utils;

public class Constants {
    public interface ACTION {
        public static String MAIN_ACTION = "com.naturalSecurity.com.action.main";
        public static String STARTFOREGROUND_ACTION = "com.naturalSecurity.com.action.startforeground";
        public static String STOPFOREGROUND_ACTION = "com.naturalSecurity.com.action.stopforeground";
        public static String STARTFOREGROUND_SCAN_ACTION="com.naturalSecurity.com.action.startForegroundScan";
        public static String STOPFOREGROUND_SCAN_ACTION="com.naturalSecurity.com.action.stopForegroundScan";
    }

    public interface NOTIFICATION_ID {
        /**
         * Separate ids so notifications posted under each one do not replace each other.
         */
        public static int FOREGROUND_SERVICE = 101;
        public static int FOREGROUND_SCAN_SERVICE=102;
    }

}
