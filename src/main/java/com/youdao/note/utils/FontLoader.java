/*
 * Reads the bundled font/fonts.plist asset with a SAX parser and turns each dict element into a
 * YNoteFont. loadFont creates a fresh loader, and XmlHandler walks the elements with a small state
 * machine. A key element whose text starts with font is remembered, and the text of the next
 * element is bound to the matching field of the current font. Font file names are prefixed with
 * PREF. Each call parses the asset again.
 */
package com.youdao.note.utils;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.youdao.note.YNoteApplication;
import com.youdao.note.utils.io.IOUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FontLoader {

    private static final String PREF = "http://fonts.example/note/TTF/";

    /**
     * One font entry. mSize holds 3 MiB (3145728 bytes) until a numeric fontSize entry replaces
     * it, and this parser never sets mBitmap.
     */
    public static class YNoteFont {
        public String mName;
        public String mImage;
        public String mFile;
        public String mDesc;
        public int mSize = 1024 * 1024 * 3;
        public String mParam;
        public Bitmap mBitmap;
    }

    public static List<YNoteFont> loadFont() {
        FontLoader loader = new FontLoader();
        return loader.doLoadFont();
    }

    private FontLoader() {
    }

    /**
     * fonts is created only in startDocument, so when no parser is built or the asset cannot be
     * opened the result is null. When parsing stops midway, the fonts completed so far are
     * returned.
     */
    private List<YNoteFont> doLoadFont() {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // The handler matches local names, which a parser fills only with namespaces on.
        factory.setNamespaceAware(true);
        SAXParser parser = null;
        try {
            parser = factory.newSAXParser();
        } catch (Exception e) {
            e.printStackTrace();
        }
        XmlHandler handler = new XmlHandler();

        InputStream in = null;
        try {
            in = YNoteApplication.getInstance().getAssets()
                    .open("font/fonts.plist");
            parser.parse(in, handler);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(in);
        }

        return handler.fonts;
    }

    private String toFullPath(String path) {
        return PREF + path;
    }

    /**
     * State carries across callbacks: key is the last font key seen, font is the dict being
     * filled, and state decides what the next text means.
     */
    private class XmlHandler extends DefaultHandler {
        List<YNoteFont> fonts = null;

        private String key;
        private int state;
        private YNoteFont font;

        @Override
        public void startDocument() throws SAXException {
            fonts = new ArrayList<YNoteFont>();
        }

        @Override
        public void endDocument() throws SAXException {
            super.endDocument();
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException {

            // Each dict starts a fresh font. START is neither KEY nor VOID, so the dict element
            // itself is never taken as a value.
            if (TextUtils.equals(localName, "dict")) {
                state = State.START;
                font = new YNoteFont();
            }

            // A value element is recognised only after a font key (VOID) or after a key whose text
            // has not yet arrived (KEY).
            if (TextUtils.equals(localName, "key")) {
                state = State.KEY;
            } else if (state == State.KEY || state == State.VOID) {
                state = State.VALUE;
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            // Closing a dict adds the font even if no key was bound, and clears font so text
            // outside a dict cannot bind.
            if (TextUtils.equals(localName, "dict")) {
                fonts.add(font);
                state = State.END;
                font = null;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            String value = new String(ch, start, length);
            switch (state) {
            case State.KEY:
                // A key whose text does not start with font leaves the state at KEY.
                if (!TextUtils.isEmpty(value) && value.startsWith("font")) {
                    this.key = value;
                    // VOID means a key is remembered and its value element has not started yet;
                    // whitespace text between elements falls to the default branch and is ignored.
                    state = State.VOID;
                }
                break;

            case State.VALUE:
                // Only a successful bind moves on; empty text keeps the state at VALUE for the
                // next text chunk.
                if (bindValue(this.font, this.key, value)) {
                    state = State.VOID;
                }
                break;
            default:
                break;
            }
        }

        /**
         * Returns true for any non-empty value while a font is open, including unknown keys, which
         * are skipped. fontSize is applied only when every character is a digit; otherwise the 3
         * MiB default stays.
         */
        private boolean bindValue(YNoteFont font, String key, String value) {
            if (font == null || TextUtils.isEmpty(value)) {
                return false;
            }

            if (TextUtils.equals(key, "fontName")) {
                font.mName = value;
            } else if (TextUtils.equals(key, "fontImage")) {
                font.mImage = value;
            } else if (TextUtils.equals(key, "fontFileName")) {
                font.mFile = toFullPath(value);
            } else if (TextUtils.equals(key, "fontDesz")) {
                font.mDesc = value;
            } else if (TextUtils.equals(key, "fontSize")) {
                if (TextUtils.isDigitsOnly(value)) {
                    font.mSize = Integer.parseInt(value);
                }
            } else if (TextUtils.equals(key, "fontParam")) {
                font.mParam = value;
            }

            return true;
        }
    }

    /**
     * Plain int constants, so the switch on the int state field can use them directly as case
     * labels.
     */
    private interface State {
        int START = 0;
        int KEY = 1;
        int VALUE = 2;
        int END = 3;
        int VOID = 4;
    }
}
