/*
 * Parses an XML ad document from a StringReader with an XmlPullParser and keeps the results in
 * fields that getters return. The outer constructor walks the children of one accepted element and
 * hands some subtrees to the inner Creative, IconParser and CompanionAdParser constructors. Those
 * constructors continue from the same parser position and leave it on the END_TAG of what they
 * read, and Creative builds an AdParamsParser from JSON text. Every element name, attribute name,
 * log label and JSON key is built at run time by a decodeString helper, one per class, each
 * reading its own byte table. The readText and parseIntOrZero helpers and the static namespace
 * field are shared by all the nested parsers.
 */
package com.ralrelio.sdk;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds one parsed ad. The constructor does all the parsing, so an instance exists only when that
 * constructor returns without throwing. Fields for elements that never appear stay null, except
 * creatives, which starts as an empty map.
 */
final class XmlParser {

    /**
     * Byte table read by the outer decodeString. Each call takes a start index, a first character
     * code and a length from its arguments, then adds successive entries. Many call sites also
     * read single entries of this same array to compute their arguments, for example
     * encodedStrings[43] - 1. Changing, inserting or removing any byte can therefore alter both
     * the text decoded from that region and the arguments of calls elsewhere in the class.
     */
    private static final byte[] encodedStrings = {106, 115, 110, 51, 30, 6, -8, -3, 18, 36, -67, 85, -10, 12, -7, -6, -42, -25, -11, 79, -12, 13, -7, -42, -25, -12, -4, 2, 11, 36, -67, 38, 46, 1, -2, 4, -55, -25, 41, 4, 5, 6, -88, 53, 14, 7, -44, -25, 36, 19, -16, 14, 3, -10, 11, -13, -68, 79, -12, 13, -7, -42, -25, 36, -16, 39, -4, -14, 9, -76, 87, -16, 14, 2, -9, 7, 0, -51, -25, -11, 81, 3, -8, -5, 3, -42, -25, 37, 4, 3, -12, 15, 1, -9, 7, 0, -77, 42, 28, -41, -25, -20, 19, 2, -25, -25, 19, -2, 1, -12, 10, -10, 23, -16, 14, 2, -9, 7, 0, 38, 9, -20, 12, -2, -4, -67, 87, -20, 19, 2, -83, 57, -10, 32, 37, 4, 3, -12, 15, 1, -9, 7, 0, 13, 0, 7, -14, 10, 7, -17, 0, 18, -11, 86, -2, -8, -46, -25, 13, 1, -3, -53, -10, 1, 74, -10, 0, 5, 6, -8, 1, -61, 66, 4, -10, -55, 72, -68, -1, 54, 12, -11, -51, 56, 0, -3, 20, 2, -2, -12, 15, -68, 59, 13, -6, 0, -72, 78, 3, -2, -11, 3, 15, 1, -69, 66, -12, 13, -7, 15, -2, -14, 3, 3, 15, 35, -2, 5, -16, 21, -88, 54, -2, -8, -14, -25, -11, 68, 19, -2, -55, -25, 35, -8, -5, 7, 6, -6, 34, 15, -15, -66, 27, 38, 6, -9, -4, 2, -68, 66, 4, -67, 85, -18, 7, 10, -9, 0, -1, 18, -13, 12, 19, 2, -83, 87, -16, 14, 2, -9, 7, 0, -51, -25, 36, -26, -4, 2, -18, 20, 2, -1, -20, 19, 2, 3, -10, 2, 8, -49, -25, 48, -12, -3, 20, -10, 14, -16, 3, -10, 2, 8, 4, 6, -4, -41, -25, 36, 19, -16, 14, 3, -10, 11, -13, 14, -4, 36, 38, 46, 1, -2, 4, -55, -25, 34, -18, 20, 2, -1, -56, -25, 35, -2, 5, -16, 21, 34, 15, -15, 16, -8, 8, 5, -10, 7, 0, 36, -16, 39, -5, 2, -14, 9, 36, -15, 22, 12, -7, -6, 46, 1, -2, 4, 18, 18, 2, -9, 6, -6, -70, 87, -20, 19, 2, -83, 57, 22, 0, -45, 1, 1, 1, 1, 1, 1, -15, 1};
    /**
     * Used only as an input to decodeString argument arithmetic, as in keyOffset | 74 or keyOffset
     * | 17. It is not final, so assigning it would change every name built from it in the outer
     * class.
     */
    private static int keyOffset = 132;
    /**
     * Passed as the namespace to require and getAttributeValue by every parser in this file. For
     * require, a null namespace means the namespace is not checked, so elements match by their
     * local name alone.
     */
    private static String namespace = null;
    /**
     * Value of one attribute on the root element, or null when the root lacks it.
     */
    private String vastVersion;
    /**
     * Values are Creative or CompanionAdParser instances stored under decoded names, so a caller
     * must check the key or the instance type before casting. A later element that yields the same
     * key replaces the earlier value, because HashMap.put overwrites.
     */
    private HashMap<String, Object> creatives;
    /**
     * Read from the accepted first child before the child loop starts. Creative.getId returns it
     * through the enclosing instance.
     */
    private String adId;
    /**
     * Single-string fields filled by the child loop. A repeated element overwrites the previous
     * value, and a field whose element never appears stays null.
     */
    private String adTitle, description, adSystem, adSystemVersion, errorUrl, clickUrl, pricing;
    /**
     * Rebuilt for each matching element, so only the last such element's two attributes and text
     * remain.
     */
    private HashMap<String, String> extensionAttributes;
    /**
     * Created on the first matching element. Each entry is a two-key map holding one attribute and
     * the element text. The field stays null when no such element appears.
     */
    private List<HashMap<String, String>> impressions;

    /**
     * Prepends a fixed decoded prefix to s and sends the result to VastLog.debug. The nested
     * classes call this same static method, since none of them declares a log method of its own.
     */
    private static void log(CharSequence s) {
        VastLog.debug(decodeString(263, encodedStrings[43] - 1, encodedStrings[133]) + s);
    }

