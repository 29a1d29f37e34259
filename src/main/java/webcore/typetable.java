/*
 * Maps Java primitive and class type names to target type names held in parallel arrays, where one
 * index in a Java table and in its mapped table forms a pair. isObject classifies a name, checking
 * primitives first, and records the matching index in cursor fields. isForeignObject then finds an
 * object's exact entry or falls back to the object-reference entry, and getCurrentTableEntry reads
 * through those cursors. Calls must run in that order, and because the cursors are instance state,
 * one instance can follow only one lookup at a time.
 */
package webcore;

public class typetable {
	
	String[] mJavaObjectTypes;
	String[] mOmnisJavaObjectTypes;
	/**
	 * Initialized at declaration, so it is already 14 when the constructor sizes both object
	 * arrays; the fourteen assignments below must stay within it.
	 */
	int mObjTypesLength = 14;
	String[] mJavaBaseTypes;
	String[] mOmnisJavaBaseTypes;
	int mBaseTypesLength;
	/**
	 * Cursor fields written by isObject and isForeignObject and read by getCurrentTableEntry; each
	 * must stay a valid index into its own table.
	 */
	int mJavaObjectTypesIdx;
	int mOmnisJavaObjectTypesIdx;
	int mJavaBaseTypesIdx;
	int mOmnisJavaBaseTypesIdx;
	
	/**
	 * Table selectors shared by every method; kForeignJavaObjectTypes is handled only by
	 * checkType, and the other methods give 0 or null for it.
	 */
	public static final int kJavaObjectTypes = 1;
	public static final int kOmnisJavaObjectTypes = 2;
	public static final int kJavaBaseTypes = 3;
	public static final int kOmnisJavaBaseTypes = 4;
	public static final int kForeignJavaObjectTypes = 5;
	
	public typetable () {
		// basic Java object types
		mJavaObjectTypes = new String[mObjTypesLength];
		mJavaObjectTypes[0] = "String";
		mJavaObjectTypes[1] = "Char";
		mJavaObjectTypes[2] = "Byte";
		mJavaObjectTypes[3] = "Integer";
		mJavaObjectTypes[4] = "Long";
		mJavaObjectTypes[5] = "Double";
		mJavaObjectTypes[6] = "Float";
		mJavaObjectTypes[7] = "Short";
		mJavaObjectTypes[8] = "Boolean";
		mJavaObjectTypes[9] = "Date";
		mJavaObjectTypes[10] = "Object";
		mJavaObjectTypes[11] = "Calendar";
		mJavaObjectTypes[12] = "Time";
		mJavaObjectTypes[13] = "BigDecimal";
		// corresponding Omnis Java object types
		mOmnisJavaObjectTypes = new String[mObjTypesLength];
		mOmnisJavaObjectTypes[0] = "kCharacter";
		mOmnisJavaObjectTypes[1] = "kCharacter";
		mOmnisJavaObjectTypes[2] = "kBinary";
		mOmnisJavaObjectTypes[3] = "kInteger";
		mOmnisJavaObjectTypes[4] = "kInteger";
		mOmnisJavaObjectTypes[5] = "kNumber|kFloatdp";
		mOmnisJavaObjectTypes[6] = "kNumber|kFloatdp";
		mOmnisJavaObjectTypes[7] = "kNumber|kShortint";
		mOmnisJavaObjectTypes[8] = "kBoolean";
		mOmnisJavaObjectTypes[9] = "kDate|kDatetime";
		mOmnisJavaObjectTypes[10] = "kObjectref";
		mOmnisJavaObjectTypes[11] = "kDate|kDatetime";
		mOmnisJavaObjectTypes[12] = "kDate|kTime";
		mOmnisJavaObjectTypes[13] = "kNumber|kFloatdp";
		// basic Java primitive types
		mBaseTypesLength = 9;
		mJavaBaseTypes = new String[mBaseTypesLength];
		mJavaBaseTypes[0] = "char";
		mJavaBaseTypes[1] = "byte";
		mJavaBaseTypes[2] = "int";
		mJavaBaseTypes[3] = "short";
		mJavaBaseTypes[4] = "long";
		mJavaBaseTypes[5] = "float";
		mJavaBaseTypes[6] = "double";
		mJavaBaseTypes[7] = "boolean";
		mJavaBaseTypes[8] = "void";
		// corresponding Omnis Java types
		mOmnisJavaBaseTypes = new String[mBaseTypesLength];
		mOmnisJavaBaseTypes[0] = "kCharacter";
		mOmnisJavaBaseTypes[1] = "kBinary";
		mOmnisJavaBaseTypes[2] = "kInteger";
		mOmnisJavaBaseTypes[3] = "kNumber|kShortint";
		mOmnisJavaBaseTypes[4] = "kInteger";
		mOmnisJavaBaseTypes[5] = "kNumber|kFloatdp";
		mOmnisJavaBaseTypes[6] = "kNumber|kFloatdp";
		mOmnisJavaBaseTypes[7] = "kBoolean";
		mOmnisJavaBaseTypes[8] = "not supported";
		// init indices
		mJavaObjectTypesIdx = 0;
		mOmnisJavaObjectTypesIdx = 0;
		mJavaBaseTypesIdx = 0;
		mOmnisJavaBaseTypesIdx = 0;
	}
	
