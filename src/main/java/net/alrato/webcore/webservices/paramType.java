package net.alrato.webcore.webservices;

/**
 * Just a simple helper class used to hold both the name of a parameter
 * and an object describing its type.
 */
public class paramType {
	public String mParamName;
	public Object mParamTypeObj;
		
	/**
	 * Holds a parameter name and its type description; both fields are public.
	 */
	public paramType(String pParamName, Object pParamTypeObj) {
		mParamName = pParamName;
		mParamTypeObj = pParamTypeObj;
	}
	
}
