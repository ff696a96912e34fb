/*
 * Keeps an XML metadata file for a recording in step with a list of name/content items.
 * buildMetaDataXml writes the first document, with fixed FileName, Duration, Time and Location
 * nodes around the custom nodes, and the static methods then read, add, change and delete nodes in
 * that file. Edits rely on a shared static map, filled by addNodesToMap, that pairs each custom
 * node name with an ASCII placeholder. modifyXmlNode and deleteXmlNode first rewrite the file text
 * with placeholders and translated localized tags, then parse it into a DOM, find the node by
 * XPath under TVUMetaData, write the DOM back, and finally swap the original names back in.
 * addNodesToMap must run before a custom node can be changed or deleted, and clearMap resets the
 * pairing.
 */
package com.gardario.android.foxshow;

import app.chat.engine.ChatEngine;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Xml;
import android.widget.Toast;

import com.gardario.android.foxshow.component.MetaDataItem;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.tvutalkshow.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class MetaDataXmlHelper {
	private String logTag = "TVUMetaDataHelper";
	/**
	 * Default values that buildMetaDataXml writes until the setters replace them.
	 */
	private String fileName = "2015_07_16__11_42_39_demo_ip6.MOV";
	private String duration = "7(s)";
	private String time = "2015_07_16__11_42_24"; // Start Time;
	/**
	 * Null until setLocation is called; while null, buildMetaDataXml writes 0.0 for lat, lng and
	 * accuracy.
	 */
	private Location location = null;
	/**
	 * When null or empty, buildMetaDataXml writes "GPS is not available" as the address.
	 */
	private String address = null;
	/*
	 * Custom node names (with a trailing '>') mapped to placeholder names ("nodeNameInMap" + index + ">").
	 * The placeholders replace the custom names in the file while it is being edited,
	 * and are swapped back to the original names afterwards.
	 */
	private static Map<String, String> renamedNodes = new HashMap<>();

	/**
	 * Refilled from ChatEngine each time buildMetaDataXml runs; these are the custom nodes written
	 * between Time and Location.
	 */
	private List<MetaDataItem> metaDataItems;
	private static MetaDataXmlHelper instance;

	/**
	 * Creates the shared instance on the first call and returns that same object afterwards. The
	 * location, time and file fields live on it, while the file-editing methods are static and
	 * need no instance.
	 */
	public static MetaDataXmlHelper getInstance() {
		if (instance == null) {
			instance = new MetaDataXmlHelper();
		}

		return instance;
	}

	/* 将inputStream输出成字符串.*/
    private static String readStream(InputStream is) {
    	// Copies the stream in 1024-byte chunks until read returns -1, then decodes all bytes with
    	// the platform default charset.
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	byte[] buffer = new byte[1024];
    	int len;
    	try {
    		while((len = is.read(buffer)) != -1) {
    			baos.write(buffer, 0, len);
    		} 
    		baos.close();
    		is.close();
    	} catch (IOException e) {
    		// ignored, returns what was read so far
    	}
    	return baos.toString();
    }

    /*
     * Replaces the localized tags and all custom node names in the xml with placeholder names.
     * restoreXmlFileNode() reverts these changes after the modification.
     */
    public static String changeXmlFileNode(String des, String nodeName) {
    	String tempStr = null;
    	FileInputStream fileInputStream;
		try {
			fileInputStream = new FileInputStream(des);
	    	tempStr = readStream(fileInputStream);
	    	// Localized tags are translated first, so the text that modifyXmlNode parses uses the
	    	// TitleName and DescriptionName names it searches for.
	    	tempStr = translateLocalizedTags(tempStr);
	    	Iterator<Entry<String, String>> iterator = renamedNodes.entrySet().iterator();
			while(iterator.hasNext()) {
				Entry<String, String> entry = iterator.next();
				// Each key ends with '>', so one replace changes both tags. With "Reporter>"
				// mapped to "nodeNameInMap0>", "<Reporter>" becomes "<nodeNameInMap0>" and
				// "</Reporter>" becomes "</nodeNameInMap0>".
				tempStr = tempStr.replace(entry.getKey(), entry.getValue());
			}
			Logger.debug("TVUMetaDataHelper", "changeXmlFileNode, content =" + tempStr);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
    	
    	// Null when the file cannot be opened; writeToXml then refuses to write and returns false.
    	return tempStr;
    }

    /**
     * read all node names and contents from the metadata xml file, skipping the fixed nodes
     * @throws XmlPullParserException
     * @throws IOException 
     */
    public static List<MetaDataItem> readMetaData(Context ctxt, String filePath) throws XmlPullParserException, IOException {
		// Returns null, not an empty list, when the file is missing, after showing a toast if the
		// context is an Activity.
		File metaDataFile = new File(filePath);
		if (!metaDataFile.exists()) {
			showToastOnUiThread(ctxt, ctxt.getString(R.string.metadata_not_found));
			return null;
		}
    	List<MetaDataItem> metaList = new ArrayList<MetaDataItem>();
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();   
        FileInputStream fileInputStream = new FileInputStream(filePath);
        parser.setInput(fileInputStream, "utf-8");
        int eventType = parser.getEventType();
        String nodeName;
        // Holds the most recent TEXT event, including whitespace between tags. It is never reset,
        // so each END_TAG below is paired with whatever text came last.
        String nodeContent = "";
        while (eventType != XmlPullParser.END_DOCUMENT) {  
            // getName is null for TEXT events, so the skip test below never drops text. Only the
            // start and end tags of the root and the fixed nodes are skipped, which keeps them out
            // of the result.
            nodeName = parser.getName();
            if ("TVUMetaData".equals(nodeName) || "FileName".equals(nodeName) || "Duration".equals(nodeName) 
            		|| "Time".equals(nodeName) || "Location".equals(nodeName) || "lat".equals(nodeName) || "lng".equals(nodeName)
            		|| "accuracy".equals(nodeName) || "address".equals(nodeName)) {
            	eventType = parser.next();
            	continue;
            }
            
            if (eventType == XmlPullParser.START_DOCUMENT || eventType == XmlPullParser.END_DOCUMENT) {
            	eventType = parser.next();
            	continue;
            }

            switch (eventType) {
	            case XmlPullParser.START_TAG: 
	                Logger.debug("TVUMetaDataHelper", "eventType:" + eventType +",START_TAG:" + nodeName);
	                break;
	                
	            case XmlPullParser.TEXT: 
	                nodeContent = parser.getText();
	                Logger.debug("TVUMetaDataHelper", "eventType:" + eventType +",TEXT:" + nodeContent);
	                break;
	
	            case XmlPullParser.END_TAG: 
	            	Logger.debug("TVUMetaDataHelper", "eventType:" + eventType +",END_TAG:" + nodeName);
            		// Adds one item per closing tag of a non-fixed node, in document order.
            		metaList.add(new MetaDataItem(nodeName, nodeContent));
	                break;
            }
            
            eventType = parser.next();
        }
        
        return metaList;
    }
    
    /**
     * If the node exists, rewrites the file with placeholder names, removes the matching element
     * under TVUMetaData from a parsed DOM, writes the DOM back to the same path, and then restores
     * the original names through restoreAfterDelete. Returns quietly when the node is absent.
     * Shows a toast and returns when the file cannot be written or the name has no placeholder in
     * the map.
     */
    public static void deleteXmlNode(Context ctxt, String des, String nodeName) {
    	try {
    		if (!containsNode(ctxt, des, nodeName)) {
    			return;
    		}
    	} catch (XmlPullParserException | IOException e) {
    		e.printStackTrace();
    	}
    	
    	// The file must hold placeholder names before parsing, because the XPath below is built
    	// from the placeholder, not from the original name.
    	String writeStr = changeBeforeDelete(des);
		if (!writeToXml(des, writeStr)) {
			showToastOnUiThread(ctxt, ctxt.getString(R.string.metadata_not_found));
			return;
		}
    	
        DocumentBuilderFactory factory;
		try {
			// The factory is left non-namespace-aware, so the xmlns attribute written by
			// buildMetaDataXml does not stop the unprefixed path /TVUMetaData/... from matching.
			factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			FileInputStream  is= new FileInputStream (des);
			Document  document =builder.parse(
					new InputSource(new InputStreamReader(is, "utf-8")));
			
			XPathFactory xpathFactory = XPathFactory.newInstance();
			XPath xpath = xpathFactory.newXPath();
			Logger.debug("TVUMetaDataHelper", "wait for delete, nodeName =" + nodeName + ", nodeValue=" + renamedNodes.get(nodeName + ">"));
			String nodeNameInMap = renamedNodes.get(nodeName + ">");
			if (TextUtils.isEmpty(nodeNameInMap)) {
				Toast.makeText(ctxt, "Not find node name to be deleted!", Toast.LENGTH_SHORT).show();
				Logger.error("TVUMetaDataHelper", "deleteXmlNode: not find node name to be deleted!");
				return;
			}
			
			// Drops the trailing '>' from the placeholder, so "nodeNameInMap0>" gives the XPath
			// step "nodeNameInMap0".
			nodeName = nodeNameInMap.substring(0, nodeNameInMap.length() - 1);
			XPathExpression expression = xpath.compile("/TVUMetaData/"+nodeName);
			// Only the first match is used. When nothing matches, the document is unchanged but is
			// still written back below.
			Node node = (Node)expression.evaluate(document, XPathConstants.NODE);
			if(node != null){
				Logger.debug("TVUMetaDataHelper", "node.getParentNode =" + node.getParentNode().getNodeName() 
						+ ", remove node =" + node.getNodeName());
				node.getParentNode().removeChild(node);
			} 
			   
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
			// The transformer overwrites the file in place, still with placeholder names, which
			// the next two lines revert.
			StreamResult result = new StreamResult(new File(des));
			transformer.transform(new DOMSource(document), result);
			
			writeStr = restoreAfterDelete(des, nodeName);
			writeToXml(des, writeStr);
			
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Replaces the text of one node under TVUMetaData with nodeContent, using the same placeholder
     * round trip as deleteXmlNode: rewrite names, parse, edit, write back, restore. Custom names
     * are resolved through the map and the two localized names through their fixed ASCII
     * equivalents; Title, Crew and Description are used as they stand.
     */
    public static void modifyXmlNode(Context ctxt, String des, String nodeName, String nodeContent) {
    	try {
    		Logger.debug("TVUMetaDataHelper", "nodeName=" + nodeName + ", nodeContent=" + nodeContent);
    		
        	String writeStr = changeXmlFileNode(des, nodeName);
			if (!writeToXml(des, writeStr)) {
				showToastOnUiThread(ctxt, ctxt.getString(R.string.metadata_not_found));
				return;
			}
        	
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			
			FileInputStream fileInputStream = new FileInputStream(des);
			InputStreamReader isr = new InputStreamReader(fileInputStream, "utf-8");
			InputSource is = new InputSource(isr);
			is.setEncoding("utf-8");

	        builder.setEntityResolver(entityResolver);
	        builder.setErrorHandler(errorHandler);
	        Document document = builder.parse(is);
	        XPathFactory xpathFactory = XPathFactory.newInstance();
	        XPath xpath = xpathFactory.newXPath();
	        
	        if (isCustomNode(nodeName)) {
	        	nodeName = renamedNodes.get(nodeName + ">");
	        	if (TextUtils.isEmpty(nodeName)) {
	        		// Restores the whole file to the original names before returning, because
	        		// restoreXmlFileNode swaps back every pairing in the map.
	        		writeToXml(des, restoreXmlFileNode(des, nodeName));
	        		Toast.makeText(ctxt, "Not find node name to be modified!", Toast.LENGTH_SHORT).show();
	        		Logger.error("TVUMetaDataHelper", "modifyXmlNode: not find node name to be modified!");
	        		return;
	        	}
	        	nodeName = nodeName.substring(0, nodeName.length() - 1);
				Logger.debug("TVUMetaDataHelper", "hand added nodeName has changed to:" + nodeName);
	        } else {
		        // These targets match what translateLocalizedTags wrote into the file, so the
		        // XPath below finds the translated element.
		        if(nodeName.equals("标题")) {
		        	nodeName = "TitleName";
					Logger.debug("TVUMetaDataHelper", "title nodeName has changed to:" + nodeName);
		        }
		        if(nodeName.equals("描述")) {
		        	nodeName = "DescriptionName";
					Logger.debug("TVUMetaDataHelper", "description nodeName has changed to:" + nodeName);
		        }
	        }
	        
	        XPathExpression expression = xpath.compile("/TVUMetaData/" + nodeName);
	        Node node = (Node)expression.evaluate(document, XPathConstants.NODE);
	        if(node != null) {
	        	NodeList childNodes = node.getChildNodes();
	        	// Every text child is overwritten, so an element with no text child is left
	        	// unchanged. buildMetaDataXml writes a zero-width space instead of empty text,
	        	// which gives each custom node a text child.
	        	for (int i = 0; i < childNodes.getLength(); i++) {
					Node item = childNodes.item(i);
					Logger.debug("TVUMetaDataHelper", "node.value = " + item.getNodeValue() + ", childNodes.getLength() =" + childNodes.getLength());
					if(item.getNodeType() == Node.TEXT_NODE) {
						item.setNodeValue(nodeContent);
						Logger.debug("TVUMetaDataHelper", "node set value and get:" + item.getNodeValue());
					}
				}
	        }
	        
	        TransformerFactory transformerFactory = TransformerFactory.newInstance();
	        Transformer transformer = transformerFactory.newTransformer();
	        transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
	        StreamResult result = new StreamResult(new File(des));
	        transformer.transform(new DOMSource(document), result);
	        
	        writeStr = restoreXmlFileNode(des, nodeName);
	        writeToXml(des, writeStr);
	
	    } catch (ParserConfigurationException e) {
	    	e.printStackTrace();
	    } catch (IOException e) {
	    	e.printStackTrace();
	    } catch (SAXException e) {
			e.printStackTrace();
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Deletes from the file every custom node that has a placeholder in the map but whose name is
     * not in metaDataItems, matching by exact name. Map keys lose their trailing '>' before the
     * comparison, so "Reporter>" is compared as "Reporter".
     */
    public static void deleteMetadataXml(Context ctxt, String des, List<MetaDataItem> metaDataItems) {
        String nodeName = null;
    	Iterator<Entry<String, String>> iterator = renamedNodes.entrySet().iterator();
    	while (iterator.hasNext()) {
        	Entry<String, String> entry = iterator.next();
        	
        	String nodeNameInMap = entry.getKey();
        	if (TextUtils.isEmpty(nodeNameInMap)) {
        		continue;
        	}
        	
        	nodeName = nodeNameInMap.substring(0, nodeNameInMap.length() - 1);
        	Iterator<MetaDataItem> metaDataIterator = metaDataItems.iterator();
        	boolean nodeExistence = false;
            while (metaDataIterator.hasNext()) {
            	MetaDataItem metaDataItem = metaDataIterator.next();
				if (nodeName.equals(metaDataItem.getName())) {
					nodeExistence = true;
					break;
				}
            }
            
            if (!nodeExistence) {
            	Logger.debug("TVUMetaDataHelper", "deleteMetadataXML: delete node =" + nodeName);
            	deleteXmlNode(ctxt, des, nodeName);
            }
        }
    }
    
    /**
     * Adds one element by overwriting the end of the file in place, without parsing. The file must
     * end with the closing root tag followed by exactly one more byte: for a 500-byte file the
     * write starts at offset 485, and the new element plus a fresh closing tag replace the last 15
     * bytes. Returns without effect when filePath is null.
     */
    public static void	appendXmlNode(String filePath, String newTag, String newTagValue) {
    	if (filePath == null) {
    		return;
    	}
    	
    	Logger.debug("TVUMetaDataHelper", "newTag=" + newTag + ",newValue=" + newTagValue);
    	RandomAccessFile raf;
		try {
			raf = new RandomAccessFile(filePath, "rw");
			
			Logger.debug("TVUMetaDataHelper", "raf.length= " + raf.length());
			// position before the closing "</TVUMetaData>" tag
	        long i = raf.length() - 14 - 1;
	        raf.seek(i);
	        
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            writer = null;  
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            serializer.setOutput(os, "utf-8");  
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startTag("", newTag);  
            serializer.text(newTagValue);
            serializer.endTag("", newTag);
            serializer.flush();
            
            //process lines alignment
            String xmlStr = os.toString();
            StringBuilder sbr = new StringBuilder(new String(xmlStr.getBytes("utf-8")));
            // Two spaces go just before the '<' of the new tag so it lines up with the other
            // children. The "\n\r" and a new closing root tag are then appended, because the seek
            // places the write over the old closing tag.
            int lineFeedPos = sbr.indexOf("<" + newTag);
            Logger.debug("TVUMetaDataHelper", "newTag index position = " + lineFeedPos);
            sbr.insert(lineFeedPos, "  ");
            sbr.append("\n\r");
            sbr.append("</TVUMetaData>");
            Logger.debug("TVUMetaDataHelper", "file content:" + sbr.toString());
            raf.write(sbr.toString().getBytes("utf-8"));

            raf.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
    }
    
    /**
     * Gives each custom item a placeholder numbered by the map's current size. For example,
     * Reporter and Camera added to an empty map yield "Reporter>" to "nodeNameInMap0>" and
     * "Camera>" to "nodeNameInMap1>". A null list is ignored, and the five names isCustomNode
     * rejects get no entry.
     */
    public static void addNodesToMap(List<MetaDataItem> items) {
    	if (items == null) {
    		return;
    	}
    	
    	for (MetaDataItem metaDataItem : items) {
			String nodeName = metaDataItem.getName();
			if (isCustomNode(nodeName)) {
				renamedNodes.put(metaDataItem.getName() + ">", "nodeNameInMap" + renamedNodes.size() + ">");
				Logger.debug("TVUMetaDataHelper", "add node to map:" + renamedNodes.get(metaDataItem.getName() + ">"));
			}
		}
    }
    
    /**
     * Removes the map entry keyed by nodeName plus '>' before reverting, so that pairing is no
     * longer swapped back. It then undoes the localized-tag translation and replaces every
     * remaining placeholder with its original name.
     */
    private static String restoreAfterDelete(String des, String nodeName) {
		String tempStr = null;
    	FileInputStream fileInputStream;
		try {
	    	renamedNodes.remove(nodeName + ">"); 
			fileInputStream = new FileInputStream(des);
	    	tempStr = readStream(fileInputStream);
	    	tempStr = restoreLocalizedTags(tempStr);
	    	Iterator<Entry<String, String>> iterator = renamedNodes.entrySet().iterator();
			while(iterator.hasNext()) {
				Entry<String, String> entry = iterator.next();
				Logger.debug("TVUMetaDataHelper", "restore added node, key=" + entry.getKey() + ", value=" + entry.getValue());
				tempStr = tempStr.replace(entry.getValue(), entry.getKey());
			}
			Logger.debug("TVUMetaDataHelper", "restoreAfterDelete, content= " + tempStr);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
    	
    	return tempStr;
	}
    
    

    /**
     * Posts the toast to the UI thread only when the context is an Activity; for any other context
     * nothing is shown.
     */
    private static void showToastOnUiThread(final Context ctxt, final String toastContent) {
		if (ctxt instanceof Activity) {
			((Activity)ctxt).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ctxt, toastContent, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
    
	/**
	 * Changes the node in place when a start tag with exactly this name exists. Otherwise it
	 * appends the node, but only when nodeContent is non-empty, so clearing a node that is not
	 * there writes nothing.
	 */
	public static void updateXmlNode(Context ctxt, String des, String nodeName, String nodeContent) throws IOException, XmlPullParserException {
		if (containsNode(ctxt, des, nodeName)) {
			modifyXmlNode(ctxt, des, nodeName, nodeContent);
		} else {
			if (!TextUtils.isEmpty(nodeContent)) {
				appendXmlNode(des, nodeName, nodeContent);
			}
		}
	}

	/**
	 * Streams the file and returns true at the first start tag whose name equals nodeName,
	 * including the root and the fixed nodes. Names are compared as they appear in the file, so
	 * this must run while the file holds original names, not placeholders. A missing file yields
	 * false after the toast.
	 */
	private static boolean containsNode(Context ctxt, String des, String nodeName) throws XmlPullParserException, IOException {
		File metaDataFile = new File(des);
		if (!metaDataFile.exists()) {
			showToastOnUiThread(ctxt, ctxt.getString(R.string.metadata_not_found));
			return false;
		}
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();   
        FileInputStream fileInputStream = new FileInputStream(des);
        parser.setInput(fileInputStream, "utf-8");
        int eventType = parser.getEventType();
        String name;
        while (eventType != XmlPullParser.END_DOCUMENT) {  
            name = parser.getName();

            switch (eventType) {
	            case XmlPullParser.START_TAG:
	            	Logger.debug("TVUMetaDataHelper", "eventType:" + eventType + ",START_TAG:" + name);
	            	if (nodeName.equals(name)) {
	            		return true;
	            	}
	            	break;
            }
            
            eventType = parser.next();
        }
        return false;
    }
    
    /**
     * Reverses changeXmlFileNode on the file's current text: localized tags first, then every
     * placeholder in the map back to its original name. The result is only returned, not written.
     */
    public static String restoreXmlFileNode(String des, String nodeName) {
    	String tempStr = null;
    	
    	FileInputStream fileInputStream;
		try {
			fileInputStream = new FileInputStream(des);
			tempStr = readStream(fileInputStream);
			tempStr = restoreLocalizedTags(tempStr);
			
	    	Iterator<Entry<String, String>> iterator = renamedNodes.entrySet().iterator();
			while(iterator.hasNext()) {
				Entry<String, String> entry = iterator.next();
				tempStr = tempStr.replace(entry.getValue(), entry.getKey());
			}
			Logger.debug("TVUMetaDataHelper", "restoreXmlFileNode, content= " + tempStr);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		return tempStr;
    }

    /**
     * Overwrites the file at des with the given text encoded as UTF-8 and returns true. Returns
     * false before opening anything when the text is null, and false when opening or writing
     * fails.
     */
    public static boolean writeToXml(String des, String context) {
		if (context == null) {
			Logger.error("TVUMetaDataHelper", "writeToXml: content is null, do nothing!");
			return false;
		}
    	
		Logger.debug("TVUMetaDataHelper", "writeToXml_des=" + des);
		File file = new File(des);
		FileOutputStream outputStream;
		try {
			outputStream = new FileOutputStream(file);
			OutputStreamWriter oStreamWriter;
			try {
				oStreamWriter = new OutputStreamWriter(outputStream, "utf-8");
				String tempStr = new String(context.getBytes("utf-8"));
				oStreamWriter.write(tempStr);
				oStreamWriter.close();
				outputStream.close();
			} catch (IOException e) {
				return false;
			}
		} catch (FileNotFoundException e) {
			return false;
		}
		
		return true;
	}
    
    /**
     * Treats every name as custom except Title, Crew, Description and the two localized tags. A
     * null name throws.
     */
    private static boolean isCustomNode(String nodeName) {
    	return (!nodeName.equals("Title") && !nodeName.equals("标题") && !nodeName.equals("Crew") 
    			&& !nodeName.equals("Description") && !nodeName.equals("描述"));
    }
    
    /**
     * Logs the public and system identifiers of each external entity the parser meets and leaves
     * resolution to the parser.
     */
    private static EntityResolver entityResolver = new EntityResolver() {

        @Override
        public InputSource resolveEntity(String publicId, String systemId)
                throws SAXException, IOException {
            Logger.debug("TVUMetaDataHelper", "publicId="+publicId+", systemId="+systemId);
            return null; // use default behavior
        }

    };

    /**
     * Logs each parse problem without rethrowing, so recoverable errors and warnings do not abort
     * the parse in modifyXmlNode.
     */
    private static ErrorHandler errorHandler = new ErrorHandler() {

        @Override
        public void error(SAXParseException exception) throws SAXException {
            Logger.debug("TVUMetaDataHelper", exception.getMessage());
        }

        @Override
        public void fatalError(SAXParseException exception) throws SAXException {
        	Logger.debug("TVUMetaDataHelper", exception.getMessage());
        }

        @Override
        public void warning(SAXParseException exception) throws SAXException {
        	Logger.debug("TVUMetaDataHelper", exception.getMessage());
        }
    };
    
    /**
     * Does the same as changeXmlFileNode and also logs each map pair. Returns the file text with
     * localized tags translated and custom names replaced by placeholders, or null if the file
     * cannot be opened.
     */
    private static String changeBeforeDelete(String des) {
    	String tempStr = null;
    	FileInputStream fileInputStream;
		try {
			fileInputStream = new FileInputStream(des);
			tempStr = readStream(fileInputStream);
			tempStr = translateLocalizedTags(tempStr);
			
	    	Iterator<Entry<String, String>> iterator = renamedNodes.entrySet().iterator();
			while(iterator.hasNext()) {
				Entry<String, String> entry = iterator.next();
				Logger.debug("TVUMetaDataHelper", "key=" + entry.getKey() + ",value=" + entry.getValue());
				tempStr = tempStr.replace(entry.getKey(), entry.getValue());
			}
			Logger.debug("TVUMetaDataHelper", "changeBeforeDelete, content =" + tempStr);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
    	
    	return tempStr;
    }
    
    /*
     * translate localized tags("标题" and "描述") to the tag names "TitleName" and "DescriptionName".
     */
    private static String translateLocalizedTags(String fileContent) {
    	String translatedContent = fileContent;
    	// The contains checks only skip work; replace alone would return the text unchanged when
    	// no tag is present.
    	if (fileContent.contains("标题")) {
    		translatedContent = fileContent.replace("<标题>", "<TitleName>").replace("</标题>", "</TitleName>");
    	}
    
    	// check if need to process existing description tag
    	if (translatedContent.contains("描述")) {
    		translatedContent = translatedContent.replace("<描述>", "<DescriptionName>").replace("</描述>", "</DescriptionName>");
    	}
    	
    	return translatedContent;
    }
    
    /**
     * Inverse of translateLocalizedTags: turns TitleName and DescriptionName tags back into the
     * localized tags, so a file passed through modifyXmlNode keeps its localized names.
     */
    private static String restoreLocalizedTags(String fileContent) {
    	String translatedContent = fileContent;
    	if (fileContent.contains("<TitleName>")) {
    		translatedContent = fileContent.replace("<TitleName>", "<标题>").replace("</TitleName>", "</标题>");
    	}
    	
    	// check if need to process existing description tag
    	if (translatedContent.contains("<DescriptionName>")) {
    		translatedContent = translatedContent.replace("<DescriptionName>", "<描述>").replace("</DescriptionName>", "</描述>");
    	}
    	
    	return translatedContent;
    }
    
	/**
	 * Forgets all placeholder pairings. A later edit of a custom node then needs addNodesToMap
	 * again, or it ends with the "Not find node name" toast.
	 */
	public static void clearMap() {
		if (renamedNodes != null) {
			renamedNodes.clear();
			Logger.debug("TVUMetaDataHelper", "clear map");
		}
	}

	/**
	 * Takes the custom items from ChatEngine.getChatGroupUsers; a null result just means no custom
	 * nodes are written.
	 */
	private void loadMetaDataItems() {
		metaDataItems = ChatEngine.getChatGroupUsers();
	}
	
	public String getDuration() {
		return duration;
	}

	public void setLocation(Location loc) {
		location = loc;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Location getLocation() {
		return location;
	}

	public void setAddress(String address) {
		this.address = address;	
	}

	public String getAddress() {
		return address;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTime() {
		return time;
	}

	/**
	 * Writes a complete document to a string: the TVUMetaData root with an xmlns attribute, then
	 * FileName, Duration, Time, the custom items in list order, and a Location block with lat,
	 * lng, accuracy and address. If writing throws, the error is printed and whatever was written
	 * so far is returned.
	 */
	public String buildMetaDataXml() {
		StringWriter writer = new StringWriter();
		try {
			XmlSerializer serializer;
            serializer = Xml.newSerializer();  
            serializer.setOutput(writer);  
            serializer.startDocument("utf-8", true);  
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
    		serializer.startTag("", "TVUMetaData");
    		serializer.attribute("", "xmlns", "http://www.metadata.example");
    		serializer.startTag("", "FileName");
    		serializer.text(getFileName());
    		serializer.endTag("", "FileName");
    		serializer.startTag("", "Duration");
    		serializer.text(getDuration());
    		serializer.endTag("", "Duration");
    		serializer.startTag("", "Time");
    		serializer.text(getTime());
    		serializer.endTag("", "Time");
    		
    		loadMetaDataItems();
    		
    		for(int i = 0; metaDataItems != null && i < metaDataItems.size(); i++) {
    			String nodeName = metaDataItems.get(i).getName();
    			String nodeValue = metaDataItems.get(i).getContent();
    			serializer.startTag("", nodeName);
    			Logger.debug(logTag, "get meta data:" + nodeName);
    			Logger.debug(logTag, "getmetacontent:" + nodeValue);
    			// Empty content becomes a zero-width space (U+200B), so the element still gets a
    			// text child that modifyXmlNode can overwrite later.
    			if (TextUtils.isEmpty(nodeValue)) {
    				nodeValue = "\u200B";
    			}
    			serializer.text(nodeValue);
    			serializer.endTag("", nodeName);
    		}
    		
    		serializer.startTag("", "Location");
    		serializer.startTag("", "lat");
    		serializer.text(String.valueOf((getLocation() == null ? 0.0 : getLocation().getLatitude())));
    		serializer.endTag("", "lat");
    		
    		serializer.startTag("", "lng");
    		serializer.text(String.valueOf((getLocation() == null ? 0.0 : getLocation().getLongitude())));
    		serializer.endTag("", "lng");
    		
    		serializer.startTag("", "accuracy");
    		serializer.text(String.valueOf((getLocation() == null ? 0.0f : getLocation().getAccuracy())));
    		serializer.endTag("", "accuracy");
    		
    		serializer.startTag("", "address");
    		serializer.text(TextUtils.isEmpty(getAddress()) ? "GPS is not available": getAddress());
    		serializer.endTag("", "address");
    		serializer.endTag("", "Location");
    		serializer.endTag("", "TVUMetaData");
    		serializer.endDocument();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return writer.toString();
	}
    
}
