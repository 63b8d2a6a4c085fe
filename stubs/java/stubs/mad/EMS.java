/*
 * Stand-in for the MAD EMS web service (EDOB check-out/check-in and materials), over
 * MadServer's in-memory store.
 */
package stubs.mad;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.AxisFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EMS {

  /** The Material element with that UMID from that EDOB (or one inserted), or null. */
  public Document getMaterial(String uri, String type) throws Exception {
    MadServer.signIn();
    synchronized (MadServer.class) {
      Document edob = MadServer.edobs.get(type);
      if (edob != null) {
        NodeList materials = edob.getElementsByTagNameNS("*", "Material");
        for (int i = 0; i < materials.getLength(); i++) {
          Element material = (Element) materials.item(i);
          if (uri.equals(material.getAttribute("UMID"))) {
            Document result = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            result.appendChild(result.importNode(material, true));
            return result;
          }
        }
      }
      return MadServer.materials.get(uri);
    }
  }

  public String insertMaterial(Document material) throws AxisFault {
    MadServer.signIn();
    String umid = material.getDocumentElement().getAttribute("UMID");
    synchronized (MadServer.class) {
      MadServer.materials.put(umid, material);
    }
    System.out.println("EMS insertMaterial " + umid);
    return umid;
  }

  public int checkInEDOB(Document mpr) throws AxisFault {
    MadServer.signIn();
    synchronized (MadServer.class) {
      MadServer.putEdob(mpr);
    }
    System.out.println("EMS checkInEDOB " + mpr.getDocumentElement().getAttribute("uuid"));
    return 0;
  }

  public Document checkoutEDOB(String objectURI, int actionId, String editedBy) throws AxisFault {
    MadServer.signIn();
    System.out.println("EMS checkoutEDOB " + objectURI);
    synchronized (MadServer.class) {
      return MadServer.edobs.get(objectURI);
    }
  }
}
