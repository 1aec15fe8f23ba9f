package com.pelmera.ybmengloo;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

/** Robolectric's WebView keeps no record of postUrl: this shadow keeps the last URL and body, and counts the posts. */
@Implements(WebView.class)
public class PostingWebView extends ShadowWebView {
    int posts;
    String postedUrl;
    String postedBody;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        posts++;
        postedUrl = url;
        postedBody = new String(postData, StandardCharsets.UTF_8);
    }
}
