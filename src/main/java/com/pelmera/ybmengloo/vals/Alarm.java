/*
 * Plain data holder for one alarm message; every field, including the date, time limit and read
 * flag, is a string.
 */
package com.pelmera.ybmengloo.vals;

public class Alarm {
    public String id;
    public String receiver;
    public String kind;
    public String couponcode;
    public String title;
    public String contents;
    public String date;
    public String limit_time;
    public String read_chk;
}
