/*
 * Builds a tree of XmlNode objects in one pass of the pull parser, then hands the root to the
 * subclass's parse; subclasses supply only the resource id and the reading of the tree.
 */
package app.config;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * A table read from a res/xml file: load parses the resource named by getXmlResourceId into an
 * XmlNode tree and hands its root element to parse.
 */
public abstract class XmlDataSource {

    public abstract int getXmlResourceId();

    public abstract void parse(XmlNode node);

    public final void load(Context context) {
        XmlNode root = null;
        // Elements not yet closed; the top is the parent of the next start tag.
        ArrayDeque<XmlNode> open = new ArrayDeque<>();
        try (XmlResourceParser parser = context.getResources().getXml(getXmlResourceId())) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    XmlNode node = new XmlNode();
                    for (int i = 0; i < parser.getAttributeCount(); i++)
                        node.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    // The first start tag becomes the root; later tags are filed under their
                    // parent by tag name, so same-named siblings keep document order.
                    if (open.isEmpty()) root = node;
                    else open.peek().children.computeIfAbsent(parser.getName(), k -> new ArrayList<>()).add(node);
                    open.push(node);
                } else if (event == XmlPullParser.END_TAG) {
                    open.pop();
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // A malformed resource fails at once, and parse is then never called.
            throw new IllegalStateException(e);
        }
        if (root != null) parse(root);
    }
}
