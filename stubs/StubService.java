/*
 * Stand-in for the remote web service that webcore's clients call. It is not part of webcore:
 * a small SOAP 1.1/1.2 service on localhost, on the JDK's HttpServer, that
 *  - serves calculator.wsdl (beside this file) at /calculator.wsdl, as it is (its port's
 *    address names port 8080: clients are given this server's address);
 *  - serves it again at /ntlm/calculator.wsdl behind NTLM: a 401 asking for NTLM, then a type 2
 *    challenge built with jcifs, then the type 3 answer is checked against the user and password
 *    it was started with (LMv2 response), a 401 otherwise;
 *  - answers the WSDL's operations at /calculator by computing from the request:
 *    add(a, b) = a + b, greet(name) = "Hello, " + name + "!"; a request it cannot read
 *    (unknown operation, missing or bad value, empty name) gets a SOAP fault.
 * Start: java stubs.StubService [port [user [password]]] (or -Dstub.port, -Dstub.user, -Dstub.password).
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StubService
{
  public static final String NAMESPACE = "http://example.org/calculator";
  private static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";

  private final HttpServer mServer;
  private final String mUser;
  private final String mPassword;
  private final String mWSDL;
  private final Map<String, Type2Message> mChallenges = new ConcurrentHashMap<String, Type2Message>();
  private final SecureRandom mRandom = new SecureRandom();

  public StubService(int pPort, String pUser, String pPassword) throws IOException
  {
    mUser = pUser;
    mPassword = pPassword;
    mServer = HttpServer.create(new InetSocketAddress("localhost", pPort), 0);
    try (InputStream lin = StubService.class.getResourceAsStream("calculator.wsdl"))
    {
      mWSDL = new String(lin.readAllBytes(), StandardCharsets.UTF_8);
    }
    mServer.createContext("/calculator.wsdl", pExchange -> send(pExchange, 200, "text/xml", mWSDL));
    mServer.createContext("/ntlm/calculator.wsdl", this::serveNTLM);
    mServer.createContext("/calculator", this::serveSOAP);
  }

  public void start() { mServer.start(); }

  public void stop() { mServer.stop(0); }

  public int getPort() { return mServer.getAddress().getPort(); }

  public String getServiceURL() { return "http://localhost:" + getPort() + "/calculator"; }

  public String getWSDLURL() { return getServiceURL() + ".wsdl"; }

  public String getNTLMWSDLURL() { return "http://localhost:" + getPort() + "/ntlm/calculator.wsdl"; }

  private void serveNTLM(HttpExchange pExchange) throws IOException
  {
    String lkey = pExchange.getRemoteAddress().toString();
    String lauth = pExchange.getRequestHeaders().getFirst("Authorization");
    if (lauth == null || !lauth.startsWith("NTLM "))
    {
      challenge(pExchange, "NTLM");
      return;
    }
    byte[] lmessage = Base64.decode(lauth.substring(5).trim());
    if (lmessage.length > 8 && lmessage[8] == 1)
    {
      Type2Message ltype2 = new Type2Message(new Type1Message(lmessage), randomBytes(8), "WEBCORE");
      mChallenges.put(lkey, ltype2);
      challenge(pExchange, "NTLM " + Base64.encode(ltype2.toByteArray()));
      return;
    }
    Type2Message ltype2 = mChallenges.remove(lkey);
    Type3Message ltype3 = new Type3Message(lmessage);
    byte[] llm = ltype3.getLMResponse();
    if (ltype2 != null && mUser.equalsIgnoreCase(ltype3.getUser()) && llm != null && llm.length == 24)
    {
      // Only the LMv2 answer is checked, unlike an NTLM server that also accepts NT responses: its
      // last 8 bytes are the client challenge it was built from.
      byte[] lexpected = Type3Message.getLMv2Response(ltype2, ltype3.getDomain(), ltype3.getUser(), mPassword, Arrays.copyOfRange(llm, 16, 24));
      if (Arrays.equals(lexpected, llm))
      {
        send(pExchange, 200, "text/xml", mWSDL);
        return;
      }
    }
    challenge(pExchange, "NTLM");
  }

  private void serveSOAP(HttpExchange pExchange) throws IOException
  {
    String lsoapns = SOAP11;
    String lreply;
    int lstatus = 200;
    try
    {
      DocumentBuilderFactory lfactory = DocumentBuilderFactory.newInstance();
      lfactory.setNamespaceAware(true);
      Document ldoc = lfactory.newDocumentBuilder().parse(new ByteArrayInputStream(pExchange.getRequestBody().readAllBytes()));
      lsoapns = ldoc.getDocumentElement().getNamespaceURI();
      Element lop = firstChild(firstChild(ldoc.getDocumentElement(), "Body"), null);
      String lresult;
      if ("add".equals(lop.getLocalName()))
      {
        lresult = Integer.toString(Math.addExact(Integer.parseInt(value(lop, "a")), Integer.parseInt(value(lop, "b"))));
      }
      else if ("greet".equals(lop.getLocalName()))
      {
        String lname = value(lop, "name");
        if (lname.isEmpty()) throw new IllegalArgumentException("name is empty");
        lresult = "Hello, " + lname + "!";
      }
      else
      {
        throw new IllegalArgumentException("unknown operation " + lop.getLocalName());
      }
      lreply = "<c:" + lop.getLocalName() + "Response xmlns:c=\"" + NAMESPACE + "\"><c:result>" + escape(lresult)
        + "</c:result></c:" + lop.getLocalName() + "Response>";
    }
    catch (Exception e)
    {
      lstatus = 500;
      String lmessage = "Cannot read request: " + (e.getMessage() != null ? e.getMessage() : e.toString());
      if (SOAP11.equals(lsoapns))
      {
        lreply = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(lmessage) + "</faultstring></soap:Fault>";
      }
      else
      {
        lreply = "<soap:Fault><soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang=\"en\">"
          + escape(lmessage) + "</soap:Text></soap:Reason></soap:Fault>";
      }
    }
    String lenvelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"" + lsoapns + "\"><soap:Body>"
      + lreply + "</soap:Body></soap:Envelope>";
    send(pExchange, lstatus, SOAP11.equals(lsoapns) ? "text/xml; charset=UTF-8" : "application/soap+xml; charset=UTF-8", lenvelope);
  }

  private static Element firstChild(Element pParent, String pLocalName)
  {
    for (Node lnode = pParent.getFirstChild(); lnode != null; lnode = lnode.getNextSibling())
    {
      if (lnode instanceof Element && (pLocalName == null || pLocalName.equals(lnode.getLocalName())))
      {
        return (Element) lnode;
      }
    }
    throw new IllegalArgumentException("no element " + (pLocalName == null ? "in " + pParent.getLocalName() : pLocalName));
  }

  private static String value(Element pOperation, String pName)
  {
    return firstChild(pOperation, pName).getTextContent().trim();
  }

  private static String escape(String pText)
  {
    return pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private byte[] randomBytes(int pCount)
  {
    byte[] lbytes = new byte[pCount];
    mRandom.nextBytes(lbytes);
    return lbytes;
  }

  private static void challenge(HttpExchange pExchange, String pHeader) throws IOException
  {
    pExchange.getResponseHeaders().set("WWW-Authenticate", pHeader);
    pExchange.sendResponseHeaders(401, -1);
    pExchange.close();
  }

  private static void send(HttpExchange pExchange, int pStatus, String pType, String pBody) throws IOException
  {
    byte[] lbytes = pBody.getBytes(StandardCharsets.UTF_8);
    pExchange.getResponseHeaders().set("Content-Type", pType);
    pExchange.sendResponseHeaders(pStatus, lbytes.length);
    try (OutputStream lout = pExchange.getResponseBody())
    {
      lout.write(lbytes);
    }
  }

  public static void main(String[] pArgs) throws Exception
  {
    int lport = Integer.parseInt(pArgs.length > 0 ? pArgs[0] : System.getProperty("stub.port", "8080"));
    String luser = pArgs.length > 1 ? pArgs[1] : System.getProperty("stub.user", "omnis");
    String lpassword = pArgs.length > 2 ? pArgs[2] : System.getProperty("stub.password", "secret");
    StubService lservice = new StubService(lport, luser, lpassword);
    lservice.start();
    System.out.println("Stand-in service at " + lservice.getServiceURL() + ", WSDL at " + lservice.getWSDLURL()
      + " and (NTLM, user " + luser + ") " + lservice.getNTLMWSDLURL());
  }
}
