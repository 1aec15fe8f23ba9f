/*
 * Groups a list of alarms with a per-instance count, while the three numbered counts and the total
 * are static, so every instance shares them.
 */
package com.pelmera.ybmengloo.vals;

import java.util.ArrayList;

public class AppAlarm {
    public ArrayList<Alarm> array  = null;
    public int new_cnt             = 0;
    public static int new_cnt1     = 0;
    public static int new_cnt2     = 0;
    public static int new_cnt3     = 0;
    public static int total_cnt     = 0;
}
