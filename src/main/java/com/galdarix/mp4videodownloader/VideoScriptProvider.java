/*
 * Builds one javascript: URL that, once loaded into a page, installs a capture-phase "play"
 * listener on the document. When a video element starts playing, its address is reported. So is
 * the first playing video inside a frame whose document holds video elements. The element's own
 * src is used, or failing that the src of each child source element, made absolute. A single
 * address goes to window.s.fanaticVI and a JSON array to window.s.fanaticVIS, each with the page
 * title and page address.
 */
package com.galdarix.mp4videodownloader;

public class VideoScriptProvider {

    public static String getInjectedScript() {

        return "javascript:function toAbsoluteUrl(url){" +
                "    if(url.search(/^\\/\\//) != -1) return window.location.protocol + url;" +
                "    if(url.search(/:\\/\\//) != -1) return url;" +
                "    if(url.search(/^\\//)   != -1) return window.location.origin + url;" +
                "    return window.location.href.match(/(.*\\/)/)[0] + url;" +
                "}" +
                "function getSources(mediaTag){" +
                "    var sources = mediaTag.getElementsByTagName(\"source\");" +
                "    var sourceUrls = [];" +
                "    if(sources.length == 0)" +
                "    {" +
                "        return null;" +
                "    }" +
                "    for(var i = 0; i < sources.length; ++i)" +
                "    {" +
                "        if(sources[i].hasAttribute(\"src\"))" +
                "        {" +
                "            sourceUrls.push(toAbsoluteUrl(sources[i].getAttribute(\"src\")));" +
                "        }" +
                "    }" +
                "    return sourceUrls;" +
                "}" +
                "function processMediaTag(mediaTag, srcCallBack, sourcesCallBack){" +
                "    if(!mediaTag)" +
                "    {" +
                "        return;" +
                "    }" +
                "    " +
                "    if(mediaTag.hasAttribute(\"src\"))" +
                "    {" +
                "        srcCallBack(toAbsoluteUrl(mediaTag.getAttribute(\"src\")));" +
                "        return;" +
                "    }" +
                "    var sourceUrls = getSources(mediaTag);" +
                "    if(sourceUrls)" +
                "    {" +
                "        sourcesCallBack(JSON.stringify(sourceUrls));" +
                "        return;" +
                "    }" +
                "}" +
                "function getFirstPlayingMediaTag(mediaTags){" +
                "    for(var i = 0; i < mediaTags.length; ++i)" +
                "    {" +
                "        if(!mediaTags[i].paused && !mediaTags[i].ended)" +
                "        {" +
                "            return mediaTags[i];" +
                "        }" +
                "    }" +
                "    " +
                "    return null;" +
                "}" +
                "function fanaticVI(url)  " +
                "   { window.s.fanaticVI(url,document.title , document.location.href); " +
                "    }" +
                "function fanaticVIS(url) { window.s.fanaticVIS(url,document.title , document.location.href); }" +
                "function processVideoEvent(event){" +
                "    if(event.target.nodeName.toUpperCase() === \"VIDEO\")" +
                "    {" +
                "        processMediaTag(event.target, fanaticVI, fanaticVIS);" +
                "    }" +
                "    else if(event.target.contentDocument && event.target.contentDocument.getElementsByTagName('VIDEO').length > 0)" +
                "    {" +
                "        var videoTags = event.target.contentDocument.getElementsByTagName('VIDEO');" +
                "        processMediaTag(getFirstPlayingMediaTag(videoTags), fanaticVI, fanaticVIS);" +
                "    }" +
                "}" +
                "document.addEventListener(\"play\", processVideoEvent, true);";
    }

}
