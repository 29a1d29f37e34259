/*
 * A named WSDL service and the ports found under it, kept in the order WSDLContentHandler adds
 * them; getPorts returns the live list, so changes by callers alter the node.
 */
package webcore;

import java.util.ArrayList;

public class ServiceNode
{
  private final String mName;
  private final ArrayList<PortNode> mPorts = new ArrayList<PortNode>();
  
  public ServiceNode(String name)
  {
    mName = name;
  }
  
  public void addPort(PortNode port)
  {
    mPorts.add(port);
  }
  
  public String getName()
  {
    return mName;
  }
  
  public ArrayList<PortNode> getPorts()
  {
    return mPorts;
  }

}