    /**
     * Parses the whole document in one pass, and the order of steps matters. The root is required
     * first. The root's first child then decides between throwing VastException, throwing
     * InvalidVastXML, or continuing. adId is read before the child loop, so a Creative built
     * inside the loop can return it. Each branch must leave the parser on the END_TAG of the
     * element it handled, because the loop's next() call stops at the first END_TAG it sees.
     */
    public XmlParser(StringReader stringReader) throws VastException, InvalidVastXML, XmlPullParserException, Exception, Throwable {
        // key is one table entry reused for two arguments. The second argument ORs it with the
        // char '!', whose code is 33, so both values change if entry 76 changes.
        byte key = encodedStrings[76];
        VastLog.debug(decodeString(key, key | '!', encodedStrings[31]));
        // Created before any parsing, so getCreatives returns an empty map rather than null when
        // no creative element is found.
        this.creatives = new HashMap<>();
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // With namespace processing on, getName returns local names without their prefixes. The
        // name comparisons below depend on that.
        factory.setNamespaceAware(true);
        XmlPullParser newPullParser = factory.newPullParser();
        // Turns one parser feature off by its decoded name. It runs before setInput, so the
        // setting applies from the first event.
        newPullParser.setFeature(decodeString(keyOffset | 74, encodedStrings[76], encodedStrings[44]), false);
        newPullParser.setInput(stringReader);
        // nextTag skips leading whitespace text and stops on the root START_TAG. If any other
        // event comes first, it throws XmlPullParserException.
        newPullParser.nextTag();
        // require throws XmlPullParserException unless the current event is a START_TAG carrying
        // the decoded root name. Because namespace is null, any namespace is accepted.
        newPullParser.require(XmlPullParser.START_TAG, namespace, decodeString(encodedStrings[80] + 1, encodedStrings[179], encodedStrings[133]));
        // getAttributeValue returns null for an absent attribute. The log line then shows the text
        // null, because string concatenation converts the null reference that way.
        this.vastVersion = newPullParser.getAttributeValue(namespace, decodeString(251, encodedStrings[3], encodedStrings[76]));
        VastLog.debug(decodeString(103, -encodedStrings[46], encodedStrings[133]) + this.vastVersion);
        // Moves to the root's first child START_TAG. For an empty root this lands on the root's
        // END_TAG instead, and that tag's name is then tested exactly like a child's name.
        newPullParser.nextTag();
        String name = newPullParser.getName();
        // A first child with this name ends parsing: one of its attributes and its text are logged
        // and thrown as a VastException, so no other field is filled. The same decoded name is
        // compared again inside the loop below, where it fills errorUrl instead of throwing.
        if (name.equals(decodeString(encodedStrings[35], encodedStrings[43], -encodedStrings[289]))) {
            // The attribute is read while the START_TAG is still current. After readText the
            // parser sits on the END_TAG, and start-tag attributes are no longer available there.
            String errorCode = newPullParser.getAttributeValue(namespace, decodeString(encodedStrings[70], encodedStrings[43] - 1, encodedStrings[52]));
            String text = readText(newPullParser);
            String decodeString = decodeString(encodedStrings[65], encodedStrings[3] - 1, encodedStrings[215]);
            byte b = encodedStrings[32];
            log(decodeString + errorCode + decodeString(b, b + 4, encodedStrings[153]) + text);
            // VastException takes the text as its message and parses the attribute into its int
            // code. The attribute becomes 0 when it is null or not a number.
            throw new VastException(text, errorCode);
        }
        // Any first-child name other than this accepted one throws InvalidVastXML. The child loop
        // therefore runs only for the accepted element.
        if (!name.equals(decodeString(encodedStrings[291] - 1, encodedStrings[183], encodedStrings[43]))) {
            throw new InvalidVastXML(decodeString(keyOffset | 113, encodedStrings[97], -encodedStrings[379]));
        }
        // i is computed once from a negated table entry and passed as both of the last two
        // decodeString arguments.
        int i = -encodedStrings[379];
        log(decodeString(121, i, i));
        // adId comes from an attribute of the accepted child. It is set here, before the loop, so
        // any Creative built inside the loop already sees it through XmlParser.this.
        this.adId = newPullParser.getAttributeValue(namespace, decodeString(encodedStrings[291], encodedStrings[183], encodedStrings[21]));
        // Each pass advances one event. Text, comments and whitespace between children are passed
        // over because only START_TAG is handled. The loop ends at the first END_TAG reached,
        // which is the accepted child's own closing tag once every handled child has been consumed
        // by its branch.
        while (newPullParser.next() != XmlPullParser.END_TAG) {
            if (newPullParser.getEventType() == XmlPullParser.START_TAG) {
                String name2 = newPullParser.getName();
                // An empty element such as <x/> produces a START_TAG and then a matching END_TAG.
                // nextTag moves onto that END_TAG so the loop's next() steps past it, instead of
                // reading it as the end of the parent.
                if (newPullParser.isEmptyElementTag()) {
                    log(decodeString(326, encodedStrings[291] - 1, -encodedStrings[289]) + name2);
                    newPullParser.nextTag();
                } else if (name2.equals(decodeString(encodedStrings[35], encodedStrings[43], -encodedStrings[289]))) {
                    // readText consumes the element's text and closing tag and returns the text.
                    // An element with no text yields an empty string rather than null.
                    this.errorUrl = readText(newPullParser);
                    log(decodeString(335, encodedStrings[291], encodedStrings[43]) + this.errorUrl);
                } else if (name2.equals(decodeString(-encodedStrings[149], encodedStrings[3] - 1, encodedStrings[43]))) {
                    // The attribute must be read before readText, because afterwards the parser is
                    // on the END_TAG. Both values come from the same element: one from an
                    // attribute, one from its text.
                    this.adSystemVersion = newPullParser.getAttributeValue(namespace, decodeString(251, encodedStrings[3], encodedStrings[76]));
                    this.adSystem = readText(newPullParser);
                    log(decodeString(301, encodedStrings[38], encodedStrings[43]) + this.adSystemVersion + decodeString(346, encodedStrings[3] - 1, encodedStrings[164]) + this.adSystem);
                } else if (name2.equals(decodeString(encodedStrings[110], encodedStrings[3], encodedStrings[43]))) {
                    this.adTitle = readText(newPullParser);
                    log(decodeString(355, encodedStrings[291], encodedStrings[43]) + this.adTitle);
                } else {
                    // b2 and i2 supply this comparison's arguments. i2 + 3 derives the third
                    // argument from the second, so both depend on entry 291 of the table.
                    byte b2 = encodedStrings[242];
                    int i2 = encodedStrings[291] - 1;
                    if (name2.equals(decodeString(b2, i2, i2 + 3))) {
                        this.description = readText(newPullParser);
                        log(decodeString(126, 52, 50) + this.description);
                    } else if (name2.equals(decodeString(encodedStrings[131], encodedStrings[291], encodedStrings[43]))) {
                        this.clickUrl = readText(newPullParser);
                        log(decodeString(316, encodedStrings[97], encodedStrings[43]) + this.clickUrl);
                    } else {
                        byte b3 = encodedStrings[133];
                        // b3 | 20 ORs a table entry with a constant bit pattern rather than
                        // adding. For example, an entry of 3 would give 23, while an entry of 20
                        // would stay 20.
                        if (name2.equals(decodeString(b3, b3 | 20, encodedStrings[215]))) {
                            this.pricing = readText(newPullParser);
                            log(decodeString(keyOffset | 17, encodedStrings[32], encodedStrings[215]) + this.pricing);
                        } else {
                            if (name2.equals(decodeString(keyOffset, encodedStrings[3], encodedStrings[31]))) {
                                // A new map on every match discards what earlier matching elements
                                // stored.
                                this.extensionAttributes = new HashMap<>();
                                String attributeValue2 = newPullParser.getAttributeValue(namespace, decodeString(encodedStrings[172], encodedStrings[43], encodedStrings[68]));
                                String attributeValue3 = newPullParser.getAttributeValue(namespace, decodeString(258, encodedStrings[3] - 1, encodedStrings[49]));
                                // Both attributes are read before readText, since they are only
                                // available while the START_TAG is current.
                                String text2 = readText(newPullParser);
                                // Values are stored under the same decoded names used to read
                                // them, and the text goes under the element name. A missing
                                // attribute is stored as a null value, not left out.
                                this.extensionAttributes.put(decodeString(encodedStrings[172], encodedStrings[43], encodedStrings[68]), attributeValue2);
                                this.extensionAttributes.put(decodeString(258, encodedStrings[3] - 1, encodedStrings[49]), attributeValue3);
                                this.extensionAttributes.put(decodeString(keyOffset, encodedStrings[3], encodedStrings[31]), text2);
                                log(decodeString(encodedStrings[19], encodedStrings[3], encodedStrings[68]) + attributeValue2 + decodeString(138, encodedStrings[3], encodedStrings[164]) + attributeValue3 + decodeString(285, -encodedStrings[289], encodedStrings[164]) + text2);
                            } else if (name2.equals(decodeString(keyOffset | 98, encodedStrings[291], -encodedStrings[379]))) {
                                // Created lazily, so getImpressions returns null rather than an
                                // empty list when no such element exists.
                                if (this.impressions == null) {
                                    this.impressions = new ArrayList<>();
                                }
                                // One map per element, appended in document order. The attribute
                                // is stored under the name it was read by, and the text under the
                                // element name.
                                HashMap<String, String> hashMap = new HashMap<>();
                                String attributeValue4 = newPullParser.getAttributeValue(namespace, decodeString(encodedStrings[291], encodedStrings[183], encodedStrings[21]));
                                String text3 = readText(newPullParser);
                                hashMap.put(decodeString(encodedStrings[291], encodedStrings[183], encodedStrings[21]), attributeValue4);
                                hashMap.put(decodeString(keyOffset | 98, encodedStrings[291], -encodedStrings[379]), text3);
                                this.impressions.add(hashMap);
                                log(decodeString(277, encodedStrings[97] + 1, -encodedStrings[379]) +
                                        attributeValue4 + decodeString(keyOffset | 80, encodedStrings[3], encodedStrings[164]) + text3);

                            } else if (name2.equals(decodeString(encodedStrings[164] - 1, encodedStrings[3] - 1, encodedStrings[3]))) {
                                // This attribute selects how the element is parsed. Each of two
                                // decoded values builds a CompanionAdParser stored under that same
                                // value. Anything else, including a missing attribute, expects a
                                // specific child element and builds a Creative.
                                String attributeValue5 = newPullParser.getAttributeValue(namespace, decodeString(90, encodedStrings[179], encodedStrings[43]));
                                log(decodeString(62, 52, encodedStrings[219]) + attributeValue5);
                                if (this.creatives == null) {
                                    this.creatives = new HashMap<>();
                                }
                                // The null check comes first, so equals is never called on a null
                                // attribute. For example, a missing attribute skips both
                                // comparisons and goes to the child-element path.
                                if (attributeValue5 == null || !attributeValue5.equals(decodeString(encodedStrings[2] - 1, encodedStrings[3], -encodedStrings[149]))) {
                                    if (attributeValue5 == null || !attributeValue5.equals(decodeString(keyOffset | 89, encodedStrings[291], encodedStrings[49]))) {
                                        // Steps to the element's first child tag. If that tag's
                                        // name does not match, nothing is stored and the loop goes
                                        // on from that child.
                                        newPullParser.nextTag();
                                        String name3 = newPullParser.getName();
                                        if (name3 != null && name3.equals(decodeString(360, encodedStrings[43] - 1, encodedStrings[97]))) {
                                            // Creative reads from the child's START_TAG through
                                            // its END_TAG. nextTag then moves to the following
                                            // tag, which the loop's next() call steps over.
                                            this.creatives.put(decodeString(339, encodedStrings[43], encodedStrings[76]), new Creative(newPullParser));
                                            newPullParser.nextTag();
                                        }
                                    } else {
                                        // The parser is still on this element's START_TAG.
                                        // CompanionAdParser steps into the first child itself, and
                                        // nextTag afterwards moves past the tag that follows what
                                        // it read.
                                        this.creatives.put(decodeString(keyOffset | 89, encodedStrings[291], encodedStrings[49]), new CompanionAdParser(newPullParser));
                                        newPullParser.nextTag();
                                    }
                                } else {
                                    // Same handling as the other companion branch, but stored
                                    // under the first of the two accepted attribute values.
                                    this.creatives.put(decodeString(encodedStrings[2] - 1, encodedStrings[3], -encodedStrings[149]), new CompanionAdParser(newPullParser));
                                    newPullParser.nextTag();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the text of the element whose START_TAG is current, and leaves the parser on that
     * element's END_TAG. nextText returns an empty string for an element with no text. It throws
     * XmlPullParserException if the element holds a child element, and that exception reaches the
     * caller. Synchronizing on the parser object keeps two threads sharing one parser from
     * interleaving inside this read.
     */
    private static String readText(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
        String nextText;
        synchronized (xmlPullParser) {
            nextText = xmlPullParser.nextText();
            // nextText normally already stops on the END_TAG. This check advances with nextTag
            // only when it did not.
            if (xmlPullParser.getEventType() != XmlPullParser.END_TAG) {
                xmlPullParser.nextTag();
            }
        }
        return nextText;
    }

    /**
     * Returns 0 for null, empty, non-numeric or out-of-range text, since Integer.parseInt throws
     * NumberFormatException for each of these. For example, "12.5" and "3000000000" both give 0,
     * "-7" gives -7, and "+5" gives 5. Text with surrounding spaces gives 0.
     */
    private static int parseIntOrZero(String str) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Inner class, so each Creative belongs to the XmlParser under construction and can read its
     * adId. The constructor starts on a START_TAG and reads children until the matching END_TAG,
     * filling skip, duration, tracking, click, parameter and media-file fields. Fields whose
     * elements do not appear stay null, and adLinearSkipable stays false.
     */
    public class Creative {
        /**
         * Creative's own table, read by Creative.decodeString and by argument expressions inside
         * Creative. Unqualified decodeString calls in this class resolve to Creative's method, not
         * the outer one, so they cannot be moved between classes unchanged.
         */
        private static final byte[] encodedStrings = {28, -117, 87, 105, 29, 5, -9, -4, 17, 12, -11, 1, -2, -12, 77, -4, 5, -44, 39, 11, -2, -17, 19, -15, -43, -26, -12, 67, 12, -11, 1, -2, -41, -26, 47, -13, -4, 19, -11, 13, -17, -69, 46, 19, 12, -8, -43, -26, 19, -5, 1, 10, -79, 67, 9, -3, -6, 8, -75, 84, -12, 10, -3, 6, -14, 1, -72, 85, -3, -6, -50, -26, 17, -17, 9, 6, 15, -7, -35, 44, -17, 12, -8, 18, -8, 3, -7, -12, 72, -3, 4, -2, 1, 12, -58, -26, 40, 3, 4, 5, -89, 84, -19, 6, -71, 73, 5, -78, 77, -8, -1, 5, -8, -39, -26, 24, -1, 5, -8, -65, 73, -5, -42, -26, 49, -3, -17, 19, -11, 6, -1, -52, -26, -12, 83, -16, -2, 11, -11, 1, 10, -7, -43, -26, -12, 77, -12, 23, -54, 39, 11, -2, -17, 19, -15, -43, -26, 17, 17, 1, -10, 5, -7, -71, 73, -6, 12, -1, -78, 70, -5, 8, 3, -7, -1, -42, -26, 35, -20, 17, 17, -17, 12, -8, 15, -15, 13, 1, 40, 3, 4, 5, -89, 84, -19, 6, -71, 73, 5, -78, 67, 15, -13, -4, 19, -11, 13, -17, -43, -26, -12, 65, 18, -3, -11, -2, 17, -84, 82, -17, 19, -11, 6, -53, -26, 1, 7, -3, 13, -17, 13, 7, 19, -5, 1, 10, -79, 35, 50, -2, 1, -5, -2, -77, 67, 9, -3, -6, 8, -75, 84, -2, -17, 2, 8, -2, 5, -7, -71, 41, -5, -10, -26, -12, 84, 5, -9, -11, -43, -26, -12, 23, -54, 39, 11, -2, -17, 19, -15, -4, 5, -44, 39, 11, -2, -17, 19, -15, 19, -5, 1, 10, -44, 41, -3, -6, 8, 8, 40, 3, 4, 5, -89, 84, -19, 6, -71, 73, 5, -78, 84, -2, -17, 2, 8, -2, 5, -7, -45, -26, 30, -17, 2, 8, -2, 5, -7, -12, 65, 15, -7, -35, 44, -17, 12, -8, 10, 8, -5, -7, -49, -26, -12, 51, 24, -2, 7, -80, 79, -9, 0, 13, -14, 15, -58, -26, 35, -20, 17, 17, -17, 12, -8, 15, -15, 13, 1, -57, -26, -12, 87, -14, -5, 16, -12, -46, -26, 30, -17, 2, 8, -2, 5, -7, -34, 49, -17, 9, 6, -1, -12, 53, -3, -9, -15, -26, 17, 17, 1, -10, 5, -7, -71, 35, 47, -13, -4, 19, -11, 13, -17, -69, 68, -3, 19, -19, 5, -9, -11, 30, -17, 2, 8, -2, 5, -7, -71, 69, 17, -17, 9, 6, -58, -26, -3, 4, -2, 1, 12, 50, -2, 1, -5, -2, -42, 41, -3, -6, 8, -14, -5, 16, -12, 24, -1, 5, -8, -27, 35, 3, -7, -11, -1, -39, 41, -11, 12, -11, 1, -1, 41, -3, -6, 8, -23, 30, -17, 2, 8, -2, 5, -7, -12, 85, -3, -6, -50, -26, 24, -1, 5, -8, -27, 35, 3, -7, 14, -5, -12, 8, 5, 6, -19, 8, 5, -45, 50, -3, -11, -2, 17, -34, 15, 19, -11, 6, 26, 12, -1, 5, -16, -2, 11, -11, 1, 10, -7, 49, -3, -17, 19, -11, 6, -1, 19, -5, 1, 10, -79, 67, 9, -3, -6, 8, -75, 84, -2, -17, 2, 8, -2, 5, -7, -71, 41, -5, -10, -26, 35, -17, 24, -2, 7, -15, 1, 10, -7, -43, -26, -12, 88, -11, -1, -39, 41, -11, 12, -11, 1, -1, -42, -26, -8, -2, 7, -1, -9, 0, 13, -14, 15, 5, 5, -10, -5, 1, -69, 84, -2, -17, 2, 8, -2, 5, -7, -71, 69, 17, -17, 9, 6, -70, 41, -3, -6, 8, -23, 20, 10, -3, 6, -14, 1, -12, 68, 1, 7, -3, 13, -17, 13, 7, -63, -26, 7, 11, -2, -17, 19, -15, -12, 66, 7, 11, -2, -17, 19, -15, -43, -26};
        /**
         * Same role as the outer keyOffset, but a separate variable that feeds only Creative's
         * argument arithmetic, such as keyOffset | 388 and keyOffset + 1.
         */
        private static int keyOffset = 75;
        private boolean adLinearSkipable;
        private String duration;
        private String skipOffSet;
        private IconParser iconParser;
        /**
         * Groups tracking URLs by one attribute of each tracking element. A Set per key drops
         * duplicate URLs, and a missing attribute is stored under the null key, which HashMap
         * allows.
         */
        private HashMap<String, Set<String>> trackingEventMap;
        private AdParamsParser adParams;
        private String videoClickThrough;
        /**
         * Each entry maps the tracking attribute name and the element name to their values, in
         * document order. The list is null until the first such element.
         */
        private List<HashMap<String, String>> videoClickTracking;
        private List<HashMap<String, String>> videoCustomClickTracking;
        /**
         * Keyed by one attribute of each media-file element, with the value map holding all of
         * that element's parsed attributes and its text. Two files that share the key value leave
         * only the later one.
         */
        private HashMap<String, HashMap<String, Object>> mediaFiles;

        /**
         * Requires a START_TAG with a decoded name, so the caller must pass the parser positioned
         * on that element. On return the parser sits on that element's END_TAG. Exceptions from
         * readText, AdParamsParser and the parser itself propagate, except those raised while
         * building the IconParser.
         */
        public Creative(XmlPullParser xmlPullParser) throws XmlPullParserException, Exception, Throwable {
            log(decodeString(244, 36, encodedStrings[19]));
            xmlPullParser.require(XmlPullParser.START_TAG, XmlParser.namespace, decodeString(636, 32, encodedStrings[516]));
            // Read before the child loop, while this START_TAG is current.
            String skipOffset = xmlPullParser.getAttributeValue(XmlParser.namespace, decodeString(-encodedStrings[94], -encodedStrings[104], encodedStrings[147] - 1));
            // A missing or empty attribute means not skippable and leaves skipOffSet null. Any
            // other text, even text that is not a time, makes the ad skippable and is kept
            // verbatim.
            if (skipOffset == null || skipOffset.isEmpty()) {
                this.adLinearSkipable = false;
                log(decodeString(encodedStrings[218], encodedStrings[617] + 1, encodedStrings[617]) + this.adLinearSkipable);
            } else {
                this.adLinearSkipable = true;
                this.skipOffSet = skipOffset;
                log(decodeString(encodedStrings[218], encodedStrings[617] + 1, encodedStrings[617]) + this.adLinearSkipable + decodeString(298, encodedStrings[350], encodedStrings[8]) + this.skipOffSet);
            }

            while (xmlPullParser.next() != XmlPullParser.END_TAG) {
                if (xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
                    String name = xmlPullParser.getName();
                    log(decodeString(606, encodedStrings[147], encodedStrings[8]) + name);
                    // As in the outer loop, nextTag moves an empty element onto its own END_TAG so
                    // the loop's next() steps past it.
                    if (xmlPullParser.isEmptyElementTag()) {
                        log(decodeString(452, encodedStrings[516] - 1, encodedStrings[54]) + name);
                        xmlPullParser.nextTag();
                    } else if (name.equals(decodeString(124, encodedStrings[4], -encodedStrings[457]))) {
                        // An IconParser failure is logged and leaves iconParser null instead of
                        // aborting the Creative. For example, a missing size attribute makes
                        // Integer.parseInt throw there. nextTag then moves on from wherever the
                        // icon parse stopped.
                        try {
                            this.iconParser = new IconParser(xmlPullParser);
                        } catch (Exception e) {
                            VastLog.error(decodeString(483, encodedStrings[177] + 1, encodedStrings[19]) + e.getMessage());
                        }
                        xmlPullParser.nextTag();
                    } else {
                        byte b = encodedStrings[115];
                        if (name.equals(decodeString(113, b, b))) {
                            // The text is kept as it is; no conversion to a time or number happens
                            // here.
                            this.duration = XmlParser.readText(xmlPullParser);
                            byte b2 = encodedStrings[115];
                            log(decodeString(516, b2, b2 - 2) + this.duration);
                        } else if (name.equals(decodeString(263, encodedStrings[96], encodedStrings[83]))) {
                            byte b3 = encodedStrings[124];
                            log(decodeString(b3, b3 | '\f', encodedStrings[51]));
                            // Inner loop over this container's children. It stops at the first
                            // END_TAG, which is the container's own once every matched child has
                            // been read through readText.
                            while (xmlPullParser.next() != XmlPullParser.END_TAG) {
                                if (xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
                                    String name2 = xmlPullParser.getName();
                                    if (xmlPullParser.isEmptyElementTag()) {
                                        log(decodeString(342, encodedStrings[516] - 1, encodedStrings[54]) + name2);
                                        xmlPullParser.nextTag();
                                    } else if (name2.equals(decodeString(320, encodedStrings[96], encodedStrings[115]))) {
                                        if (this.trackingEventMap == null) {
                                            this.trackingEventMap = new HashMap<>();
                                        }
                                        // Read before readText while the START_TAG is current.
                                        // This value becomes the key in trackingEventMap.
                                        String attributeValue2 = xmlPullParser.getAttributeValue(XmlParser.namespace, decodeString(568, -encodedStrings[367], -encodedStrings[457]));
                                        String readText = XmlParser.readText(xmlPullParser);
                                        String decodeString = decodeString(221, encodedStrings[96], encodedStrings[373]);
                                        byte b4 = encodedStrings[350];
                                        log(decodeString + attributeValue2 + decodeString(158, b4, b4 | 25) + readText);
                                        // An existing key gains the new URL in its set. For
                                        // example, two elements with the same attribute value and
                                        // URLs A and B map that key to {A, B}, and a third element
                                        // with A again leaves the set unchanged.
                                        if (this.trackingEventMap.containsKey(attributeValue2)) {
                                            this.trackingEventMap.get(attributeValue2).add(readText);
                                        } else {
                                            HashSet<String> hashSet = new HashSet<>();
                                            hashSet.add(readText);
                                            this.trackingEventMap.put(attributeValue2, hashSet);
                                        }
                                    }
                                }
                            }
                        } else if (name.equals(decodeString(keyOffset | 388, encodedStrings[617] + 1, encodedStrings[617]))) {
                            // Boolean.parseBoolean is true only for the text true, in any letter
                            // case. A missing attribute gives false, so the JSON text is then
                            // parsed without rewriting.
                            boolean isEncoded = Boolean.parseBoolean(xmlPullParser.getAttributeValue(XmlParser.namespace, decodeString(179, keyOffset + 1, encodedStrings[147] - 1)));
                            String adParamsText = XmlParser.readText(xmlPullParser);
                            // The element text is passed to AdParamsParser as JSON. A
                            // JSONException from it escapes this constructor and then the outer
                            // one, ending the whole parse.
                            this.adParams = new AdParamsParser(adParamsText, isEncoded);
                            log(decodeString(284, encodedStrings[617] + 1, encodedStrings[83]) + adParamsText + decodeString(-encodedStrings[104], encodedStrings[350], encodedStrings[83]) + isEncoded);
                        } else {
                            // i is a negated table entry, and i >>> 1 is an unsigned right shift.
                            // For a non-negative i such as 40 it gives 20, the same as i / 2.
                            int i = -encodedStrings[122];
                            if (name.equals(decodeString(352, i, i >>> 1))) {
                                // Loop over the click container's children. Matched children fill
                                // videoClickThrough, videoClickTracking or
                                // videoCustomClickTracking, and the loop ends at the container's
                                // END_TAG.
                                while (xmlPullParser.next() != XmlPullParser.END_TAG) {
                                    if (xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
                                        String name3 = xmlPullParser.getName();
                                        if (xmlPullParser.isEmptyElementTag()) {
                                            log(decodeString(452, encodedStrings[516] - 1, encodedStrings[54]) + name3);
                                            xmlPullParser.nextTag();
                                        } else if (name3.equals(decodeString(encodedStrings[0], encodedStrings[147], encodedStrings[617]))) {
                                            // A single value, so a second such element overwrites
                                            // the first.
                                            this.videoClickThrough = XmlParser.readText(xmlPullParser);
                                            log(decodeString(592, -encodedStrings[122], encodedStrings[226]) + this.videoClickThrough);
                                        } else if (name3.equals(decodeString(170, encodedStrings[147], encodedStrings[22]))) {
                                            // Each element becomes a two-key map: the attribute
                                            // under the name it was read by, and the text under
                                            // the element name.
                                            HashMap<String, String> hashMap = new HashMap<>();
                                            String attributeValue3 = xmlPullParser.getAttributeValue(XmlParser.namespace, decodeString(143, 61, encodedStrings[320]));
                                            String readText3 = XmlParser.readText(xmlPullParser);
                                            hashMap.put(decodeString(143, 61, encodedStrings[320]), attributeValue3);
                                            hashMap.put(decodeString(170, encodedStrings[147], encodedStrings[22]), readText3);
                                            // Created on the first match, so the getter returns
                                            // null when the document has none.
                                            if (this.videoClickTracking == null) {
                                                this.videoClickTracking = new ArrayList<>();
                                            }
                                            this.videoClickTracking.add(hashMap);
                                            String decodeString2 = decodeString(encodedStrings[3] + 1, -encodedStrings[122], encodedStrings[226]);
                                            byte b5 = encodedStrings[350];
                                            log(decodeString2 + attributeValue3 + decodeString(158, b5, b5 | 25) + readText3);
                                        } else {
                                            byte b6 = encodedStrings[147];
                                            // Same shape as the click-tracking entries above, but
                                            // collected into videoCustomClickTracking.
                                            if (name3.equals(decodeString(201, b6, b6 - 2))) {
                                                HashMap<String, String> hashMap2 = new HashMap<>();
                                                String attributeValue4 = xmlPullParser.getAttributeValue(XmlParser.namespace, decodeString(143, 61, encodedStrings[320]));
                                                String readText4 = XmlParser.readText(xmlPullParser);
                                                hashMap2.put(decodeString(143, 61, encodedStrings[320]), attributeValue4);
                                                byte b7 = encodedStrings[147];
                                                hashMap2.put(decodeString(201, b7, b7 - 2), readText4);
                                                if (this.videoCustomClickTracking == null) {
                                                    this.videoCustomClickTracking = new ArrayList<>();
                                                }
                                                this.videoCustomClickTracking.add(hashMap2);
                                                String decodeString3 = decodeString(408, -encodedStrings[122], encodedStrings[350]);
                                                byte b8 = encodedStrings[350];
                                                log(decodeString3 + attributeValue4 + decodeString(158, b8, b8 | 25) + readText4);
                                            }
                                        }
                                    }
                                }
                            } else if (name.equals(decodeString(152, 33, encodedStrings[147] - 1))) {
                                // Loop over the media container's children. Each matched child
                                // adds or replaces one entry in mediaFiles, and the loop ends at
                                // the container's END_TAG.
                                while (xmlPullParser.next() != XmlPullParser.END_TAG) {
                                    if (xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
                                        String name4 = xmlPullParser.getName();
                                        if (xmlPullParser.isEmptyElementTag()) {
                                            log(decodeString(544, encodedStrings[516] - 1, encodedStrings[9]) + name4);
                                            xmlPullParser.nextTag();
                                        } else {
                                            // Every attribute is read before readText, which moves
                                            // the parser off the START_TAG where attributes are
                                            // available.
                                            if (name4.equals(decodeString(187, 33, encodedStrings[147]))) {
                                                String attributeValue5 = xmlPullParser.getAttributeValue(XmlParser.namespace, decodeString(143, 61, encodedStrings[320]));
                                                String attributeValue6 = xmlPullParser.getAttributeValue(XmlParser.namespace, decodeString(415, 56, encodedStrings[115]));
                                                String attributeValue7 = xmlPullParser.getAttributeValue(XmlParser.namespace, decodeString(224, encodedStrings[88], encodedStrings[0]));
                                                // Numeric attributes go through parseIntOrZero, so a
                                                // missing or malformed value becomes 0 instead of
                                                // failing the parse. Boolean ones use
                                                // Boolean.parseBoolean, so a missing value becomes
                                                // false.
                                                int parseIntOrZero = XmlParser.parseIntOrZero(xmlPullParser.getAttributeValue(XmlParser.namespace, decodeString(encodedStrings[63], -encodedStrings[148], encodedStrings[516] - 1)));
                                                int parseIntOrZero2 = XmlParser.parseIntOrZero(xmlPullParser.getAttributeValue(XmlParser.namespace, decodeString(191, keyOffset, -encodedStrings[457])));
                                                int parseIntOrZero3 = XmlParser.parseIntOrZero(xmlPullParser.getAttributeValue(XmlParser.namespace, decodeString(206, 60, encodedStrings[516])));
                                                boolean parseBoolean2 = Boolean.parseBoolean(xmlPullParser.getAttributeValue(XmlParser.namespace, decodeString(120, -encodedStrings[104], encodedStrings[115])));
                                                boolean parseBoolean3 = Boolean.parseBoolean(xmlPullParser.getAttributeValue(XmlParser.namespace, decodeString(142, encodedStrings[211], encodedStrings[39])));
                                                String attributeValue8 = xmlPullParser.getAttributeValue(XmlParser.namespace, decodeString(564, encodedStrings[391], encodedStrings[617]));
                                                String attributeValue9 = xmlPullParser.getAttributeValue(XmlParser.namespace, decodeString(631, 55, -encodedStrings[457]));
                                                int parseIntOrZero4 = XmlParser.parseIntOrZero(xmlPullParser.getAttributeValue(XmlParser.namespace, decodeString(370, encodedStrings[211], encodedStrings[147] - 1)));
                                                int parseIntOrZero5 = XmlParser.parseIntOrZero(xmlPullParser.getAttributeValue(XmlParser.namespace, decodeString(361, encodedStrings[211], encodedStrings[147] - 1)));
                                                String text = XmlParser.readText(xmlPullParser);
                                                // These decoded strings are only labels, joined with
                                                // the values into the single debug line below.
                                                String decodeString4 = decodeString(525, 33, encodedStrings[147] - 1);
                                                String decodeString5 = decodeString(encodedStrings[8], encodedStrings[350], encodedStrings[617]);
                                                String decodeString6 = decodeString(377, encodedStrings[350], encodedStrings[115]);
                                                String decodeString7 = decodeString(encodedStrings[350], encodedStrings[350], encodedStrings[350] | 21);
                                                String decodeString8 = decodeString(271, encodedStrings[350], encodedStrings[147]);
                                                byte b9 = encodedStrings[350];
                                                String decodeString9 = decodeString(553, b9, b9 | 22);
                                                String decodeString10 = decodeString(keyOffset | 432, encodedStrings[350], encodedStrings[617]);
                                                String decodeString11 = decodeString(430, encodedStrings[350], encodedStrings[373]);
                                                String decodeString12 = decodeString(313, encodedStrings[350], encodedStrings[373]);
                                                String decodeString13 = decodeString(614, encodedStrings[350], encodedStrings[147]);
                                                String decodeString14 = decodeString(496, encodedStrings[350], encodedStrings[83]);
                                                String decodeString15 = decodeString(627, encodedStrings[350], encodedStrings[83]);
                                                byte b10 = encodedStrings[350];
                                                log(decodeString4 + attributeValue5 + decodeString5 + attributeValue6 + decodeString6 + attributeValue7 + decodeString7 + parseIntOrZero + decodeString8 + parseIntOrZero2 + decodeString9 + parseIntOrZero3 + decodeString10 + parseBoolean2 + decodeString11 + parseBoolean3 + decodeString12 + attributeValue8 + decodeString13 + attributeValue9 + decodeString14 + parseIntOrZero4 + decodeString15 + parseIntOrZero5 + decodeString(250, b10, b10 | 25) + text);
                                                // The keys are the same decoded names used to read
                                                // each attribute. Ints and booleans are boxed into
                                                // Object values, and the text is stored under the
                                                // element name.
                                                HashMap<String, Object> hashMap3 = new HashMap<>();
                                                hashMap3.put(decodeString(143, 61, encodedStrings[320]), attributeValue5);
                                                hashMap3.put(decodeString(415, 56, encodedStrings[115]), attributeValue6);
                                                hashMap3.put(decodeString(224, encodedStrings[88], encodedStrings[0]), attributeValue7);
                                                hashMap3.put(decodeString(encodedStrings[63], -encodedStrings[148], encodedStrings[516] - 1), Integer.valueOf(parseIntOrZero));
                                                hashMap3.put(decodeString(191, keyOffset, -encodedStrings[457]), Integer.valueOf(parseIntOrZero2));
                                                hashMap3.put(decodeString(206, 60, encodedStrings[516]), Integer.valueOf(parseIntOrZero3));
                                                hashMap3.put(decodeString(120, -encodedStrings[104], encodedStrings[115]), Boolean.valueOf(parseBoolean2));
                                                hashMap3.put(decodeString(142, encodedStrings[211], encodedStrings[39]), Boolean.valueOf(parseBoolean3));
                                                hashMap3.put(decodeString(564, encodedStrings[391], encodedStrings[617]), attributeValue8);
                                                hashMap3.put(decodeString(631, 55, -encodedStrings[457]), attributeValue9);
                                                hashMap3.put(decodeString(370, encodedStrings[211], encodedStrings[147] - 1), Integer.valueOf(parseIntOrZero4));
                                                hashMap3.put(decodeString(361, encodedStrings[211], encodedStrings[147] - 1), Integer.valueOf(parseIntOrZero5));
                                                hashMap3.put(decodeString(187, 33, encodedStrings[147]), text);
                                                // Created on the first media file, so getMediaFiles
                                                // returns null when the container has no matching
                                                // child.
                                                if (this.mediaFiles == null) {
                                                    this.mediaFiles = new HashMap<>();
                                                }
                                                // Keyed by the third attribute read. A missing
                                                // attribute makes the key null, and a later file
                                                // with the same key replaces this one.
                                                this.mediaFiles.put(attributeValue7, hashMap3);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * True only when the skip attribute was present and non-empty.
         */
        public boolean isAdLinearSkipable() {
            return this.adLinearSkipable;
        }

        public String getSkipOffSet() {
            return this.skipOffSet;
        }

        /**
         * Returns the enclosing XmlParser's adId, not a value read by this Creative. Every
         * Creative of one parse therefore reports the same id.
         */
        public String getId() {
            return XmlParser.this.adId;
        }

        /**
         * Null when no icon element was seen, or when building the IconParser threw.
         */
        public IconParser getIconParser() {
            return this.iconParser;
        }

        public String getDuration() {
            return this.duration;
        }

        /**
         * Returns the internal map itself, not a copy, or null when no tracking element was seen.
         */
        public HashMap<String, Set<String>> getTrackingEventMap() {
            return this.trackingEventMap;
        }

        /**
         * Null unless a parameters element was present and its JSON parsed.
         */
        public AdParamsParser getAdParams() {
            return this.adParams;
        }

        public String getVideoClickThrough() {
            return this.videoClickThrough;
        }

        public List<HashMap<String, String>> getVideoClickTracking() {
            return this.videoClickTracking;
        }

        public List<HashMap<String, String>> getVideoCustomClickTracking() {
            return this.videoCustomClickTracking;
        }

        /**
         * Returns the internal map, keyed as described on mediaFiles. It is null when no media
         * file was parsed.
         */
        public HashMap<String, HashMap<String, Object>> getMediaFiles() {
            return this.mediaFiles;
        }

        // Rebuilds an obfuscated string from the encoded table.
        private static String decodeString(int indexKey, int valueKey, int lengthKey) {
            // Builds a string of 32 - lengthKey characters. The first has code valueKey + 44, and
            // each next one adds the table entry after the previous index, starting at 640 -
            // indexKey. For example, indexKey 600, valueKey 20 and lengthKey 29 give three
            // characters: code 64, then 64 plus entry 40, then that sum plus entry 41. A lengthKey
            // of 32 or more gives no valid length and throws.
            byte[] data = encodedStrings;
            int index = 639 - indexKey;
            int length = 32 - lengthKey;
            int value = valueKey + 44;
            byte[] out = new byte[length];
            int last = length - 1;
            int pos = -1;
            if (data == null) {
                value += last;
            }
            while (true) {
                // pos and index both move before the write, so the first table entry added is at
                // 640 - indexKey, not 639 - indexKey.
                pos++;
                index++;
                // The cast keeps only the low 8 bits, so a running sum above 127 or below -128
                // wraps around.
                out[pos] = (byte) value;
                if (pos == last) {
                    // Same byte-to-char conversion and interning as the outer decodeString.
                    return new String(out, 0).intern();
                }
                value += data[index];
            }
        }


    }

    // Rebuilds an obfuscated string from the encoded table.
    private static String decodeString(int seed, int overallDiffChecksum, int lowerBound) {
        // Builds a string of 58 - overallDiffChecksum characters. The first has code 118 -
        // lowerBound, and each following one is the previous code plus the next table entry minus
        // 1, reading from index 364 - seed. For example, seed 300, overallDiffChecksum 55 and
        // lowerBound 18 give three characters: code 100, then entries 64 and 65 applied in turn.
        int lowerLimit = (118 - lowerBound);
        int upperLimit = (58 - overallDiffChecksum);
        byte[] encodedArray = XmlParser.encodedStrings;
        // 360 + 4 is 364, so a larger seed starts earlier in the table. A seed above 364 gives a
        // negative index and throws.
        int decryptionKey = 360 + 4 - seed;
        byte[] bytes = new byte[upperLimit];
        int arrayIndex = 0;
        if (encodedArray == null) {
            decryptionKey++;
            lowerLimit = upperLimit + lowerLimit - 1;
        }
        while (true) {
            int next = arrayIndex + 1;
            // The cast keeps only the low 8 bits of the running value, so sums outside -128 to 127
            // wrap.
            bytes[arrayIndex] = (byte) lowerLimit;
            if (next == upperLimit) {
                // new String(bytes, 0) uses the String constructor that takes a high byte. Each
                // char is the unsigned byte with a zero high byte, so bytes map one to one onto
                // char codes 0 to 255. intern returns the pooled instance, so equal results share
                // one object.
                return new String(bytes, 0).intern();
            }
            // An entry is read only when another character is still needed, so a string of n
            // characters reads n - 1 entries. Reading past the end of the table throws
            // ArrayIndexOutOfBoundsException.
            byte b = encodedArray[decryptionKey];
            decryptionKey++;
            lowerLimit = b + lowerLimit - 1;
            arrayIndex = next;
        }
    }


    /**
     * Inner class built by Creative while the parser is on the START_TAG of the element Creative
     * matched. It steps into that element's first child, requires a decoded name there, reads the
     * child's attributes, then reads its children until the child's END_TAG. Only that first child
     * is parsed here; Creative's nextTag continues from its end.
     */
    public class IconParser {
        /**
         * Read only by IconParser.decodeString and by argument expressions inside IconParser.
         * Entries such as 32, 64 and 339 are reused as arguments by many calls.
         */
        private static final byte[] encodedStrings = {66, 8, -100, -46, -26, -12, 1, 24, -19, 4, -18, 35, -30, 17, -2, -8, 2, -5, 7, 12, -65, -15, 7, 35, -44, 17, -12, 8, -18, 8, -3, 7, 49, -15, 7, 35, -44, 17, -12, 8, -18, 8, -3, 7, 12, -72, 3, -4, 2, -1, -12, 58, 26, -40, -3, -4, -5, 89, -84, 19, -6, 71, -73, -5, 78, -73, 6, -12, 1, 11, -9, 3, 6, -8, 49, 26, -26, -12, 1, 24, -19, 4, -18, 35, -30, 17, -2, -8, 2, -5, 7, 45, 26, -15, 13, 4, -19, 11, -13, 17, 17, -37, 9, 11, 12, -80, -2, 3, 8, -11, 17, -12, 51, 26, -26, -12, 1, 43, -41, 3, 6, -8, 23, -30, 17, -2, -8, 2, -5, 7, -47, 13, 4, -19, 11, -13, 17, 69, -84, -5, 9, 11, 43, -44, 7, 1, 76, -53, -29, 6, 50, 26, 41, -31, -4, 10, -11, 11, -6, 1, -26, -12, 1, 78, -78, 13, -12, 8, 43, 26, -26, -12, 1, 43, -41, 3, 6, -8, 23, -30, 17, -2, -8, 2, -5, 7, 45, 26, 3, -44, 17, -12, 8, 19, -19, -14, 4, -6, 3, 15, -2, 3, -4, 2, -1, -12, -12, 7, 1, -6, -19, -14, 4, -6, 3, 15, -2, 14, 5, -16, 12, -33, 19, -19, 11, 6, 17, -19, -14, 4, -6, 3, 15, -2, -26, -12, 1, 78, -67, -9, 3, 6, -8, 75, -84, 12, -10, 3, -6, 14, -1, 46, 26, -26, -12, 1, 43, -41, 3, 6, -8, 23, -20, -10, 3, -6, 14, -1, -40, -3, -4, -5, 89, -84, 19, -6, 71, -73, -5, 78, -73, 6, -12, 1, 52, 26, -2, 3, 8, -11, 17, -12, 40, -31, -4, 10, -11, 11, -6, 1, -26, -12, 1, 43, -41, 3, 6, -8, -8, 6, -12, 1, 20, 26, -87, 14, 5, -16, 12, 46, 26, -17, -17, -1, 10, -5, 7, 71, -73, 6, -12, 1, 78, -84, 19, -6, 12, -79, 9, 0, -13, 14, -15, 58, 9, 0, -13, 14, -15, 12, -68, -17, 3, 17, -19, 11, -6, 1, 52, 12, -51, -33, 19, -19, 11, 6, 67, -82, 13, -14, 57, 26, 12, -88, 40, -31, -4, 10, -11, 11, -6, 1, 52, 26, -17, 3, 17, -19, 11, -6, 1, -26, -12, 1, 78, -67, -9, 3, 6, -8, 49, 26, -26, -12, 1};
        /**
         * Feeds argument arithmetic such as keyOffset >>> 2, which gives 21 for 84, and keyOffset
         * | 129.
         */
        private static int keyOffset = 84;
        /**
         * Set with Integer.parseInt, so a missing or non-numeric value throws
         * NumberFormatException out of the constructor, unlike sizes parsed with parseIntOrZero
         * elsewhere.
         */
        private int width;
        private String apiFramework;
        private String creativeType;
        private String duration;
        private int height;
        private String htmlUrl;
        private String iframeUrl;
        /**
         * Sets, so a URL repeated across elements is stored once. The field is null until the
         * first such element.
         */
        private Set<String> iconClickTracking;
        private String iconClickThrough;
        private Set<String> iconViewTracking;
        private String offset;
        private String program;
        private String staticUrl;
        private String xPosition;
        private String yPosition;

        /**
         * Uses nextTag to reach the first child, so the caller must still be on the container's
         * START_TAG. All attributes are read while that child's START_TAG is current. The loop
         * then ends at the first END_TAG, which is the child's own once each matched grandchild
         * has been consumed.
         */
        public IconParser(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
            byte b = encodedStrings[152];
            log(decodeString(b, b | 276, encodedStrings[19]));
            xmlPullParser.nextTag();
            xmlPullParser.require(XmlPullParser.START_TAG, XmlParser.namespace, decodeString(encodedStrings[32] - 1, 398, encodedStrings[339]));
            // Both size attributes must be present integers, or the parse stops here with
            // NumberFormatException.
            this.width = Integer.parseInt(xmlPullParser.getAttributeValue(XmlParser.namespace, decodeString(encodedStrings[16], keyOffset | 129, encodedStrings[6])));
            this.height = Integer.parseInt(xmlPullParser.getAttributeValue(XmlParser.namespace, decodeString(encodedStrings[13], 197, encodedStrings[16])));
            this.program = xmlPullParser.getAttributeValue(XmlParser.namespace, decodeString(encodedStrings[102], 282, encodedStrings[46]));
            this.xPosition = xmlPullParser.getAttributeValue(XmlParser.namespace, decodeString(encodedStrings[6], 288, encodedStrings[218]));
            this.yPosition = xmlPullParser.getAttributeValue(XmlParser.namespace, decodeString(encodedStrings[339], encodedStrings[339] | 148, encodedStrings[218]));
            this.duration = xmlPullParser.getAttributeValue(XmlParser.namespace, decodeString(keyOffset >>> 2, keyOffset | 296, encodedStrings[9]));
            this.apiFramework = xmlPullParser.getAttributeValue(XmlParser.namespace, decodeString(encodedStrings[7], -encodedStrings[148], encodedStrings[1]));
            this.offset = xmlPullParser.getAttributeValue(XmlParser.namespace, decodeString(encodedStrings[155], keyOffset | 256, encodedStrings[16]));
            int i = encodedStrings[32] - 1;
            // Logs the attributes on one line. Absent values appear as the text null.
            log(decodeString(i, i | 257, encodedStrings[102]) + this.width + decodeString(encodedStrings[64] - 1, encodedStrings[292], encodedStrings[66]) + this.height + decodeString(encodedStrings[64] - 1, -encodedStrings[2], encodedStrings[18]) + this.program + decodeString(encodedStrings[64] - 1, 368, encodedStrings[102]) + this.xPosition + decodeString(encodedStrings[64] - 1, 345, encodedStrings[18]) + this.duration + decodeString(encodedStrings[64] - 1, encodedStrings[199], encodedStrings[69]) + this.apiFramework + decodeString(encodedStrings[64] - 1, 332, encodedStrings[218]) + this.offset);
            while (true) {
                if (xmlPullParser.next() == XmlPullParser.END_TAG) {
                    break;
                }
                if (xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
                    String name = xmlPullParser.getName();
                    log(decodeString(encodedStrings[32] - 1, 156, encodedStrings[18]) + name);
                    // Empty elements are moved onto their own END_TAG so the loop does not end on
                    // it.
                    if (xmlPullParser.isEmptyElementTag()) {
                        log(decodeString(encodedStrings[284], 264, encodedStrings[199]) + name);
                        xmlPullParser.nextTag();
                    } else if (name.equals(decodeString(38, 217, encodedStrings[155]))) {
                        // The type attribute is read from the START_TAG before readText consumes
                        // the element and stores its text as staticUrl.
                        this.creativeType = xmlPullParser.getAttributeValue(XmlParser.namespace, decodeString(encodedStrings[122] - 1, encodedStrings[57], encodedStrings[1]));
                        this.staticUrl = XmlParser.readText(xmlPullParser);
                        log(decodeString(54, 126, encodedStrings[155]) + this.creativeType + decodeString(encodedStrings[64] - 1, 355, encodedStrings[155]) + this.staticUrl);
                    } else if (name.equals(decodeString(encodedStrings[32], 202, encodedStrings[1]))) {
                        // A repeated element of this kind overwrites the previous URL, as do the
                        // other single-URL branches.
                        this.htmlUrl = XmlParser.readText(xmlPullParser);
                        log(decodeString(encodedStrings[32], 139, encodedStrings[66]) + this.htmlUrl);
                    } else {
                        int i2 = encodedStrings[32] - 1;
                        if (name.equals(decodeString(i2, i2 | 136, encodedStrings[155]))) {
                            this.iframeUrl = XmlParser.readText(xmlPullParser);
                        } else if (name.equals(decodeString(encodedStrings[32] - 1, 296, encodedStrings[66]))) {
                            // Nested loop whose matched children fill iconClickThrough and
                            // iconClickTracking. It stops at the first END_TAG, which is this
                            // element's own.
                            while (xmlPullParser.next() != XmlPullParser.END_TAG) {
                                if (xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
                                    String name2 = xmlPullParser.getName();
                                    log(decodeString(encodedStrings[32] - 1, 387, encodedStrings[1]) + name2);
                                    if (xmlPullParser.isEmptyElementTag()) {
                                        log(decodeString(encodedStrings[284], encodedStrings[32], encodedStrings[312]) + name2);
                                        xmlPullParser.nextTag();
                                    } else {
                                        int i3 = encodedStrings[32] - 1;
                                        if (name2.equals(decodeString(i3, i3 | 201, encodedStrings[19]))) {
                                            this.iconClickThrough = XmlParser.readText(xmlPullParser);
                                            log(decodeString(encodedStrings[32] - 1, 230, -encodedStrings[219]) + this.iconClickThrough);
                                        } else {
                                            // Each matching child adds its text to
                                            // iconClickTracking. Duplicate URLs collapse in the
                                            // set.
                                            if (name2.equals(decodeString(encodedStrings[32] - 1, 110, encodedStrings[94]))) {
                                                String readText = XmlParser.readText(xmlPullParser);
                                                if (this.iconClickTracking == null) {
                                                    this.iconClickTracking = new HashSet<>();
                                                }
                                                this.iconClickTracking.add(readText);
                                                log(decodeString(encodedStrings[32] - 1, 166, encodedStrings[199]) + readText);
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (name.equals(decodeString(encodedStrings[32] - 1, encodedStrings[339], encodedStrings[19]))) {
                            // Each such element adds one URL to iconViewTracking. The set is
                            // created on first use and keeps each URL once.
                            String readText2 = XmlParser.readText(xmlPullParser);
                            if (this.iconViewTracking == null) {
                                this.iconViewTracking = new HashSet<>();
                            }
                            this.iconViewTracking.add(readText2);
                            log(decodeString(encodedStrings[32] - 1, -encodedStrings[45], encodedStrings[217]) + readText2);
                        }
                    }
                }
            }
        }

        public String getStaticUrl() {
            return this.staticUrl;
        }

        public String getCreativeType() {
            return this.creativeType;
        }

        public String getHtmlUrl() {
            return this.htmlUrl;
        }

        public String getIframeUrl() {
            return this.iframeUrl;
        }

        /**
         * Zero is not a possible result for a missing value here, since a missing value throws
         * during construction.
         */
        public int getWidth() {
            return this.width;
        }

        public int getHeight() {
            return this.height;
        }

        public String getIconClickThrough() {
            return this.iconClickThrough;
        }

        /**
         * Returns the internal set itself, or null when no view-tracking element was seen.
         */
        public Set<String> getIconViewTracking() {
            return this.iconViewTracking;
        }

        public Set<String> getIconClickTracking() {
            return this.iconClickTracking;
        }

        public String getDuration() {
            return this.duration;
        }

        public String getOffset() {
            return this.offset;
        }

        public String getxPosition() {
            return this.xPosition;
        }

        public String getyPosition() {
            return this.yPosition;
        }

        public String getApiFramework() {
            return this.apiFramework;
        }

        public String getProgram() {
            return this.program;
        }

        // Rebuilds an obfuscated string from the encoded table.
        private static String decodeString(int valueKey, int indexKey, int lengthKey) {
            // Builds lengthKey + 4 characters. The first has code 121 - valueKey, and each next
            // one subtracts the following table entry, starting at index indexKey + 4. For
            // example, valueKey 21, indexKey 10 and lengthKey -1 give three characters: 100, then
            // 100 minus entry 14, then that minus entry 15.
            int index = indexKey + 4;
            int value = 121 - valueKey;
            byte[] data = encodedStrings;
            int length = lengthKey + 4;
            byte[] out = new byte[length];
            int pos = 0;
            if (data == null) {
                value += -index;
                index++;
            }
            while (true) {
                out[pos] = (byte) value;
                // pos is incremented before the comparison, so exactly length characters are
                // written and length - 1 entries are read.
                if (++pos == length) {
                    return new String(out, 0).intern();
                }
                // This decoder subtracts entries where the outer one adds them, so each table only
                // decodes correctly with its own method.
                value += -data[index];
                index++;
            }
        }


    }


    /**
     * Inner class built by the outer constructor while the parser is on the START_TAG of the
     * element whose attribute selected it. It steps to the first child, requires a decoded name
     * there, and walks that child's children. One matching grandchild supplies width and height,
     * and its own children supply the resource URLs, alt text, click and tracking values. Absent
     * values stay null, and sizes stay 0.
     */
    public class CompanionAdParser {
        private static final byte[] encodedStrings = {31, -3, 18, 70, -46, 0, -5, 13, -15, 3, -8, -1, 41, -43, 1, 4, -10, 21, -22, -12, 1, -8, 12, -3, 44, 24, -39, -7, 8, 3, -3, 67, -37, -46, 0, -5, 13, -15, 3, -8, -1, 76, -86, 0, 15, -4, -10, 0, -7, 5, 69, -71, -19, 15, -11, -8, 68, -19, 15, -11, -8, 10, -74, 1, -6, 0, -3, -14, 56, 24, -42, -5, -6, -7, 87, -86, 17, -8, 69, -75, -7, 76, -69, -17, 11, 2, -21, 9, -15, 15, 41, 24, -46, 0, -5, 13, -15, 3, -8, -1, 41, -43, 1, 4, -10, 21, -32, 15, -4, -10, 0, -7, 5, -46, 0, -5, 13, -15, 3, -8, -1, -17, 11, 2, -21, 9, -15, 15, 15, -39, 7, 9, -46, 0, -5, 13, -15, 3, -8, -1, 76, -54, -32, 15, -4, -10, 0, -7, 5, 69, -71, -19, 15, -11, -8, 56, 24, -20, 3, -18, 10, 44, 24, -46, 5, -1, 74, -55, -31, 4, 48, 24, -31, -14, 15, -14, 6, 67, -87, 1, 4, 48, 24, -32, 15, -4, -10, 0, -7, 5, -46, 0, -5, 13, -15, 3, -8, -1, 41, -43, 1, 4, -10, 21, -32, 15, -4, -10, 0, -7, 5, 43, 24, -42, -5, -6, -7, 87, -86, 17, -8, 69, -75, -7, 76, -37, -46, 0, -5, 13, -15, 3, -8, -1, 76, -86, 0, 15, -4, -10, 0, -7, 5, 43, 24, -32, 15, -4, -10, 0, -7, 5, 32, -51, 15, -11, -8, -1, 1, -46, 15, -14, 6, 17, -21, -16, 2, -8, 1, 13, -4, 1, -6, 0, -3, -14, -45, -10, 30, -19, -21, 2, 56, 24, -14, 5, -1, -8, -21, -16, 2, -8, 1, 13, -4, -46, 0, -5, 13, -15, 3, -8, -1, 41, -43, 1, 4, -10, 21, -22, -12, 1, -8, 12, -3, -45, -10, 30, -19, -21, 2, 12, 3, -18, 10, 10, -53, -35, 17, -21, 9, 4, 65, -87, 1, 4, 48, 24, 10, -87, 1, 4, 48, 24, -35, 17, -21, 9, 4, 15, -21, -16, 2, -8, 1, 13, -4, -17, 11, 2, -21, 9, -15, 15, 15, -39, 7, 9, 41, 24, -46, 0, -5, 13, -15, 3, -8, -1, 43, -37, -17, 13, -19, -3, 8, -7, 5, 69, -69, -14, 0, -5, 13, -15, 3, -8, -1, 76, -67, -5};
        private static int keyOffset = 84;
        private String altText;
        private String companionClickThrough;
        private Set<String> companionClickTracking;
        private String creativeType;
        private String htmlUrl;
        private String iframeUrl;
        private String staticUrl;
        private Set<String> trackingUrls;
        private int width, height;

        public CompanionAdParser(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
            // Logs a start message before the parser moves.
            log(decodeString(encodedStrings[44], 377, encodedStrings[130]));
            xmlPullParser.nextTag();
            // require throws XmlPullParserException when the first child is not the expected
            // element.
            xmlPullParser.require(XmlPullParser.START_TAG, XmlParser.namespace, decodeString(encodedStrings[130], 366, 52));
            // Loops over the required child's children until its END_TAG.
            while (xmlPullParser.next() != XmlPullParser.END_TAG) {
                if (xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
                    String name = xmlPullParser.getName();
                    if (xmlPullParser.isEmptyElementTag()) {
                        log(decodeString(encodedStrings[2], encodedStrings[31] - 1, 50) + name);
                        xmlPullParser.nextTag();
                    } else {
                        byte b = encodedStrings[15];
                        // b | 'i' ORs table entry 15 with the code of 'i', which is 105, to form
                        // this comparison's second argument.
                        if (name.equals(decodeString(b, b | 'i', 52))) {
                            byte b2 = encodedStrings[5];
                            // parseIntOrZero turns a missing or bad size into 0 instead of
                            // throwing, unlike IconParser's sizes. A later matching sibling
                            // overwrites both values.
                            this.width = XmlParser.parseIntOrZero(xmlPullParser.getAttributeValue(XmlParser.namespace, decodeString(b2, b2 | 317, encodedStrings[5])));
                            byte b3 = encodedStrings[14];
                            this.height = XmlParser.parseIntOrZero(xmlPullParser.getAttributeValue(XmlParser.namespace, decodeString(b3, b3 | 266, encodedStrings[44])));
                            log(decodeString(encodedStrings[85], 153, encodedStrings[252]) + this.width + decodeString(encodedStrings[49], encodedStrings[68] + 1, -encodedStrings[79]) + this.height);
                            // Reads the matched element's children. Each handled branch consumes
                            // its child through readText or a nested loop, so the next END_TAG
                            // seen is the matched element's own.
                            while (true) {
                                if (xmlPullParser.next() == XmlPullParser.END_TAG) {
                                    break;
                                }
                                if (xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
                                    String name2 = xmlPullParser.getName();
                                    if (xmlPullParser.isEmptyElementTag()) {
                                        log(decodeString(encodedStrings[2], encodedStrings[31] - 1, 50) + name2);
                                        xmlPullParser.nextTag();
                                    } else {
                                        // A repeated element overwrites htmlUrl; the iframe,
                                        // static and alt-text branches below behave the same way.
                                        if (name2.equals(decodeString(encodedStrings[130], 280, encodedStrings[170] - 1))) {
                                            this.htmlUrl = XmlParser.readText(xmlPullParser);
                                            byte b4 = encodedStrings[49];
                                            log(decodeString(b4, b4 | 154, encodedStrings[170] - 1) + this.htmlUrl);
                                        } else if (name2.equals(decodeString(encodedStrings[87], keyOffset | 170, -encodedStrings[4]))) {
                                            this.iframeUrl = XmlParser.readText(xmlPullParser);
                                            log(decodeString(encodedStrings[130], keyOffset << 1, -encodedStrings[4]) + this.iframeUrl);
                                        } else if (name2.equals(decodeString(encodedStrings[87], keyOffset | 256, 36))) {
                                            // The type attribute is read before readText moves the
                                            // parser off the START_TAG.
                                            this.creativeType = xmlPullParser.getAttributeValue(XmlParser.namespace, decodeString(encodedStrings[130], keyOffset | 33, -encodedStrings[157]));
                                            this.staticUrl = XmlParser.readText(xmlPullParser);
                                            log(decodeString(encodedStrings[87], 353, -encodedStrings[157]) + this.creativeType + decodeString(encodedStrings[87], 321, -encodedStrings[79]) + this.staticUrl);
                                        } else {
                                            byte b5 = encodedStrings[85];
                                            if (name2.equals(decodeString(b5, b5 | 309, -encodedStrings[141]))) {
                                                this.altText = XmlParser.readText(xmlPullParser);
                                                log(decodeString(encodedStrings[15], 272, -encodedStrings[141]) + this.altText);
                                            } else if (name2.equals(decodeString(-encodedStrings[265], 291, 52))) {
                                                this.companionClickThrough = XmlParser.readText(xmlPullParser);
                                                byte b6 = encodedStrings[2];
                                                byte b7 = encodedStrings[5];
                                                log(decodeString(b6, b7, b7 | 52) + this.companionClickThrough);
                                            } else {
                                                // Each matching child adds its text to
                                                // companionClickTracking, a set, so repeated URLs
                                                // are kept once.
                                                if (name2.equals(decodeString(encodedStrings[76], keyOffset + 4, 52))) {
                                                    String readText = XmlParser.readText(xmlPullParser);
                                                    if (this.companionClickTracking == null) {
                                                        this.companionClickTracking = new HashSet<>();
                                                    }
                                                    this.companionClickTracking.add(readText);
                                                    log(decodeString(-encodedStrings[52], 186, 52) + readText);
                                                } else if (name2.equals(decodeString(encodedStrings[87], 241, -encodedStrings[327]))) {
                                                    log(decodeString(27, -encodedStrings[18], -encodedStrings[4]));
                                                    while (xmlPullParser.next() != XmlPullParser.END_TAG) {
                                                        if (xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
                                                            String name3 = xmlPullParser.getName();
                                                            if (xmlPullParser.isEmptyElementTag()) {
                                                                log(decodeString(28, 209, 50) + name3);
                                                                xmlPullParser.nextTag();
                                                            } else {
                                                                byte b7 = encodedStrings[9];
                                                                if (name3.equals(decodeString(b7, b7 | 176, -encodedStrings[327]))) {
                                                                    // Created on the first match, so getTrackingUrls
                                                                    // returns null when no tracking child exists.
                                                                    if (this.trackingUrls == null) {
                                                                        this.trackingUrls = new HashSet<>();
                                                                    }
                                                                    // Read before readText while the START_TAG is
                                                                    // current. It is used only in the log line below.
                                                                    String attributeValue = xmlPullParser.getAttributeValue(XmlParser.namespace, decodeString(encodedStrings[5], -encodedStrings[326], encodedStrings[2]));
                                                                    String readText2 = XmlParser.readText(xmlPullParser);
                                                                    String decodeString = decodeString(encodedStrings[17], 128, 52);
                                                                    byte b8 = encodedStrings[85];
                                                                    log(decodeString + attributeValue + decodeString(b8, b8 | 332, -encodedStrings[79]) + readText2);
                                                                    this.trackingUrls.add(readText2);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        public String getStaticUrl() {
            return this.staticUrl;
        }

        public String getCreativeType() {
            return this.creativeType;
        }

        public String getHtmlUrl() {
            return this.htmlUrl;
        }

        /**
         * Zero when the size attribute was missing or not an int, or when no matching element was
         * seen.
         */
        public int getWidth() {
            return this.width;
        }

        public int getHeight() {
            return this.height;
        }

        public String getAltText() {
            return this.altText;
        }

        public String getCompanionClickThrough() {
            return this.companionClickThrough;
        }

        /**
         * Returns the internal set, or null when no tracking child was seen.
         */
        public Set<String> getTrackingUrls() {
            return this.trackingUrls;
        }

        public Set<String> getCompanionClickTracking() {
            return this.companionClickTracking;
        }

        public String getIframeUrl() {
            return this.iframeUrl;
        }

        // Rebuilds an obfuscated string from the encoded table.
        private static String decodeString(int lengthKey, int indexKey, int valueKey) {
            // Builds lengthKey + 5 characters. The first has code 119 - valueKey, and each next
            // one is the previous code minus the table entry minus 2, reading from index indexKey
            // + 4. For example, lengthKey -2, indexKey 6 and valueKey 19 give three characters:
            // 100, then 98 minus entry 10, then that minus entry 11 minus 2.
            int length = lengthKey + 5;
            int index = indexKey + 4;
            byte[] data = encodedStrings;
            int value = 119 - valueKey;
            byte[] out = new byte[length];
            int last = length - 1;
            int pos = -1;
            if (data == null) {
                value = -index + last - 2;
                index++;
            }
            while (true) {
                pos++;
                out[pos] = (byte) value;
                if (pos == last) {
                    return new String(out, 0).intern();
                }
                // The constant 2 is subtracted on every step, so a run of zero entries produces
                // codes that fall by 2 each time.
                value = -data[index] + value - 2;
                index++;
            }
        }
    }

    /**
     * Returns the internal list, not a copy. It is null when the constructor saw no matching
     * element.
     */
    public final List<HashMap<String, String>> getImpressions() {
        return this.impressions;
    }

    public final String getDescription() {
        return this.description;
    }

    public final String getAdTitle() {
        return this.adTitle;
    }

    public final String getErrorUrl() {
        return this.errorUrl;
    }

    public final String getClickUrl() {
        return this.clickUrl;
    }

    /**
     * Never null after construction, because the constructor creates the map before parsing.
     * Values must be cast to Creative or CompanionAdParser according to their key.
     */
    public final HashMap<String, Object> getCreatives() {
        return this.creatives;
    }

    /**
     * Static nested class, so it needs no XmlParser instance. It reads a JSON object string into
     * typed fields, using a default whenever a key is missing or holds JSON null. When asked, it
     * first rewrites the text with five regex replacements.
     */
    public static class AdParamsParser {
        /**
         * Table read only by AdParamsParser.decodeString. Entries such as 16, 86 and 148 are also
         * reused as call arguments for several keys.
         */
        private static final byte[] encodedKeys = {45, -123, -52, 79, 0, 17, 10, -1, 29, -11, 24, 2, 21, -10, 22, 10, 4, 0, 22, 11, -8, 0, 17, 0, 22, 8, -1, 16, 37, -20, -3, 26, -3, 17, 0, 10, 0, 8, 9, 22, 8, -3, 22, -5, 20, -3, 20, 5, 17, -1, 8, 28, 3, 43, -32, 19, 10, 11, -8, 23, 11, 26, 7, 1, 21, -13, 12, 15, -1, 8, 28, 3, 45, -35, 10, 3, 24, 0, 3, 27, 10, -8, -50, -6, 10, 5, 65, 22, 14, 8, -1, 54, -28, -66, 5, 15, 4, 66, 6, 9, 42, -32, 6, 5, 23, 6, -3, 24, -8, 26, -3, 3, -61, 1, 66, 13, 20, -15, 29, -4, 51, -20, 5, 11, 8, -3, -3, 10, 3, 24, 0, 3, 59, -22, -8, 51, -20, 5, 11, 8, -3, 3, 15, -3, 10, -50, -3, 6, 62, -6, 7, 6, -7, 4, 18, 20, -56, -4, 66, -3, 10, 3, 24, 0, 3, 59, -22, -8};
        /**
         * Feeds argument arithmetic such as keyOffset << 1, which is 140 for 70, and keyOffset +
         * 1.
         */
        private static int keyOffset = 70;
        private String adParams;
        private String adType;
        private String cicon;
        private int clickRefreshTime;
        private long closeDelay;
        private int closeRefreshTime;
        private long delay;
        private int doubleClick;
        private int refreshTime;
        private boolean sdkRedirect, addClose;
        private int contentBar;

        private String videoPlayerBG;
        private String trackUrl;

        private int tagTypeEndcard;
        private int tagTypeContentbar;

        /**
         * These initial values equal the constructor's defaults and are always overwritten by it.
         */
        private int playerHeight = 180;
        private int contentBarHeight = 50;
        private int enableIframe = 0;

        /**
         * Throws JSONException when the text, after any rewriting, is not a JSON object, or when a
         * present value cannot be converted by its typed getter. With isEncoded true, a null str
         * throws NullPointerException at the first replaceAll.
         */
        public AdParamsParser(String str, boolean isEncoded) throws JSONException {
            if (isEncoded) {
                // Five replaceAll calls run in order, each on the previous call's result.
                // replaceAll treats its first argument as a regular expression and its second as a
                // replacement in which $ and backslash are special. A replacement made earlier can
                // therefore create text that a later pattern matches.
                str = str.replaceAll(decodeString(encodedKeys[19], keyOffset << 1, encodedKeys[16]), decodeString(encodedKeys[67], encodedKeys[8], encodedKeys[16])).replaceAll(decodeString(encodedKeys[6], 77, encodedKeys[16]), decodeString(encodedKeys[67], encodedKeys[8], encodedKeys[47])).replaceAll(decodeString(encodedKeys[6], 88, encodedKeys[16]), decodeString(encodedKeys[67], encodedKeys[154], encodedKeys[4])).replaceAll(decodeString(encodedKeys[66], 107, encodedKeys[16]), decodeString(encodedKeys[67], 34, encodedKeys[31])).replaceAll(decodeString(encodedKeys[66], 151, encodedKeys[16]), decodeString(encodedKeys[67], 34, encodedKeys[51]));
            }
            // The JSONObject constructor throws JSONException for text that is not an object.
            JSONObject jSONObject = new JSONObject(str);
            // Each field follows the same pattern. isNull is true for a missing key or an explicit
            // JSON null, and then the value after the question mark is used. Otherwise the typed
            // getter runs and may throw JSONException.
            this.adType = jSONObject.isNull(decodeString(encodedKeys[6], 146, encodedKeys[148] + 1)) ? null : jSONObject.getString(decodeString(encodedKeys[6], 146, encodedKeys[148] + 1));
            // Defaults to 45 when missing. A present value such as 30 is stored as it is, with no
            // scaling.
            this.refreshTime = jSONObject.isNull(decodeString(encodedKeys[47], 34, encodedKeys[3] + 1)) ? 45 : jSONObject.getInt(decodeString(encodedKeys[47], 34, encodedKeys[3] + 1));
            this.closeRefreshTime = jSONObject.isNull(decodeString(encodedKeys[115], 144, encodedKeys[86])) ? 45 : jSONObject.getInt(decodeString(encodedKeys[115], 144, encodedKeys[86]));
            this.clickRefreshTime = jSONObject.isNull(decodeString(encodedKeys[66], encodedKeys[8], encodedKeys[86])) ? 45 : jSONObject.getInt(decodeString(encodedKeys[66], encodedKeys[8], encodedKeys[86]));
            // sdkRedirect is true when the key is missing or null, and otherwise follows
            // getBoolean. The same or-form on addClose also makes it default to true.
            this.sdkRedirect = jSONObject.isNull(decodeString(encodedKeys[63], encodedKeys[11], encodedKeys[11] | 'E')) || jSONObject.getBoolean(decodeString(encodedKeys[63], encodedKeys[11], encodedKeys[11] | 'E'));
            // delay defaults to 500 and is stored unscaled, unlike closeDelay below.
            this.delay = jSONObject.isNull(decodeString(encodedKeys[115], encodedKeys[27], encodedKeys[86])) ? 500 : jSONObject.getLong(decodeString(encodedKeys[115], encodedKeys[27], encodedKeys[86]));
            this.doubleClick = jSONObject.isNull(decodeString(encodedKeys[66], encodedKeys[7], encodedKeys[86])) ? 0 : jSONObject.getInt(decodeString(encodedKeys[66], encodedKeys[7], encodedKeys[86]));
            // closeDelay is read as an int and multiplied by 1000L in long arithmetic, so 3
            // becomes 3000 without int overflow. A missing key gives 1000, the same as a value of
            // 1.
            this.closeDelay = jSONObject.isNull(decodeString(encodedKeys[115], -encodedKeys[54], encodedKeys[86])) ? 1000L : jSONObject.getInt(decodeString(encodedKeys[115], -encodedKeys[54], encodedKeys[86])) * 1000L;
            // The first two arguments come from entry 25, the second ORed with the code of 'U',
            // which is 85.
            this.addClose = jSONObject.isNull(decodeString(encodedKeys[25], encodedKeys[25] | 'U', encodedKeys[148] + 1)) || jSONObject.getBoolean(decodeString(encodedKeys[25], encodedKeys[25] | 'U', encodedKeys[148] + 1));
            this.contentBar = jSONObject.isNull(decodeString(encodedKeys[98], 154, encodedKeys[86])) ? 0 : jSONObject.getInt(decodeString(encodedKeys[98], 154, encodedKeys[86]));
            this.adParams = jSONObject.isNull(decodeString(encodedKeys[25], 100, encodedKeys[148] + 1)) ? null : jSONObject.getString(decodeString(encodedKeys[25], 100, encodedKeys[148] + 1));
            this.cicon = jSONObject.isNull(decodeString(encodedKeys[19], 136, encodedKeys[86])) ? null : jSONObject.getString(decodeString(encodedKeys[19], 136, encodedKeys[86]));
            // Assigned without this., but it is the same field. It is null when the key is absent.
            videoPlayerBG = jSONObject.isNull(decodeString(encodedKeys[38], 82, 84)) ? null : jSONObject.getString(decodeString(encodedKeys[38], 82, 84));
            this.tagTypeContentbar = jSONObject.isNull(decodeString(encodedKeys[63], encodedKeys[63] | '>', keyOffset + 1)) ? 0 : jSONObject.getInt(decodeString(encodedKeys[63], encodedKeys[63] | '>', keyOffset + 1));
            this.tagTypeEndcard = jSONObject.isNull(decodeString(encodedKeys[16], encodedKeys[16] | '(', keyOffset + 1)) ? 0 : jSONObject.getInt(decodeString(encodedKeys[16], encodedKeys[16] | '(', keyOffset + 1));
            // The third argument ANDs the OR result with 479, which clears the bit worth 32. For
            // example, a value of 106 would become 74. The key therefore depends on table entry 16
            // and the constant 'j' together.
            this.playerHeight = jSONObject.isNull(decodeString(encodedKeys[16], encodedKeys[16] | 'j', (encodedKeys[16] | 'j') & 479)) ? 180 : jSONObject.getInt(decodeString(encodedKeys[16], encodedKeys[16] | 'j', (encodedKeys[16] | 'j') & 479));
            this.contentBarHeight = jSONObject.isNull(decodeString(encodedKeys[4], encodedKeys[4] | 'y', encodedKeys[86])) ? 50 : jSONObject.getInt(decodeString(encodedKeys[4], encodedKeys[4] | 'y', encodedKeys[86]));
            // enableIframe defaults to 0 when the key is missing.
            this.enableIframe = jSONObject.isNull(decodeString(encodedKeys[16], encodedKeys[154], keyOffset - 3)) ? 0 : jSONObject.getInt(decodeString(encodedKeys[16], encodedKeys[154], keyOffset - 3));
            // trackUrl is null when the key is missing or null.
            this.trackUrl = jSONObject.isNull(decodeString(encodedKeys[62], encodedKeys[62] | '0', 82)) ? null : jSONObject.getString(decodeString(encodedKeys[62], encodedKeys[62] | '0', 82));
        }

        public String getAdtype() {
            return this.adType;
        }

        public String getAdparams() {
            return this.adParams;
        }

        public boolean isSdkRedirect() {
            return this.sdkRedirect;
        }

        public String getVideoPlayerBG() {
            return this.videoPlayerBG;
        }

        public String getCicon() {
            return this.cicon;
        }

        public long getDelay() {
            return this.delay;
        }

        public int getRefreshTime() {
            return this.refreshTime;
        }

        public int getCloseRefreshTime() {
            return this.closeRefreshTime;
        }

        public int getClickRefreshTime() {
            return this.clickRefreshTime;
        }

        public int getDoubleClick() {
            return this.doubleClick;
        }

        public long getCloseDelay() {
            return this.closeDelay;
        }

        public boolean isAddClose() {
            return this.addClose;
        }

        public int getContentBar() {
            return this.contentBar;
        }

        public int getTagTypeContentbar() {
            return this.tagTypeContentbar;
        }

        public int getTagTypeEndcard() {
            return this.tagTypeEndcard;
        }

        public int getPlayerHeight() {
            return this.playerHeight;
        }

        public int getContentBarHeight() {
            return this.contentBarHeight;
        }

        public int getEnableIframe() {
            return this.enableIframe;
        }

        public String getTrackUrl() {
            return this.trackUrl;
        }

        // Rebuilds an obfuscated string from the encoded table.
        private static String decodeString(int lengthKey, int indexKey, int valueKey) {
            // Builds 16 - lengthKey characters. The first has code valueKey + 34, and each next
            // one is the previous code minus the table entry plus 9. Reading starts at index
            // indexKey + 5, because index is incremented before each read. For example, lengthKey
            // 13, indexKey 10 and valueKey 66 give three characters: 100, then 109 minus entry 15,
            // then that minus entry 16 plus 9.
            byte[] data = AdParamsParser.encodedKeys;
            int index = indexKey + 4;
            int value = valueKey + 34;
            int length = 16 - lengthKey;
            byte[] out = new byte[length];
            int last = length - 1;
            int pos = 0;
            if (data == null) {
                value = -index + value + 9;
            }
            while (true) {
                // index moves before the write, so the entry read after the first character is one
                // past indexKey + 4.
                index++;
                out[pos] = (byte) value;
                if (pos == last) {
                    return new String(out, 0).intern();
                }
                byte b = data[index];
                pos++;
                value = -b + value + 9;
            }
        }
    }

    /**
     * Thrown when the root's first child is neither the error-response name nor the accepted name.
     * It extends IOException, so a handler for IOException also catches it.
     */
    public static class InvalidVastXML extends IOException {
        public InvalidVastXML(String message) {
            super(message);
        }
    }

    /**
     * Carries the text and a parsed int code from the element that the outer constructor treats as
     * an error response. It extends IOException.
     */
    public static class VastException extends IOException {
        private int code;
        /**
         * code stays 0 when the given text is null or not an int, because Integer.parseInt throws
         * NumberFormatException for both and that exception is caught. For example, "42" gives 42
         * and "abc" gives 0.
         */
        public VastException(String message, String code) {
            super(message);
            this.code = 0;
            try {
                this.code = Integer.parseInt(code);
            } catch (NumberFormatException e) {
            }
        }

        /**
         * Zero when the source text was missing or not an integer.
         */
        public int getCode() {
            return this.code;
        }
    }
}
