/*
 * Loads the region hierarchy from the bundled raw XML resource into a LocationData tree: a root
 * named after the "yixin" element, then country, province and city levels. loadFile parses the
 * document and hands the root element to getData, which recurses one level of NAME_ARRAY per call.
 * Any parse or read failure makes loadFile return null, not a partial tree.
 */
package com.youdao.note.utils;

import android.content.Context;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.LocationData;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LocationReader {
    private static final String ATTRIBUTE_NAME = "name";
    private static final String ROOT_NAME = "yixin";
    private static final int FILE_ID = R.raw.region;
    private static final String[] NAME_ARRAY = new String[]{
        "country", "province", "city",
    };

    /**
     * Each call reads and parses the whole resource again; nothing is cached between calls.
     */
    public static LocationData loadFile() {
        LocationData locationData = new LocationData();
        InputStream is = null;
        try {
            Context context = YNoteApplication.getInstance();
            is = context.getResources().openRawResource(FILE_ID);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = dbf.newDocumentBuilder();
            Document doc = builder.parse(is);
            Element rootNode = (Element) doc.getElementsByTagName(ROOT_NAME).item(0);
            locationData.name = ROOT_NAME;
            locationData.children = getData(rootNode, 0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return locationData;
    }

    /**
     * Collects every element named NAME_ARRAY[nameId] under root and recurses into each with the
     * next level. getElementsByTagName matches descendants at any depth, not only direct children.
     * For example, nameId 0 gathers "country" elements, 1 gathers "province", 2 gathers "city",
     * and 3 returns null, so city nodes have null children rather than an empty list.
     */
    private static ArrayList<LocationData> getData(Element root, int nameId) {
        if (nameId >= NAME_ARRAY.length) {
            return null;
        }
        ArrayList<LocationData> childList = new ArrayList<LocationData>();
        NodeList nodeList = root.getElementsByTagName(NAME_ARRAY[nameId]);
        for (int i = 0; i < nodeList.getLength(); ++i) {
            Node node = nodeList.item(i);
            LocationData data = new LocationData();
            // Every matched element must carry a "name" attribute.
            data.name = node.getAttributes().getNamedItem(ATTRIBUTE_NAME).getNodeValue();
            data.children = getData((Element) node, nameId + 1);
            childList.add(data);
        }
        return childList;
    }
}
