package net.alrato.webcore.webservices;

import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.engine.Handler;
import org.apache.axis2.engine.Phase;
import org.apache.axis2.handlers.AbstractHandler;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * callservice is the core abstracted wrapper around Axis2 stub objects.
 * Here we abstract the process of calling a stub service and
 * return objects using strings, arrays and serialisation for the Omnis Studio
 * interface.
 */
public class callservice {
	
	/**
	 * Level is fixed at ERROR and log() writes at ERROR, so logged messages always pass the level
	 * check.
	 */
	private static Logger logger;
	public static boolean enableLogging = false;

	static {
			logger = Logger.getLogger("net.alrato.webcore.webservices");
			logger.setLevel(Level.ERROR);
	}
	
	
    /**
     * Gated by enableLogging at the call site, not here.
     */
    public static void log(String pString) {
        logger.error(pString);
    }

    /*
     * This comparator compares two methods by their name, so public Method[]
     * getMethods(Class pClass, String pFilter, boolean pIncludeSuperClasses) if
     * used to return a list of methods in alphabetical order
     */
    private static class methodNameComparator implements Comparator<Method> {
        /**
         * Compares names only, so overloads compare equal and keep their relative order, since
         * Arrays.sort on objects is stable.
         */
        public int compare(Method methodA, Method methodB) {
            return methodA.getName().compareTo(methodB.getName());
        }
    }

    /*
     * Set to true when the JVM was started with the "-omnisWSNoEmpties" argument
     */
    public static boolean DONT_SEND_EMPTY_PARAMS = false;

    private String mLastErrorText = "";
    private String mStubClassName = "";
    private boolean mSuccess = false;
    private boolean mStrictMode = true;
    /**
     * Static, so one loader is shared by every instance and thread that calls callService.
     */
    private static ClassLoader smEclipseContextClassLoader = null;

    public callservice() {
        /*
         * Look through the options passed to the JVM for "-omnisWSNoEmpties"
         */
        RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
        List<String> arguments = runtimeMxBean.getInputArguments();
        // Runs on every construction and overwrites the static flag for all instances.
        DONT_SEND_EMPTY_PARAMS = arguments.indexOf("-omnisWSNoEmpties") > -1;
    }

    public String getLastErrorText() {
        return this.mLastErrorText;
    }

    /*
     * If the Client Context Class Loader is not available to the Java Context
     * Eclipse can provide it here. This is only available when Eclipse is
     * running
     */
    public static void setEclipseContextClassLoader(ClassLoader pEclipseContextClassLoader) {
        smEclipseContextClassLoader = pEclipseContextClassLoader;
    }

    /*
     * if strictMode is true only primitive types are allowed in the WSDL/Java Stub
     * if strict mode is false then we cope with complex types that only have a single verb, such as: 
     *
     * getValue(); setValue() 
     *
     * this is a miss used Java Stub pattern that people out int the wild do use
     */
    public void setStrictMode(boolean bValue) {
        mStrictMode = bValue;
    }

    /*
     * This will call a method in a stub. Internally it will
     * deserialise the array of options and call callService(Object pServiceObject,
     * String pServiceToCall, byte[] pParameterList, Object[] pOptList)
     */
    public byte[] callService(Object pServiceObject, String pServiceToCall, byte[] pParameterList, byte[] pOptions) {
        if (smEclipseContextClassLoader != null) {
            // The thread's context class loader is replaced and not restored after the call.
            Thread.currentThread().setContextClassLoader(smEclipseContextClassLoader);
        }
        byte[] lReturn = null;
        try {
            Object[] lOptList = serialise.deserialiseThis(pOptions);
            lReturn = callService(pServiceObject, pServiceToCall, pParameterList, lOptList);
        } catch (Exception e) {
            // Any failure, including a bad options buffer, returns null; an exception without a
            // message gives the text "null (reported from client)".
            this.mLastErrorText = e.getMessage() + " (reported from client)";
        }
        return lReturn;
    }

