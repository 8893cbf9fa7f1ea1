// Stand-in server: XA branches.
package stub;

class Xa {
	/** Answers code for st (null: the connection); false when the code is not this part's. */
	static boolean handle(Server srv, Stmt st, int code) throws Exception {
		return false;
	}
}
