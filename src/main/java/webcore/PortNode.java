/*
 * Holds one port's name, which WSDLContentHandler builds as "port,binding".
 */
package webcore;

public class PortNode
{
  private final String mName;
  
  public PortNode(String name)
  {
    mName = name;
  }
  
  public String getName()
  {
    return mName;
  }
}