    /*
     * This will iterate over the paramiters in Java WSDL
     * points to classes. In order to infer the paramiter order and type we
     * only look as Setters pClassList will be null in a fresh call but the
     * function employs recursion.
     */
    private byte[] getParamTypes(Class pClass, ArrayList<Class> pClassList, boolean bIsStrict) throws UnsupportedEncodingException {
        // pClassList holds the classes on the current recursion path only.
        if(null == pClassList) {
            pClassList = new ArrayList<Class>();
        }
        pClassList.add(pClass);
        Method[] setterMethods = getMethods(pClass, "set", false);
        SerialisedData outStream = new SerialisedData();
        serialise serialiser = new serialise(mStubClassName);
        for (Method curSetter : setterMethods) {
            Class setterParamClass = curSetter.getParameterTypes()[0];
            // Drops the "set" prefix, so setCustomerId gives the element name CustomerId.
            String setterName = curSetter.getName().substring(3);
            // Only one array level is unwrapped: setItems(int[]) is described as type int named
            // Items[].
            if (setterParamClass.isArray()) {
                setterParamClass = setterParamClass.getComponentType();
                setterName = setterName.concat("[]");
            }
            // Complex means the class name starts with the stub class name, as nested stub classes
            // do.
            boolean isComplex = setterParamClass.getName().startsWith(mStubClassName);
            if(!isComplex) {
                outStream.addData(serialiser.serialiseElement(setterParamClass.getName(), setterName));
            }
            else {
                // Enums go over as plain strings.
                if(isEnum(setterParamClass)) {
                    outStream.addData(serialiser.serialiseElement("java.lang.String", setterName));
                }
                else if(pClassList.contains(setterParamClass)) {
                    // A class already on the current path is marked __recursive instead of being
                    // expanded, which stops infinite recursion.
                    outStream.addData(serialiser.serialiseElement("__recursive", setterName));
                }
                else {
                    /*
                     * in none strict mode we treat complex object that only have a single verb ( get or set as simple types
                     */
                    boolean bSerialised = false;
                    if(!bIsStrict) {
                        /*
                         * we need to tweek here for Java Stub Objects 
                         * with the following pattern
                         * 
                         * getValue(); setValue(type value);
                         */
                        Method[] varMethods = getMethods(setterParamClass, "set", false);
                        // Flattening applies only when the wrapper has exactly one setter backed
                        // by a local field and that setter takes a primitive or String; the
                        // element keeps the outer setter's name but the inner type.
                        if(varMethods.length == 1) {
                            Class varParamClass = varMethods[0].getParameterTypes()[0];
                            if(varParamClass.isPrimitive() || varParamClass.getName().equals("java.lang.String") ) {
                                outStream.addData(serialiser.serialiseElement(varParamClass.getName(), setterName));
                                bSerialised = true;
                            }
                        }
                    }
                    if(!bSerialised) {
                        byte[] serialisedElement = getParamTypes(setterParamClass, pClassList, bIsStrict);
                        // The nested bytes are built first because the header carries their length
                        // ahead of the data; the name follows as a trailer.
                        outStream.addHeader(serialise.DataTypes.typeComplex, serialisedElement.length);
                        outStream.addData(serialisedElement);
                        outStream.addTrailer(setterName);
                    }
                }               
            }
        }
        // Removing the class again lets sibling setters of the same type be expanded fully rather
        // than marked recursive.
        pClassList.remove(pClass);
        return outStream.toByteArray();
    }

    private byte[] getObjectMethodTypes(Object pObject) throws UnsupportedEncodingException {
        return this.getObjectMethodTypes(pObject, this.mStrictMode);
    }

    /*
     * This will iterate over the methods in Java WSDL
     * points to classes. In order to infer the paramiter order and type we
     * only look as calling getParamTypes
     */
    private byte[] getObjectMethodTypes(Object pObject, boolean bIsStrict) throws UnsupportedEncodingException {
        SerialisedData outStream = new SerialisedData();
        Class stubClass = pObject.getClass();
        // Side effect that getParamTypes and isComplex rely on; it must be set before any
        // parameter is described.
        this.mStubClassName = stubClass.getName();
        serialise serialiser = new serialise(this.mStubClassName);
        // Declared methods only, so inherited stub methods are not listed; sorting by name gives a
        // fixed order, since reflection order is unspecified.
        Method[] serviceMethods = stubClass.getDeclaredMethods();
        Comparator<Method> byMethodName = new methodNameComparator();
        Arrays.sort(serviceMethods, byMethodName);
        for (Method curMethod : serviceMethods) {
            if (Modifier.isPublic(curMethod.getModifiers())) {
                Class[] methParamTypes = curMethod.getParameterTypes();
                String methName = curMethod.getName();
                if (methParamTypes.length == 0) {
                    // A method with no parameters is sent as a single element whose type is "No
                    // Parameters".
                    byte[] curMethodData = serialiser.serialiseElement("No Parameters", methName);
                    outStream.addData(curMethodData);

                } else {
                    SerialisedData paramStream = new SerialisedData();
                    for (Class curClassType : methParamTypes) {
                        // Each parameter starts with a fresh recursion path.
                        byte[] curMethodData = getParamTypes(curClassType, null, bIsStrict);
                        paramStream.addData(curMethodData);
                    }
                    byte[] methodStream = paramStream.toByteArray();
                    outStream.addHeader(serialise.DataTypes.typeComplex, methodStream.length);
                    outStream.addData(methodStream);
                    outStream.addTrailer(methName);
                }
            }
        }
        return outStream.toByteArray();
    }

