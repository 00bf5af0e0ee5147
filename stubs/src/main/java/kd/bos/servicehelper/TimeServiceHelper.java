/*
 * Stand-in of the platform that loads the plug-in: the server time is the local clock.
 */
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }
}
