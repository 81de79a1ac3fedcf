/*
 * Immutable value that pairs a found video URL with the URL of the page it came from; both are set
 * once in the constructor and only read after that.
 */
package com.galdarix.mp4videodownloader;

/**
 * A video source reported by the page script: its URL and the page URL. The page title is passed
 * too, but nothing reads it, so it is not kept.
 */
public class MediaLink {
    private final String url;
    private final String pageUrl;

    /**
     * Neither argument is checked, so a null passes straight through to the getters.
     */
    public MediaLink(String url, String title, String pageUrl) {
        this.url = url;
        this.pageUrl = pageUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getPageUrl() {
        return pageUrl;
    }
}
