/*
 * Turns a VAST XML string into a VastAd by building a DOM and looking tags up by name across the
 * whole document, whatever their nesting. The constructor encodes the string as UTF-8 into a byte
 * stream, and parse reads that stream, fills the given ad, and closes it in every case, so the
 * stream is read by the first call only. Elements that hold one value, such as Duration,
 * VASTAdTagURI, Error and ClickThrough, are taken only when exactly one occurs. Repeated elements
 * are added in document order, and the helper methods handle media files, tracking events, the
 * version and verifications. A parse failure returns a new empty VastAd in place of the partly
 * filled one.
 */
package pelvarix;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class VastParser {
  /**
   * Stays null if UTF-8 encoding fails in the constructor.
   */
  public InputStream inputStream;
  
  public VastParser(String vast) {
    try {
      Logger.debug("VastUtility", "vastStr : " + vast);
      // The bytes are encoded as UTF-8 so the XML parser reads the same text the caller passed in.
      this.inputStream = new ByteArrayInputStream(vast.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {}
  }
  
  public VastAd parse(VastAd ad) throws IOException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    try {
      // External general and parameter entities and external DTD loading are switched off, so the
      // document is parsed without fetching outside content.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (ParserConfigurationException unsupported) {
      // the platform parser does not know these features
    }
    try {
      Document document = factory.newDocumentBuilder().parse(this.inputStream);
      // getElementsByTagName searches the whole tree, so matching elements under a Wrapper and an
      // InLine are counted together.
      NodeList vastNodes = document.getElementsByTagName("VAST");
      // The version is read only when exactly one VAST element exists; with none or two it is left
      // unset.
      if (vastNodes != null && vastNodes.getLength() == 1)
        parseVersion(vastNodes.item(0), ad); 
      NodeList inLineNodes = document.getElementsByTagName("InLine");
      if (inLineNodes != null && inLineNodes.getLength() == 1)
        ad.setInline(); 
      NodeList mediaFileNodes = document.getElementsByTagName("MediaFile");
      if (mediaFileNodes != null && mediaFileNodes.getLength() > 0)
        parseMediaFiles(mediaFileNodes, ad); 
      NodeList trackingNodes = document.getElementsByTagName("Tracking");
      if (trackingNodes != null && trackingNodes.getLength() > 0)
        parseTrackings(trackingNodes, ad); 
      NodeList durationNodes = document.getElementsByTagName("Duration");
      // With two Duration elements, for example from two creatives, neither is used and the
      // duration stays unset.
      if (durationNodes != null && durationNodes.getLength() == 1)
        ad.setDuration(getText(durationNodes.item(0))); 
      NodeList adTagUriNodes = document.getElementsByTagName("VASTAdTagURI");
      if (adTagUriNodes != null && adTagUriNodes.getLength() == 1)
        ad.setAdTagUri(getText(adTagUriNodes.item(0))); 
      NodeList errorNodes = document.getElementsByTagName("Error");
      // Only a single Error element is recorded; two or more record none.
      if (errorNodes != null && errorNodes.getLength() == 1)
        ad.addErrorUrl(getText(errorNodes.item(0))); 
      NodeList impressionNodes = document.getElementsByTagName("Impression");
      // Every Impression element is added, including ones whose trimmed text is empty.
      if (impressionNodes != null && impressionNodes.getLength() > 0) {
        int length = impressionNodes.getLength();
        for (int i = 0; i < length; i++)
          ad.addImpressionUrl(getText(impressionNodes.item(i))); 
      } 
      NodeList clickTrackingNodes = document.getElementsByTagName("ClickTracking");
      if (clickTrackingNodes != null && clickTrackingNodes.getLength() > 0) {
        int length = clickTrackingNodes.getLength();
        for (int i = 0; i < length; i++)
          ad.addClickTrackingUrl(getText(clickTrackingNodes.item(i))); 
      } 
      NodeList clickThroughNodes = document.getElementsByTagName("ClickThrough");
      // The click-through URL is set only when exactly one ClickThrough exists.
      if (clickThroughNodes != null && clickThroughNodes.getLength() == 1)
        ad.setVideoClickUrl(getText(clickThroughNodes.item(0))); 
      NodeList verificationNodes = document.getElementsByTagName("Verification");
      if (verificationNodes != null && verificationNodes.getLength() > 0)
        parseVerifications(verificationNodes, ad); 
      Logger.debug("VastUtility", "vast.wrapper : " + ad.getAdTagUri());
      Logger.debug("VastUtility", "vast.errors.size : " + ad.getRawErrorUrls().size());
      Logger.debug("VastUtility", "vast.duration : " + ad.getDuration());
      Logger.debug("VastUtility", "vast.videoClick : " + ad.getVideoClickUrl());
      Logger.debug("VastUtility", "vast.impressions.size : " + ad.getImpressionUrls().size());
      Logger.debug("VastUtility", "vast.mediaFiles.size : " + ad.getMediaFiles().size());
      Logger.debug("VastUtility", "vast.trackings.size : " + ad.getTrackingEvents().size());
      Logger.debug("VastUtility", "vast.videoTrackings.size : " + ad.getTrackingUrls().size());
      Logger.debug("VastUtility", "vast.verification.size : " + ad.getVerifications().size());
      // The verification accessor can return null, so the script count is logged only when one
      // exists.
      if (ad.getVerification() != null)
        Logger.debug("VastUtility", "vast.verification.jsResources.size : " + ad.getVerification().getScriptUrls().size()); 
    } catch (ParserConfigurationException | SAXException | IOException e) {
      Logger.error("VastUtility", e.getMessage(), e);
      // The passed-in ad, possibly half filled, is discarded and a fresh empty VastAd is returned.
      return new VastAd();
    } finally {
      // Closing happens on success and on failure alike.
      if (this.inputStream != null)
        this.inputStream.close(); 
    } 
    return ad;
  }
  
  /**
   * Returns trimmed text content; a null node gives an empty string, while a node whose text
   * content is null gives null.
   */
  public final String getText(Node node) {
    if (node != null) {
      String text = node.getTextContent();
      if (text != null)
        text = text.trim(); 
      return text;
    } 
    return "";
  }
  
  /**
   * Each MediaFile's trimmed text is taken as its URL; absent attributes stay null and are passed
   * to the ad as null.
   */
  public final void parseMediaFiles(NodeList list, VastAd ad) {
    Logger.debug("VastUtility", "mediaFile.length : " + list.getLength());
    for (int i = 0; i < list.getLength(); i++) {
      Node node = list.item(i);
      String delivery = null;
      String width = null;
      String height = null;
      String apiFramework = null;
      String url = node.getTextContent();
      if (url != null)
        url = url.trim(); 
      NamedNodeMap attributes = node.getAttributes();
      // The condition both assigns the attribute value and checks it for null before trimming.
      if (attributes.getNamedItem("delivery") != null
          && (delivery = attributes.getNamedItem("delivery").getNodeValue()) != null)
        delivery = delivery.trim(); 
      if (attributes.getNamedItem("width") != null
          && (width = attributes.getNamedItem("width").getNodeValue()) != null)
        width = width.trim(); 
      if (attributes.getNamedItem("height") != null
          && (height = attributes.getNamedItem("height").getNodeValue()) != null)
        height = height.trim(); 
      if (attributes.getNamedItem("apiFramework") != null
          && (apiFramework = attributes.getNamedItem("apiFramework").getNodeValue()) != null)
        apiFramework = apiFramework.trim(); 
      ad.addMediaFile(delivery, width, height, url, apiFramework);
    } 
  }
  
  /**
   * Only direct children of each Verification element are examined. When several
   * VerificationParameters children exist, the last one wins, and its text is kept untrimmed.
   */
  public final void parseVerifications(NodeList list, VastAd ad) {
    int length = list.getLength();
    for (int i = 0; i < length; i++) {
      // each Verification element has its own vendor, parameters and resource list
      String vendor = null;
      String parameters = null;
      List<String> jsResources = new ArrayList<>();
      Node node = list.item(i);
      NodeList childNodes = node.getChildNodes();
      NamedNodeMap attributes;
      if (node.hasAttributes() && (attributes = node.getAttributes()).getNamedItem("vendor") != null) {
        if ((vendor = attributes.getNamedItem("vendor").getNodeValue()) != null)
          vendor = vendor.trim(); 
        Logger.debug("VastUtility", "vendorKey : " + vendor);
      } 
      for (int j = 0; j < childNodes.getLength(); j++) {
        Node child = childNodes.item(j);
        // The node-type check excludes text and comment children.
        if (child.getNodeType() == Node.ELEMENT_NODE && "VerificationParameters".equals(child.getNodeName()))
          parameters = child.getTextContent(); 
        NamedNodeMap childAttributes;
        // Only JavaScriptResource children whose apiFramework is exactly "omid", with matching
        // case, are kept; resources without that attribute are skipped.
        if ("JavaScriptResource".equals(child.getNodeName()) && child.hasAttributes()
            && (childAttributes = child.getAttributes()).getNamedItem("apiFramework") != null
            && "omid".equals(childAttributes.getNamedItem("apiFramework").getNodeValue())) {
          String jsResource = child.getTextContent();
          if (jsResource != null)
            jsResource = jsResource.trim(); 
          Logger.debug("VastUtility", "jsResources : " + jsResource);
          jsResources.add(jsResource);
        } 
      } 
      // A verification is added even when it has no vendor, parameters or scripts.
      ad.addVerification(new VerificationResource(vendor, parameters, jsResources));
    } 
  }
  
  public final void parseVersion(Node node, VastAd ad) {
    NamedNodeMap attributes = node.getAttributes();
    if (attributes.getNamedItem("version") != null) {
      String version = attributes.getNamedItem("version").getNodeValue();
      if (version != null)
        version = version.trim(); 
      // Only a present version attribute is stored, trimmed; otherwise the ad's version is left
      // untouched.
      ad.setVersion(version);
    } 
  }
  
  /**
   * For example, a Tracking element with event "progress", offset "00:00:05" and a URL as its text
   * becomes the entry ("progress", "00:00:05", url); missing attributes are passed as null.
   */
  public final void parseTrackings(NodeList list, VastAd ad) {
    Logger.info("VastUtility", "tracking.length : " + list.getLength());
    int length = list.getLength();
    for (int i = 0; i < length; i++) {
      Node node = list.item(i);
      String event = null;
      String offset = null;
      String url = node.getTextContent();
      if (url != null)
        url = url.trim(); 
      NamedNodeMap attributes = node.getAttributes();
      if (attributes.getNamedItem("event") != null
          && (event = attributes.getNamedItem("event").getNodeValue()) != null)
        event = event.trim(); 
      if (attributes.getNamedItem("offset") != null
          && (offset = attributes.getNamedItem("offset").getNodeValue()) != null)
        offset = offset.trim(); 
      ad.addTrackingEvent(event, offset, url);
    } 
  }
}
