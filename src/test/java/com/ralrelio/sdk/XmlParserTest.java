/*
 * Checks what XmlParser reads from the shared VAST document: ad fields, the linear creative's
 * timing, clicks, tracking and media, and the companion's size, image and click. A second document
 * adds an icon with a self-closing element, and the checks confirm that parsing continues past it.
 * An Error root raises VastException carrying its status and text, and a root that is neither an
 * error nor an ad raises InvalidVastXML.
 */
package com.ralrelio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlParserTest {

    @Test
    public void readsAdFieldsCreativeAndCompanion() throws Throwable {
        XmlParser vast = new XmlParser(new StringReader(VastExample.VAST));
        assertEquals("Cricket bats", vast.getAdTitle());
        assertEquals("Bats on sale", vast.getDescription());
        assertEquals("http://ads.example/error", vast.getErrorUrl());
        // Impressions are a list of maps keyed by element name.
        assertEquals("http://ads.example/impression", vast.getImpressions().get(0).get("Impression"));
        XmlParser.Creative video = (XmlParser.Creative) vast.getCreatives().get("video");
        assertEquals("00:00:30", video.getDuration());
        assertEquals("00:00:05", video.getSkipOffSet());
        assertEquals("http://ads.example/shop", video.getVideoClickThrough());
        // Tracking events map each event name to a set of URLs.
        assertEquals(Collections.singleton("http://ads.example/start"), video.getTrackingEventMap().get("start"));
        // Media files are keyed by their type attribute; each value maps the element name to its
        // URL.
        assertEquals("http://ads.example/bat.mp4", video.getMediaFiles().get("video/mp4").get("MediaFile"));
        XmlParser.CompanionAdParser endcard = (XmlParser.CompanionAdParser) vast.getCreatives().get("endcard");
        // The width attribute comes back as an int.
        assertEquals(300, endcard.getWidth());
        assertEquals("http://ads.example/card.png", endcard.getStaticUrl());
        assertEquals("image/png", endcard.getCreativeType());
        assertEquals("http://ads.example/card", endcard.getCompanionClickThrough());

        // an icon whose clicks hold an empty element
        vast = new XmlParser(new StringReader(VastExample.VAST.replace("<Duration>", "<Icons><Icon program=\"p\" width=\"20\" height=\"20\">"
                + "<IconClicks><IconClickTracking/><IconClickThrough>http://ads.example/icon</IconClickThrough></IconClicks>"
                + "<IconViewTracking>http://ads.example/seen</IconViewTracking></Icon></Icons><Duration>")));
        // The icon block is inserted just before Duration inside Linear.
        video = (XmlParser.Creative) vast.getCreatives().get("video");
        assertEquals("http://ads.example/icon", video.getIconParser().getIconClickThrough());
        assertEquals(Collections.singleton("http://ads.example/seen"), video.getIconParser().getIconViewTracking());
        // Duration is read even though it follows the icons, so the empty IconClickTracking
        // element does not stop parsing.
        assertEquals("00:00:30", video.getDuration());
    }

    @Test
    public void errorRootRaisesVastExceptionWithItsCode() throws Throwable {
        try {
            // The Error element's status attribute becomes the exception code, and its text
            // becomes the message.
            new XmlParser(new StringReader("<VAST version=\"3.0\"><Error status=\"303\">no ad</Error></VAST>"));
            // Reaching this line means no exception was raised.
            fail();
        } catch (XmlParser.VastException e) {
            assertEquals(303, e.getCode());
            assertEquals("no ad", e.getMessage());
        }
    }

    @Test(expected = XmlParser.InvalidVastXML.class)
    public void documentThatIsNeitherErrorNorAdIsInvalid() throws Throwable {
        // A VAST root holding only a Wrapper has neither an Ad nor an Error.
        new XmlParser(new StringReader("<VAST version=\"3.0\"><Wrapper></Wrapper></VAST>"));
    }
}
