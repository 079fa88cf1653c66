package app.config;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One element of an XML resource read by XmlDataSource: its attributes by name and its child
 * elements grouped by tag name, in document order.
 */
public final class XmlNode {
    public final HashMap<String, String> attributes = new HashMap<>();
    public final HashMap<String, ArrayList<XmlNode>> children = new HashMap<>();
}
