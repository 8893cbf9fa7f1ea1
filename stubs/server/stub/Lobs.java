// Stand-in server: Blob and Clob values kept per connection.
package stub;

class Lobs {
	/** Answers code for st (null: the connection); false when the code is not this part's. */
	static boolean handle(Server srv, Stmt st, int code) throws Exception {
		return false;
	}
}
