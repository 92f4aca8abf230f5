package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import android.telephony.PhoneNumberUtils;

import com.dalrivio.callcontrolforbroadworks.Calls;
import com.dalrivio.callcontrolforbroadworks.Util;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The user's call history, the answer of GET .../directories/CallLogs:
 * CallLogs/{placed,received,missed}/callLogsEntry/{countryCode,phoneNumber,name,time,callLogId}.
 */
public class CallLog {

    public static class Entry {
        public String type;         // "placed", "received" or "missed": the list the entry came from
        public String name;
        public String phoneNumber;  // number part of the logged number
        public String time;         // as logged, e.g. "2024-05-01T10:15:30.000+02:00"
        public String dialstring;   // phoneNumber without separators, null if not dialable
    }

    public class XmlParser {

        public List<Entry> parse(String xml) throws ParserConfigurationException, IOException, SAXException {
            List<Entry> entries = new ArrayList<>();
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
            for (Node list = root.getFirstChild(); list != null; list = list.getNextSibling()) {
                if (list.getNodeType() != Node.ELEMENT_NODE)
                    continue;
                NodeList items = ((Element) list).getElementsByTagName("callLogsEntry");
                for (int i = 0; i < items.getLength(); i++) {
                    Element item = (Element) items.item(i);
                    Entry entry = new Entry();
                    entry.type = list.getNodeName();
                    entry.name = text(item, "name");
                    entry.phoneNumber = Calls.getInstance().getNumberPartFrom(text(item, "phoneNumber"));
                    if (Util.isDialable(entry.phoneNumber))
                        entry.dialstring = PhoneNumberUtils.stripSeparators(entry.phoneNumber);
                    entry.time = text(item, "time");
                    entries.add(entry);
                }
            }
            return entries;
        }

        private String text(Element item, String name) {
            NodeList nodes = item.getElementsByTagName(name);
            return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
        }
    }
}
