// Stand-in server: routes the requests that Server itself does not answer to the parts that do.
package stub;

class Handlers {
	static boolean handle(Server srv, Stmt st, int code) throws Exception {
		return Statements.handle(srv, st, code) || Results.handle(srv, st, code) || Lobs.handle(srv, st, code)
				|| Meta.handle(srv, st, code) || Xa.handle(srv, st, code);
	}
}
