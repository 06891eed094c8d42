package branobex.connector.sharepoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.axis.message.MessageElement;
import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import branobex.tools.Util;

/**
 * Utilities for SharePoint XML responses from SOAP calls.
 *
 */
public final class XmlTools {

    //////////////////////////////////////////////////////////////////////
    //
    // Methods
    //
    //////////////////////////////////////////////////////////////////////
    /**
     * Converts the MessageElement []
     * returned from SharePoint to a List of Map.
     *
     * @param tagName XML tag name identifying the data block in the Message Elements.
     * @param elements An array of Message Elements containing XML document data.
     * @return A List of Map containing XML data with matching tag names.
     */
    public static List<Map<String,Object>> resultsToMapList(String tagName, MessageElement [] elements) {
        // With no key filter, every node matching the tag is returned.
        return resultsToMapList( tagName, elements, null, null);
    }

    /**
     * The method returns one specified attribute from each map into a list and
     * then returns the list of the attribute
     * 
     * @param maps, will be received from the resultsToMapList method, a list of
     *        names and their attributes in a list of maps
     * @param key, a specified key for this operation. Returns the attributes
     *        that corresponds to the key in each name object.
     * @return, a list of the specified attributes in every name.
     */
    public static List<String> getOneAttributeFromEachMap(List<Map<String,Object>> maps, String key) {
        // One entry is produced per map, in order, even when a map lacks the key, so the result
        // size always equals the map count. Null or empty input gives an empty list.
        List<String> list = new ArrayList<String>();
        if ( Util.size( maps) > 0) {
            for (Map<String,Object> map : maps) {
                String name = Util.getString( map, key);
                list.add( name);
            }
        }
        return list;
    }

    /**
     * Converts the MessageElement []
     * returned from SharePoint to a List of Map.
     *
     * @param tagName XML tag name identifying the data block in the Message Elements.
     * @param elements An array of Message Elements containing XML document data.
     * @param key Name of the key to check for in the node's attribute set.
     * @param matchValue Value to check in the key attribute.
     * @return A List of Map containing XML data with matching tag names and key/matchValue.
     */
    public static List<Map<String,Object>> resultsToMapList(String tagName, MessageElement [] elements, String key, String matchValue){
        // A null tag name or element array gives an empty list, never null. The tag search covers
        // all descendant elements of each message element.
        List<Map<String,Object>> mapList = new ArrayList<Map<String,Object>>();

        if ((tagName != null) && (elements != null)) {
            for (int i = 0; i < elements.length; i++) {
                MessageElement element = elements[i];

                NodeList nodes = element.getElementsByTagName( tagName);
                if (nodes != null){
                    for (int j = 0; j < nodes.getLength(); j++) {
                        Node node = nodes.item( j);

                        // Convert the node attributes to a map
                        Map<String,Object> map = nodeToMap( node);

                        boolean add = true;
                        // When a key is given, the match is exact and case-sensitive. A null
                        // matchValue then matches nothing.
                        if (key != null) {
                            // The cast holds because nodeToMap stores only attribute values, which
                            // are strings.
                            String value = (String) map.get( key);
                            if (value == null || !value.equals( matchValue)) {
                                add = false;
                            }
                        }
                        if (add) {
                            mapList.add( map);
                        }
                    }
                }
            }
        }
        return mapList;
    }

    /**
     * Converts a Node
     * returned from SharePoint containing attributes to a Map.
     *
     * @param n Node containing attributes to scan
     * @return A Map containing the attributes in the node.
     */
    public static Map<String,Object> nodeToMap(Node n)
    {
        // Only the node's attributes are read; child elements and text are ignored. A null node
        // gives an empty map.
        Map<String,Object> m = new HashMap<String,Object>();
        if (n != null) {
            NamedNodeMap nnm = n.getAttributes();
            if (nnm != null) {
                for (int i = 0; i < nnm.getLength(); i++) {
                    Node anode = nnm.item( i);
                    if ((anode != null) && (anode.getNodeType() == Node.ATTRIBUTE_NODE)) {
                        Attr att = (Attr) anode;
                        String name = att.getName();
                        String value = att.getValue();
                        m.put( name, value);
                    }
                }
            }
        }
        return m;
    }

}
