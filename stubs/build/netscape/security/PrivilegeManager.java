// Stand-in for the browser class netscape.security.PrivilegeManager, for the build only: outside a
// browser no privilege is granted or needed, so the call does nothing.
package netscape.security;

public class PrivilegeManager {
	public static void enablePrivilege(String target) {
	}
}
