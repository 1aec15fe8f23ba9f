/*
 * Data holder for one notice or event list entry, with its title, date, link, reply count and read
 * flag as strings.
 */
package com.pelmera.ybmengloo.vals;

public class NoticeEvent {
    public String kind;
    public String list_id;
    public String list_num;
    public String list_title;
    public String date;
    public String url;
    public String reply_count;
    public String read_chk;
}
