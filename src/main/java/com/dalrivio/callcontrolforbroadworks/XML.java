/*
 * Reads typed values from a DOM element: each getter takes the first descendant with the given tag
 * name, falling back to the same name with an xsi: prefix. Missing or unparseable values become
 * null, -1 or false rather than exceptions, so a stored -1 or false looks the same as an absent
 * value.
 */
package com.dalrivio.callcontrolforbroadworks;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XML {

    public static String getString(String tag, Element element) {
        // Fall back to the xsi-prefixed tag name when the plain one is not found.
        NodeList nodes = element.getElementsByTagName(tag);
        if (nodes == null || nodes.getLength() == 0) {
            tag = "xsi:" + tag;
            nodes = element.getElementsByTagName(tag);
        }

        String value = null;
        // For <xsi:count>12</xsi:count> and tag count, the plain lookup finds nothing and the
        // fallback returns 12; only the first match in document order is read.
        if (nodes != null && nodes.getLength() > 0 && nodes.item(0) != null) {
            value = nodes.item(0).getTextContent();
        }

        return value;
    }

    public static long getLong(String tag, Element element) {
        long value = -1;

        try {
            String sValue = getString(tag, element);
            if (sValue != null && !sValue.isEmpty()) {
                // Text that is not a number, or a number outside the long range, throws
                // NumberFormatException; it is caught below and leaves -1.
                value = Long.parseLong(sValue);
            }
        }
        catch (Exception e) {
            Log.d("ccbw.XML", e.getLocalizedMessage());
        }

        return value;
    }

    public static int getInt(String tag, Element element) {
        int value = -1;

        try {
            String sValue = getString(tag, element);
            if (sValue != null && !sValue.isEmpty()) {
                value = Integer.parseInt(sValue);
            }
        }
        catch (Exception e) {
            Log.d("ccbw.XML", e.getLocalizedMessage());
        }

        return value;
    }

    public static boolean getBoolean(String tag, Element element) {
        boolean value = false;

        try {
            String sValue = getString(tag, element);
            if (sValue != null && !sValue.isEmpty()) {
                // Only true in any letter case, or 1, counts as true; yes, 0 and anything else
                // stay false.
                if (sValue.equalsIgnoreCase("true") || sValue.equals("1")) {
                    value = true;
                }
            }
        }
        catch (Exception e) {
            Log.d("ccbw.XML", e.getLocalizedMessage());
        }

        return value;
    }

    public static Element getElement(String tag, Element element) {
        // Fall back to the xsi-prefixed tag name when the plain one is not found.
        NodeList nodes = element.getElementsByTagName(tag);
        if (nodes == null || nodes.getLength() == 0) {
            tag = "xsi:" + tag;
            nodes = element.getElementsByTagName(tag);
        }

        Element el = null;
        if (nodes != null && nodes.getLength() > 0 && nodes.item(0) != null) {
            // The cast holds because getElementsByTagName returns only Element nodes.
            el = (Element)nodes.item(0);
        }

        return el;
    }

}
