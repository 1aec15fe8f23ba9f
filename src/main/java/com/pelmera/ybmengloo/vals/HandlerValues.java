/*
 * Distinct integer constants, 0 to 4, for use as message codes.
 */
package com.pelmera.ybmengloo.vals;

public interface HandlerValues {

    int BACK_PRESS      = 0;

    int ALERT_HANDLER   = 1;
    int SEND_FAIL       = 2;
    int LOGIN_DU        = 3;
    int ALERT_FAIL      = 4;
}
