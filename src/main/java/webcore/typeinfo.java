/*
 * Holds one type's description: its name, whether it is a base type, an array or a Java type, plus
 * a subtype and index; only the name and two flags have getters.
 */
package webcore;

public class typeinfo {

	private final String mName;
	private final boolean mIsBase;
	private final boolean mIsArray;
	private final boolean mIsJavaType;
	String mSubType;
	int mTypeIndex;
	
	public typeinfo(String pName, boolean pIsBase, boolean pIsArray, boolean pIsJavaType, String pSubType, int pTypeIndex){
		mName = pName;
		mIsBase = pIsBase;
		mIsArray = pIsArray;
		mIsJavaType = pIsJavaType;
		mSubType = pSubType;
		mTypeIndex = pTypeIndex;
	}
	
	public String getName() {
		return mName;
	}
	
	public boolean isBaseType() {
		return mIsBase;
	}
	
	public boolean isArray() {
		return mIsArray;
	}
}
