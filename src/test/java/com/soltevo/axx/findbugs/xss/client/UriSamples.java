/*
 * GWT client calls that hand URIs to elements. anchor, image and audio set a URI from a plain
 * string, and notConstant passes a parameter where a constant is expected. safe sets hrefs from a
 * literal, a sanitized string, a SafeUri and a message, none of which the test expects to be
 * reported.
 */
package com.soltevo.axx.findbugs.xss.client;

import com.google.gwt.dom.client.AnchorElement;
import com.google.gwt.dom.client.ImageElement;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.media.client.Audio;
import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.safehtml.shared.UriUtils;

// GWT client code that GwtUnsafeUriTest runs SpotBugs over
public class UriSamples {
    interface Links extends Messages {
        String help();
    }

    void anchor(AnchorElement a, String href) {
        a.setHref(href);
    }

    void image(ImageElement image, String src) {
        image.setSrc(src);
    }

    void audio(Audio audio, String url) {
        audio.addSource(url);
    }

    SafeUri notConstant(String uri) {
        return UriUtils.fromSafeConstant(uri);
    }

    void safe(AnchorElement a, String href, SafeUri uri, Links links) {
        a.setHref("http://localhost/");
        a.setHref(UriUtils.sanitizeUri(href));
        a.setHref(uri.asString());
        a.setHref(links.help());
    }
}
