package webcore;

import java.security.Permission;

public class wsecurity extends SecurityManager {

	SecurityManager mOrigManager;
	
	public wsecurity() {
		mOrigManager = null;
	}
	
	public void init(SecurityManager pOrigManager) {
		mOrigManager = pOrigManager;
	}
		
	/* overridden methods */
	@Override
	public void checkExit(int status) {
		Permission perm = new RuntimePermission("exitVM",null);
		try {
			this.checkPermission(perm);
		} catch (SecurityException e) {
			throw new wexit(e.getMessage(), status);
		}
	}
	
	@Override
	public void checkPermission(Permission perm) {
		String lpname = perm.getName();
		if (lpname != null) {
			if (lpname.equals("exitVM")) {
				throw new SecurityException("Permission " + perm + " was not granted.");
			}
		}
	}
}
