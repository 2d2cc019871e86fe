/*
 * Parses a sample VAST 3.0 document with XmlParser and prints the ad fields, the linear creative
 * and the companion creative it read. XmlParserTest reuses the same document.
 */
package com.ralrelio.sdk;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example: parses a VAST document with XmlParser and prints what it read (README: mvn -q test -Dtest=VastExample).
 */
@RunWith(RobolectricTestRunner.class)
public class VastExample {

    /**
     * One Ad holding a linear creative (AdID "main") and a companion creative (AdID "endcard");
     * the tests look these up under "video" and "endcard".
     */
    static final String VAST = "<VAST version=\"3.0\"><Ad id=\"ad-7\">"
            + "<AdSystem version=\"2\">Ralrelio</AdSystem><AdTitle>Cricket bats</AdTitle>"
            + "<Description>Bats on sale</Description><Error>http://ads.example/error</Error>"
            + "<Impression id=\"imp-1\">http://ads.example/impression</Impression>"
            + "<Creative AdID=\"main\"><Linear skipoffset=\"00:00:05\"><Duration>00:00:30</Duration>"
            + "<TrackingEvents><Tracking event=\"start\">http://ads.example/start</Tracking></TrackingEvents>"
            + "<VideoClicks><ClickThrough>http://ads.example/shop</ClickThrough></VideoClicks>"
            + "<MediaFiles><MediaFile type=\"video/mp4\" width=\"640\" height=\"360\">http://ads.example/bat.mp4</MediaFile></MediaFiles>"
            + "</Linear></Creative>"
            + "<Creative AdID=\"endcard\"><CompanionAds><Companion width=\"300\" height=\"250\">"
            + "<StaticResource creativeType=\"image/png\">http://ads.example/card.png</StaticResource>"
            + "<CompanionClickThrough>http://ads.example/card</CompanionClickThrough></Companion></CompanionAds></Creative>"
            + "</Ad></VAST>";

    @Test
    public void run() throws Throwable {
        // The constructor parses the whole document at once, and the getters only read the result.
        XmlParser vast = new XmlParser(new StringReader(VAST));
        System.out.println("title: " + vast.getAdTitle());
        System.out.println("description: " + vast.getDescription());
        System.out.println("error url: " + vast.getErrorUrl());
        System.out.println("impressions: " + vast.getImpressions());
        // The linear creative is found under "video", not its AdID "main", and must be cast
        // because getCreatives holds more than one kind of creative.
        XmlParser.Creative video = (XmlParser.Creative) vast.getCreatives().get("video");
        System.out.println("video: " + video.getDuration() + " skip " + video.getSkipOffSet() + " click " + video.getVideoClickThrough()
                + " tracking " + video.getTrackingEventMap() + " media " + video.getMediaFiles());
        // The companion creative is found under its AdID and cast to CompanionAdParser.
        XmlParser.CompanionAdParser endcard = (XmlParser.CompanionAdParser) vast.getCreatives().get("endcard");
        System.out.println("endcard: " + endcard.getWidth() + "x" + endcard.getHeight() + " " + endcard.getStaticUrl()
                + " click " + endcard.getCompanionClickThrough());
    }
}