    private byte[] getLastSOAPMessage(Object pServiceObject, boolean getRequest) {
        try {
            Method getServiceClientMethod = pServiceObject.getClass().getMethod("_getServiceClient");
            ServiceClient serviceClient = (ServiceClient) getServiceClientMethod.invoke(pServiceObject);

            /* gets the last request or response message */
            String soapText = serviceClient.getLastOperationContext().getMessageContext(getRequest ? "Out" : "In").getEnvelope().toString();

            /* Wrap the soap return in a simple object so we can serlise it */
            org.apache.axis2.databinding.types.xsd.String axisSoapString = new org.apache.axis2.databinding.types.xsd.String();
            // Wrapping the text in an Axis2 type lets it go through the same serialiser as a
            // normal return.
            axisSoapString.setString(soapText);
            String returnType = axisSoapString.getClass().getName();
            serialise serialiser = new serialise(returnType);

            return serialiser.serialiseThis(axisSoapString, returnType);
        } catch (Exception e) {
            // On any failure the result is null and the error text holds the exception's toString.
            this.mLastErrorText = e.toString();
            e.printStackTrace();
        }
        return null;
    }

    /*
     * This manages the calling of a specfic stub method: __GETLASTSOAPREQUEST__: returns the last sent request __GETLASTSOAPRESPONSE__: returns the last xml response
     */
    public byte[] callService(Object pServiceObject, String pServiceToCall, byte[] pParameterList, Object[] pOptList)
            throws Exception {

        // These names are matched case-sensitively, while the service lookup below ignores case.
        if (pServiceToCall.equals("__GETLASTSOAPREQUEST__") || pServiceToCall.equals("__GETLASTSOAPRESPONSE__")) {
            return getLastSOAPMessage(pServiceObject, pServiceToCall.equals("__GETLASTSOAPREQUEST__"));
        }

        Method lServiceMethod = null;
        Class<?> lServiceClass = pServiceObject.getClass();
        Method[] lStubMethods = lServiceClass.getMethods();
        this.mStubClassName = pServiceObject.getClass().getName();

        for (Method stubMethod : lStubMethods) {
            // The first case-insensitive match wins; which overload that is depends on reflection
            // order.
            if (stubMethod.getName().compareToIgnoreCase(pServiceToCall) == 0) {
                lServiceMethod = stubMethod;
                break;
            }
        }		
        if (null == lServiceMethod) {
            this.mLastErrorText = "Unable to find service Name";
            return null;
        }

		Object lServiceObjectRtn;
        try {
            // pOptList slots: 0 timeout in seconds, 1-2 auth user and password, 3-4 proxy host and
            // port, 5-6 proxy user and password, 7 SOAP version. Options apply only with at least
            // seven slots; a timeout of 30 becomes 30000 ms.
            if (enableLogging == true) log("CALL SERVICE METHOD: " + lServiceMethod);
            /* get the stub client so we can apply options */
            Method getServiceClientMethod = lServiceClass.getMethod("_getServiceClient");
            ServiceClient serviceClient = (ServiceClient) getServiceClientMethod.invoke(pServiceObject);

            /* build each response envelope as it arrives, so that __GETLASTSOAPRESPONSE__ can still read it */
            keepResponseEnvelope(serviceClient);

            /* applies options to the stub client before calling the method */
            Options stubClientOpts = serviceClient.getOptions();

            /* HTTP chunking is always switched off */
            stubClientOpts.setProperty("__CHUNKED__", Boolean.FALSE);
            /* lets see if there are any timeouts, networking or proxy settings */
            if (pOptList.length >= 7) {
                // if the are time out options then apply them here
                if (pOptList[0] instanceof Integer) {
                    // seconds converted to milliseconds
                    stubClientOpts.setTimeOutInMilliSeconds(((Integer) pOptList[0]).intValue() * 1000);
                }
                // user name and password for auth via NTLM & DIGEST & BASIC if both values appear add them to the call
                if (pOptList[1] instanceof String && ((String) pOptList[1]).length() > 0
                        && pOptList[2] instanceof String && ((String) pOptList[2]).length() > 0) {
                    HttpTransportProperties.Authenticator auth = new HttpTransportProperties.Authenticator();
                    auth.setUsername((String) pOptList[1]);
                    auth.setPassword((String) pOptList[2]);
                    // One Authenticator serves NTLM, digest and basic; set only when both user
                    // name and password are non-empty.
                    stubClientOpts.setProperty("_NTLM_DIGEST_BASIC_AUTHENTICATION_", auth);
                }
                // proxy settings
                if (pOptList[3] instanceof String
                        && ((String) pOptList[3]).length() > 0
                        && pOptList[4] instanceof Integer
                        && ((Integer) pOptList[4]).intValue() > 0) {
                    HttpTransportProperties.ProxyProperties proxySettings = new HttpTransportProperties.ProxyProperties();
                    proxySettings.setProxyName((String) pOptList[3]);
                    proxySettings.setProxyPort(((Integer) pOptList[4]).intValue());
                    if (pOptList[5] instanceof String && ((String) pOptList[5]).length() > 0
                            && pOptList[6] instanceof String && ((String) pOptList[6]).length() > 0) {
                        proxySettings.setUserName((String) pOptList[5]);
                        proxySettings.setPassWord((String) pOptList[6]);
                    }
                    stubClientOpts.setProperty("PROXY", proxySettings);
                    // HTTP/1.0 is forced whenever a proxy is used.
                    stubClientOpts.setProperty("__HTTP_PROTOCOL_VERSION__", "HTTP/1.0");
                }
                /* 8th param int 1=soap 1.1 */
                if (pOptList.length >= 8) {
                    // A slot 7 that is not an Integer makes this cast fail, which the outer catch
                    // reports as a call error.
                    Integer ver = (Integer) pOptList[7];
                    // Any value other than 1 leaves the stub's default SOAP version.
                    if (ver.intValue() == 1) {
                        stubClientOpts.setSoapVersionURI("http://schemas.xmlsoap.org/soap/envelope/");
                    }
                }

            }
            try {
            	/*
            	 * Initialize a stream from Omnis
            	 * First get the list of parameters from the metod inspecting 
            	 * each parameter support poco and complex types
            	 */
            	OmnisToJavaInputStream omnisStream = new OmnisToJavaInputStream(pParameterList);
            	// Parameters are read in declared order from one shared stream, each consuming its
            	// part.
            	Class[] classes = lServiceMethod.getParameterTypes();
            	ArrayList<Object> objects = new ArrayList<>();
            	for(Class clazz : classes ) {
            			// Reading past the end of pParameterList throws
            			// ArrayIndexOutOfBoundsException, which retries the call with no
            			// arguments.
            			Object lRequestWrapper = Deserialiser.InitInputObject(clazz, omnisStream, false);
    			    	if(lRequestWrapper == null)
    			    	{
    			    		/*
    			    		 * nothing could be read, use a default instance
    			    		 */
    			    		lRequestWrapper = clazz.getConstructor().newInstance();
    			    	}
    			    	objects.add(lRequestWrapper);
            	}
            	lServiceObjectRtn = lServiceMethod.invoke(pServiceObject,objects.toArray());
            } catch (ArrayIndexOutOfBoundsException outOfBoundsExc) {
            	/*
            	 * Call the method without parameters
            	 */
            	lServiceObjectRtn = lServiceMethod.invoke(pServiceObject);
            }
        } catch (InvocationTargetException e) {
            // Reports the service's own exception rather than the reflection wrapper; a missing
            // message appears as "null".
            Throwable t = e.getTargetException();
            this.mLastErrorText = "Exception when calling service: ";
            if (t instanceof AxisFault) {
                this.mLastErrorText = this.mLastErrorText.concat(String.valueOf(((AxisFault) t).getMessage()));
            } else {
                this.mLastErrorText = this.mLastErrorText.concat(String.valueOf(t.getMessage()));
            }
            return null;
        } catch (Throwable t) {
            // Covers reflection, cast and constructor failures raised before or during the call.
            this.mLastErrorText = "Exception when calling service: " + t.getMessage();
            return null;
        }
        serialise serialiser = new serialise(this.mStubClassName);
        // The stub class name is the prefix used to tell complex types in the return value.
        return serialiser.serialiseThis(lServiceObjectRtn, this.mStubClassName);
    }