	/* 
	 * checkType:
	 * check if local Java type has a valid mapping to Omnis Java type 
	 */
	public boolean checkType(String pType, int pTable, int pIndex) {

		// Unknown selectors return false; for the comparing cases pIndex must lie inside the
		// chosen table and pType must be non-null, or the array access or equals throws.
		boolean lresult = false;
		
		switch (pTable)	{
			case kJavaBaseTypes:	/* pType matches base type */
				if (pType.equals(mJavaBaseTypes[pIndex])) { lresult = true; }
				break;
			
			case kOmnisJavaBaseTypes:
				if (pType.equals(mOmnisJavaBaseTypes[pIndex])) { lresult = true; }
				break;

			// pIndex is not read here, so even an out-of-range index returns true.
			case kJavaObjectTypes:	/* any pType counts as an object type */
				lresult = true;
				break;
			
			case kOmnisJavaObjectTypes:
				if (pType.equals(mOmnisJavaObjectTypes[pIndex])) { lresult = true; }
				break;
			
			case kForeignJavaObjectTypes:	/* pType matches Java object type, but isn't registered Omnis Java type */
				if (pType.equals(mJavaObjectTypes[pIndex])) { lresult = true; }
				break;
				
			default:
		}
		
		return lresult;
	}
	
	public int getTableLength(int pTable) {
		
		int lresult = 0;
		
		switch (pTable) {
			case kJavaBaseTypes:
				lresult = mJavaBaseTypes.length;
				break;
				
			case kOmnisJavaBaseTypes:
				lresult = mOmnisJavaBaseTypes.length;
				break;
				
			case kJavaObjectTypes:
				lresult = mJavaObjectTypes.length;
				break;
				
			case kOmnisJavaObjectTypes:
				lresult = mOmnisJavaObjectTypes.length;
				break;
				
			default:
		}		
		
		return lresult;
	}
	
	public String getTableEntry(int pTable, int pIndex) {
		
		// Unknown selectors return null; an index past the table end throws
		// ArrayIndexOutOfBoundsException.
		String lresult = null;
		
		switch (pTable) {
		case kJavaBaseTypes:
			lresult = mJavaBaseTypes[pIndex];
			break;
			
		case kOmnisJavaBaseTypes:
			lresult = mOmnisJavaBaseTypes[pIndex];
			break;
			
		case kJavaObjectTypes:
			lresult = mJavaObjectTypes[pIndex];
			break;
			
		case kOmnisJavaObjectTypes:
			lresult = mOmnisJavaObjectTypes[pIndex];
			break;
			
		default:
		}
		
		return lresult;
	}

	public boolean isArray(String pType) {
		
		boolean lisarray = false;
		
		// The bracket may appear anywhere, e.g. "int[]" and "String[][]" both give true; a null
		// name throws.
		if (pType.indexOf("[") != -1) { lisarray = true; }
		
		return lisarray;
	}
		
	public int isObject(String pType) {
		
		int lresult = 0;
		
		// The two Java cursors are reset so an earlier lookup leaves no stale index there; the
		// mapped cursors are only overwritten on a match.
		mJavaObjectTypesIdx = 0;
		mJavaBaseTypesIdx = 0;
		
		/* check first if base type */
		for (int j=0; j<this.getTableLength(kJavaBaseTypes); j++) {
			if (this.checkType(pType, kJavaBaseTypes, j)) {
				lresult = kJavaBaseTypes;
				mJavaBaseTypesIdx = j;
				mOmnisJavaBaseTypesIdx = j; /* OmnisJavaBaseTypes and JavaBaseTypes tables have same order */
				return lresult;
			}
		}
		
		/* else check if pType is object */
		for (int j=0; j<this.getTableLength(kJavaObjectTypes); j++) {
			if (this.checkType(pType, kJavaObjectTypes, j)) {
				lresult = kJavaObjectTypes;
				mJavaObjectTypesIdx = j;
				mOmnisJavaObjectTypesIdx = j; /* OmnisJavaObjectTypes and JavaObjectTypes tables have same order */
				return lresult;
			}
		}
		
		return lresult;
	}
	
	public boolean isForeignObject(String pType) {
		
		/* only valid if isObject() returned true */
		/* check if pType is any Java object but Omnis Java type */
		
		boolean lresult = true;
		
		for (int j=0; j<this.getTableLength(kJavaObjectTypes); j++) {
			if (this.checkType(pType, kForeignJavaObjectTypes, j)) {
				lresult = false;
				mJavaObjectTypesIdx = j;
				mOmnisJavaObjectTypesIdx = j;
				break; 	/* exit */
			}
		}
		
		/* if foreign type then make mOmnisJavaObjectTypesIdx point to kObjectref */
		if (lresult == true) { mOmnisJavaObjectTypesIdx = 10; }
		
		return lresult;
	}
	
	public String getCurrentTableEntry(int pTable) {
		
		/* return current entry we found earlier */
		
		String lresult = null;
		
		// Reads whichever index the last isObject or isForeignObject call stored; on a fresh
		// instance every cursor is 0, so kJavaBaseTypes gives "char".
		switch (pTable) {
		case kJavaBaseTypes:
			lresult = mJavaBaseTypes[mJavaBaseTypesIdx];
			break;
			
		case kOmnisJavaBaseTypes:
			lresult = mOmnisJavaBaseTypes[mOmnisJavaBaseTypesIdx];
			break;
			
		case kJavaObjectTypes:
			lresult = mJavaObjectTypes[mJavaObjectTypesIdx];
			break;
			
		case kOmnisJavaObjectTypes:
			lresult = mOmnisJavaObjectTypes[mOmnisJavaObjectTypesIdx];
			break;
			
		default:
		}
		
		return lresult;
	}

}
