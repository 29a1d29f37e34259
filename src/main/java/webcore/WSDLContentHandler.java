/*
 * A SAX handler that reads a WSDL document and collects services with their SOAP ports,
 * binding-to-port-type pairs, the bindings ports refer to, and service and operation
 * documentation. parseWSDL opens a file path or http(s) URL and runs a Xerces reader with this
 * object as handler; the callbacks fill the fields as elements arrive and the getters return what
 * was gathered. Flags carry context between callbacks: inBinding and foundSoapBinding pick the
 * SOAP binding, and mDocLevel says whether documentation text belongs to the current service or
 * operation. Names pass through formatName, which drops any prefix and capitalises after dots.
 * Only the binding flags are reset per parse, so service, port type and documentation results add
 * up across calls.
 */
package webcore;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class WSDLContentHandler implements ContentHandler
{
  private Locator locator;
  /**
   * Namespace URI to prefix for mappings currently in scope.
   */
  private final Map<String, String> namespaceMappings;
  /**
   * Binding name to port type name, both formatted, for every binding recorded up to the SOAP one.
   */
  private final Map<String, String> portTypes;
  private final ArrayList<ServiceNode> mServiceList;
  private ServiceNode mServiceNode;
  private PortNode mPortNode;
  /**
   * Set once a soap:binding child is met; after that no further binding element is recorded, so
   * bindingName keeps that binding for the port checks.
   */
  private boolean foundSoapBinding;
  private boolean inBinding;
  private String bindingName;
  private String portTypeName;
  /**
   * Distinct bindings named by ports of the current service; replaced at each service start, so
   * after a parse it holds those of the last service.
   */
  private ArrayList<String> mPortBindings = new ArrayList<String>();
  /**
   * Parallel lists: index i of names, types and docs together describe one documentation block.
   */
  private final ArrayList<String> mDocNames;
  private final ArrayList<Integer> mDocTypes;
  private final ArrayList<String> mDocDocs;
  private boolean mInDocElement;
  /**
   * Size of mDocDocs when the current documentation element opened; a larger size means text for
   * this element has already started an entry.
   */
  private int mDocStart;
  /**
   * What the next documentation text describes: DOC_LEVEL_SERVICE, DOC_LEVEL_OPERATION, or 0 for
   * neither.
   */
  private int mDocLevel;
  private String mServiceName;
  private String mOperationName;
  private final String SERVICE_KEY = "service";
  private final String PORT_KEY = "port";
  private final String NAME_KEY = "name";
  private final String TYPE_KEY = "type";
  private final String BINDING_KEY = "binding";
  private final String OPERATION_KEY = "operation";
  private final String SOAP_BINDING_KEY = "soap:binding";
  private final String DOCUMENTATION_KEY = "documentation";
  private final int DOC_LEVEL_SERVICE = 1;
  private final int DOC_LEVEL_OPERATION = 2;
  private final int DOC_LEVEL_PARAMS = 3;
  private final int DOC_LEVEL_RETURN = 4;
  private final iConsole mConsole;
  
  public WSDLContentHandler()
  {
    namespaceMappings = new HashMap<String,String>();
    portTypes = new HashMap<String,String>();
    mServiceList = new ArrayList<ServiceNode>();
    mDocNames = new ArrayList<String>();
    mDocTypes = new ArrayList<Integer>();
    mDocDocs = new ArrayList<String>();
    mConsole = codegen.mConsole;
  }
  
  /**
   * OVERIDE METHOD.
   */
  public void setDocumentLocator(Locator locator)
  {
    this.locator = locator;
  }
  
  /**
   * OVERIDE METHOD.
   */
  public void startDocument() throws SAXException {}
  
  /**
   * OVERIDE METHOD.
   */
  public void endDocument() throws SAXException {}
  
  /**
   * OVERIDE METHOD.
   */
  public void startPrefixMapping(String prefix, String uri) throws SAXException
  {
    // Keyed by URI, so when two prefixes are bound to one URI only the latest is kept.
    namespaceMappings.put(uri, prefix);
  }
  
  /**
   * OVERIDE METHOD.
   */
  public void endPrefixMapping(String prefix) throws SAXException
  {
    // Removes the first URI mapped to the prefix; the break also keeps the key set from changing
    // while it is iterated.
    for (String uri : namespaceMappings.keySet())
    {
      String thisPrefix = namespaceMappings.get(uri);
      if (prefix.equals(thisPrefix))
      {
        namespaceMappings.remove(uri);
        break;
      }
    }
  }
  
  /**
   * OVERIDE METHOD.
   */
  public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
  {
    mConsole.println("startElement : " + localName);
    
    // Elements are matched by local name, so prefixed and unprefixed service elements behave
    // alike.
    if(localName.equals(SERVICE_KEY))
    {
      // A fresh list per service, so earlier services' bindings are not kept.
      mPortBindings = new ArrayList<String>();
      
      mConsole.println("Found Service");
      String serviceName = atts.getValue(NAME_KEY);
      serviceName = formatName(serviceName);
      mConsole.println("Service name : " + serviceName);

      mServiceNode = new ServiceNode(serviceName);
      
      mServiceName = serviceName;
      
      mDocLevel = DOC_LEVEL_SERVICE;
    }
    
    if(localName.equals(PORT_KEY))
    {
      mConsole.println("Found Port");
      String portName = atts.getValue(NAME_KEY);
      String portBinding = atts.getValue(BINDING_KEY);
      
      portName = formatName(portName);
      // Strips the prefix from the binding reference; formatName then turns e.g. "tns:my.service"
      // into "my.service" and then "MyService".
      portBinding = portBinding.substring(portBinding.indexOf(":") + 1, portBinding.length());
      portBinding = formatName(portBinding);

      mConsole.println("portBinding : " + portBinding + " this.bindingName : " + this.bindingName);

      // Only ports bound to the chosen SOAP binding become PortNodes, named "port,binding"; such a
      // port must sit inside a service, as mServiceNode is used. Every port's binding is still
      // recorded below.
      if(portBinding.equals(this.bindingName))
      {
        portName = portName + "," + portBinding; 
        mConsole.println("Port details : " + portName);
        mServiceNode.addPort(new PortNode(portName));
      }
      
      // each binding's stub is rewritten once, however many ports share it
      if (!mPortBindings.contains(portBinding))
      {
        mPortBindings.add(portBinding);
      }
    }
    
    if (localName.equals(BINDING_KEY))
    {
      mConsole.println("ns:" + namespaceURI + " ln:" + localName + " qn:" + qName);

      // Inside an open binding, a child whose qualified name is exactly soap:binding marks the
      // SOAP binding; any other nested binding child is ignored, and only the prefix soap counts.
      if(!foundSoapBinding && inBinding)
      {
        if (qName.equals(SOAP_BINDING_KEY))
        {
          mConsole.println("Found Soap Binding");
          foundSoapBinding = true;
          
          // Names were already formatted when the binding opened; formatting again leaves a name
          // without dots or colons unchanged.
          if (this.bindingName != null)
          {
            this.bindingName = formatName(this.bindingName);
          }
          if (this.portTypeName != null)
          {
            this.portTypeName = formatName(this.portTypeName);
          }

          mConsole.println("Binding details : " + this.bindingName + " - " + this.portTypeName);

          this.portTypes.put(this.bindingName, this.portTypeName);
        }
      }
      else if(!foundSoapBinding)
      {
        mConsole.println("Found Binding");

        this.bindingName = atts.getValue(NAME_KEY);
        this.portTypeName = atts.getValue(TYPE_KEY);

        if (this.bindingName != null)
        {
          this.bindingName = formatName(this.bindingName);
        }
        if (this.portTypeName != null)
        {
          this.portTypeName = formatName(this.portTypeName);
        }

        // A missing name attribute becomes a null key, which HashMap accepts.
        portTypes.put(bindingName, portTypeName);
        inBinding = true;
      }
    }
    
    if(localName.equals(DOCUMENTATION_KEY))
    {
      mInDocElement = true;
      // Lets characters tell the first text piece of this element from later ones.
      mDocStart = mDocDocs.size();
    }
    
    if(localName.equals(OPERATION_KEY))
    {
      String operationName = atts.getValue(NAME_KEY);
      
      // This is an operation declaration, following documentation belongs to it
      if(operationName != null)
      {
        mOperationName = formatName(operationName);
        mDocLevel = DOC_LEVEL_OPERATION;
      }
    }
  }
  
  /**
   * OVERIDE METHOD.
   */
  public void endElement(String namespaceURI, String localName, String qName) throws SAXException
  {
    // turn off looking for soap binding
    if(localName.equals(BINDING_KEY))
    {
      // The end of soap:binding also has local name binding, so inBinding drops when that child
      // closes, before its parent binding ends.
      inBinding = false;
    }
    
    // If encountered end service add Service with info to array
    if(localName.equals(SERVICE_KEY))
    {
      mConsole.println("Service End");
      mConsole.println("Service Node Size: " + mServiceNode.getPorts().size());
      
      mServiceList.add(mServiceNode);
      
      // Documentation met after the service closes is not attributed to it.
      mDocLevel = 0;
    }
    
    // If encountered end documentation tag set boolean
    if(localName.equals(DOCUMENTATION_KEY))
    {
      mInDocElement = false;
    }
    
    // If encountered end operation tag set doc level to 0
    if(localName.equals(OPERATION_KEY))
    {
      // Resets to 0 rather than back to service level, so documentation met after an operation
      // ends is dropped until another service or named operation starts.
      mDocLevel = 0;
    }
  }
  
  /**
   * OVERIDE METHOD.
   */
  public void characters(char[] ch, int start, int length) throws SAXException
  {
    if(mInDocElement)
    {
      String docs = new String(ch, start, length);
      
      // the parser may hand one text on in several pieces
      if (mDocDocs.size() > mDocStart)
      {
        // Appends to the last entry, e.g. pieces "Gets the " and "city" become one entry "Gets the
        // city".
        mDocDocs.set(mDocDocs.size() - 1, mDocDocs.get(mDocDocs.size() - 1).concat(docs));
        return;
      }

      // At level 0 nothing is added, so the size stays at mDocStart and every later piece of that
      // element is dropped as well.
      switch(mDocLevel)
      {
        // WSDL service documentation
        case DOC_LEVEL_SERVICE:
        {
          mDocNames.add(mServiceName);
          mDocTypes.add(DOC_LEVEL_SERVICE);
          mDocDocs.add(docs);
          
          break;
        }
       
        // WSDL Operation Documentation
        case DOC_LEVEL_OPERATION:
        {
          mDocNames.add(mOperationName);
          mDocTypes.add(DOC_LEVEL_OPERATION);
          mDocDocs.add(docs);
          break;
        }
      }
    }
  }
  
  /**
   * OVERIDE METHOD.
   */
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {}
  
  /**
   * OVERIDE METHOD.
   */
  public void processingInstruction(String target, String data) throws SAXException {}
  
  /**
   * OVERIDE METHOD.
   */
  public void skippedEntity(String name) throws SAXException {}

  /**
   * parse wsdl url passed.
   *
   * @param   xmlFilePath filepath (can be url)
   * 
   * @return  if succesful or not.
   */
  public boolean parseWSDL(String xmlFilePath)
  {
    mConsole.println("parseWSDL In ("+xmlFilePath+")");
    try 
    {
      URL url;
      
      // Only the binding flags are reset; lists and maps from earlier parses are kept.
      inBinding = false;
      foundSoapBinding = false;

      // Names the Xerces parser class, which must be on the classpath; otherwise createXMLReader
      // throws and parseWSDL returns false.
      XMLReader reader = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
      // do not resolve external entities
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      reader.setContentHandler(this);
      
      // check servlet url=http//  otherwise its a file.
      boolean isHttp = xmlFilePath.matches("(?i)https?:.*");
      
      // The check ignores case, so "HTTPS:" counts; anything else, e.g. "C:\\wsdl\\a.wsdl", is
      // treated as a file path and turned into a file URL.
      if (!isHttp)
      {
        File localfile = new File(xmlFilePath);
        url = localfile.toURI().toURL();
      }
      else
      {
        url = new URL(xmlFilePath);
      }
      
      mConsole.println("Opening connection to " + xmlFilePath + "...");
      URLConnection urlConn = url.openConnection();
      // the parser reads the encoding the WSDL declares
      InputStream inStream = urlConn.getInputStream();
      
      InputSource inputSource = new InputSource( inStream );
      
      reader.parse(inputSource);
    }
    catch (Exception e) 
    {
      // The caller sees only false; the exception text goes to the console.
      mConsole.println("Error: " + e);
      mConsole.println("parseWSDL Out");
      return false;
    }

    mConsole.println("parseWSDL Out Success");
    return true;
  }
  
  /**
   * get parsed wsdl service list.
   *
   * 
   * @return list of service nodes.
   */
  public ArrayList<ServiceNode> getServiceList()
  {
    return mServiceList;
  }
  
  /**
   * Method to retrieve the Port Type based on the binding
   *
   * @param       pBinding   The binding used in the import
   * 
   * @return    porttype.
   */
  public String getPortType(String pBinding)
  {
    // The key must be the formatted binding name, e.g. "MyBinding", not "tns:MyBinding"; gives
    // null for an unknown binding.
    return portTypes.get(pBinding);
  }
  
  /**
   * retrieve name without prefix, capitalised after each dot.
   *
   * 
   * @return name.
   */
  private String formatName(String pName)
  {
    // Drops text up to the first colon; with no colon indexOf is -1 and the whole name is kept.
    pName = pName.substring(pName.indexOf(":") + 1, pName.length());

    boolean capNext = false;
    
    // A dot after the first character also upper-cases the first character, e.g. "my.service"
    // gives "MyService"; a name without dots keeps its case, e.g. "abc" stays "abc".
    if (pName.indexOf(".") > 0)
    {
      capNext = true;
    }

    String sCharHold;
    String name = "";
    
    for (int i = 0; i < pName.length(); i++)
    {
      sCharHold = String.valueOf(pName.charAt(i));
      
      // Dots are removed and only set the flag for the next character; a leading dot also
      // capitalises what follows, e.g. ".abc" gives "Abc".
      if (sCharHold.equals("."))
      {
        capNext = true;
      }
      else
      {
        if (capNext)
        {
          name = name.concat(sCharHold.toUpperCase());
        }
        else
        {
          name = name.concat(sCharHold);
        }
        capNext = false;
      }
    }
    
    mConsole.println("formatName: " + pName + " to " + name);
    return name;
  }
  
  /**
   * Method to retrieve all the port binding names
   *
   *
   * @return    Array List of port bindings.
   */
  public ArrayList<String> getPortBindings()
  {
    return mPortBindings;
  }
  
  /**
   * Returns three parallel arrays, names, Integer types (1 service, 2 operation) and texts, where
   * index i in each describes one documentation block.
   */
  public Object[] getDocumentation()
  {
    mConsole.println("In WSDLContentHandler getDocumentation()");
    
    Object[] documentation = new Object[3];

    mConsole.println("Name Docs: " + mDocNames.size());
    documentation[0] = mDocNames.toArray();
    
    mConsole.println("Type Docs: " + mDocTypes.size());
    documentation[1] = mDocTypes.toArray();
    
    mConsole.println("Docs Docs: " + mDocDocs.size());
    documentation[2] = mDocDocs.toArray();
    
    mConsole.println("Out WSDLContentHandler getDocumentation()");
    return documentation;
  }
}
