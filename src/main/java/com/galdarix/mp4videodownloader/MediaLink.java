package com.galdarix.mp4videodownloader;

/**
 * A video source reported by the page script: its URL, the page title and the page URL.
 */
public class MediaLink {
    private final String url;
    private final String title;
    private final String pageUrl;

    public MediaLink(String url, String title, String pageUrl) {
        this.url = url;
        this.title = title;
        this.pageUrl = pageUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getPageUrl() {
        return pageUrl;
    }
}
