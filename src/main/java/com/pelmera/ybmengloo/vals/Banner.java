/*
 * Holds one banner's image address and the link paired with it.
 */
package com.pelmera.ybmengloo.vals;

public class Banner {

    public String imageUrl;
    public String link;
}
