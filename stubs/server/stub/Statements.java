// Stand-in server: statements, prepared and callable statements, batches, streams and result-set updates.
package stub;

class Statements {
	/** Answers code for st (null: the connection); false when the code is not this part's. */
	static boolean handle(Server srv, Stmt st, int code) throws Exception {
		return false;
	}
}
