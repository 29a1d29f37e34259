/*
 * SecurityException subclass carrying a message and an integer value, such as an exit status, read
 * back through its two getters.
 */
package webcore;

public class wexit extends SecurityException {

	private static final long serialVersionUID = 1L;
	private int mValue;
	private String mString;
	
	public wexit ( )
	{
		mValue = 0;
		mString = null;
	}
	
	public wexit ( String pString, int pValue )
	{
		mString = pString;
		mValue = pValue;
	}
	
	public int getValue ( )	{ return mValue; }

	public String getString ( )	{ return mString; }
}