    /*
     * The stub reads the response body without caching it and closes the stream,
     * so the envelope is built by a handler at the start of the client's in flow.
     */
    private static void keepResponseEnvelope(ServiceClient pServiceClient) {
        // Assumes the first in-flow phase is the transport phase. The handler is added to the
        // shared AxisConfiguration, so the instanceof check keeps it from being added again on
        // every call.
        Phase lTransportPhase = pServiceClient.getAxisConfiguration().getInFlowPhases().get(0);
        for (Handler lHandler : lTransportPhase.getHandlers()) {
            if (lHandler instanceof envelopeBuilder) {
                return;
            }
        }
        lTransportPhase.addHandler(new envelopeBuilder());
    }

    private static class envelopeBuilder extends AbstractHandler {
        public InvocationResponse invoke(MessageContext pMessageContext) {
            // Forces the whole envelope into memory while the stream is still open; CONTINUE lets
            // the rest of the flow run.
            pMessageContext.getEnvelope().build();
            return InvocationResponse.CONTINUE;
        }
    }

    /*
     * This gets a list (array) of methods that exist in with a fields named
     * local[name] of the same type and in the same class as the method.
     */
    public static Method[] getMethods(Class pClass, String pFilter, boolean pIncludeSuperClasses) {
        // Keyed by method name, so among overloads or names seen again in a superclass only the
        // last one put is kept.
        HashMap<String, Method> methodMap = new HashMap<String, Method>();
        do {
            boolean addedMethod = false;
            Method[] lMethodList = pClass.getMethods();
            for (Method currMethod : lMethodList) {
                String lMethodName = currMethod.getName();
                if (lMethodName.startsWith(pFilter)) {
                    /*
                     * Java Strub -> local${paramName}
                     */
                    String lLocalFieldName = "local";
                    // With filter "set", setName maps to the field localName; the case must match
                    // exactly.
                    lLocalFieldName = lLocalFieldName.concat(lMethodName.substring(pFilter.length(),
                            lMethodName.length()));
                    try {
                        pClass.getDeclaredField(lLocalFieldName);
                        methodMap.put(currMethod.getName(), currMethod);
                        addedMethod = true;
                    } catch (NoSuchFieldException e) {
                        Class clazz = pClass;
                        // For nested classes the field is also looked for in superclasses, walking
                        // up while the class is a member class.
                        while (clazz.isMemberClass()) {
                            clazz = clazz.getSuperclass();
                            try {
                                clazz.getDeclaredField(lLocalFieldName);
                                methodMap.put(currMethod.getName(), currMethod);
                                addedMethod = true;
                                break;
                            } catch (NoSuchFieldException e1) {
                            }
                        }
                    }
                }
            }
            /*
             * Complex Object inputs are mostly handled above by "local"
             * fields. Where no "local" field was found for a getter,
             * fall back to a "getValue" method if the class has one.
             */
            if (!addedMethod && pFilter.equals("get")) {
            	// Only for "get", and only when no local-field getter was found at this class
            	// level.
            	for(int i = 0; i < lMethodList.length; i++) {
            		if(lMethodList[i].getName().equals("getValue") == true) {
            			methodMap.put(lMethodList[i].getName(), lMethodList[i]);
            			break;
            		}
            	}
            }
            // Without superclasses only pClass itself is examined, though its public methods
            // include inherited ones.
            if (!pIncludeSuperClasses) {
                break;
            }
            pClass = pClass.getSuperclass();
        } while (pClass != null && !pClass.equals(Object.class));
        Collection<Method> methods = methodMap.values();
        Method[] lReturnList = methods.toArray(new Method[0]);
        Comparator<Method> byMethodName = new methodNameComparator();
        // Alphabetical order is the order getParamTypes writes the elements in.
        Arrays.sort(lReturnList, byMethodName);
        return lReturnList;
    }

    /*
     * This check to see if the object if of type possible by checking the
     * stub class name
     */
    private boolean isComplex(Class pClass) {
        // Depends on mStubClassName being set for the current call.
        return pClass.getName().startsWith(this.mStubClassName);
    }

    /*
     * This checks if the object if an enumerated type
     */
    private boolean isEnum(Class pClass) {
        if (isComplex(pClass)) {
            return Deserialiser.IsEnum(pClass);
        } else {
            return false;
        }
    }

    class parameterNotSupportedException extends Throwable {
        private static final long serialVersionUID = 1L;
    }
}
