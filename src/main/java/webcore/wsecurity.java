package webcore;

import java.security.Permission;

public class wsecurity extends SecurityManager {

	SecurityManager mOrigManager;
	Integer mExitStatus = null;
	
	public wsecurity() {
		mOrigManager = null;
	}
	
	public void init(SecurityManager pOrigManager) {
		mOrigManager = pOrigManager;
	}
		
	/* overridden methods */
	@Override
	public void checkExit(int status) {
		// a caller that catches our wexit and exits again keeps the status it first asked for
		if (mExitStatus == null) mExitStatus = status;
		Permission perm = new RuntimePermission("exitVM",null);
		try {
			// checkPermission below always refuses "exitVM", so every exit request ends in a wexit
			// instead of stopping the VM.
			this.checkPermission(perm);
		} catch (SecurityException e) {
			throw new wexit(e.getMessage(), mExitStatus);
		}
	}
	
	@Override
	public void checkPermission(Permission perm) {
		// Only the exitVM permission is refused. Every other permission passes unchecked.
		String lpname = perm.getName();
		if (lpname != null) {
			if (lpname.equals("exitVM")) {
				throw new SecurityException("Permission " + perm + " was not granted.");
			}
		}
	}
}
