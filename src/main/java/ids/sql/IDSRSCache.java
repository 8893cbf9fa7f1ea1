/*
 * Keeps a ring buffer of prefetched result rows that a background thread fills from the
 * statement's connection and a result set drains. run sends FETCH|ROWS requests under stmt.lock
 * and stores rows at cEnd, while fetch copies the row at cPos into the result set's columns. The
 * two sides coordinate on this object's monitor through nRow, want and idle. For scrollable
 * results, flush must seat the window around the current row first: cEnd starts at -2, and until
 * then the thread only waits. anchor asks fetch for the gap between cEnd and cPos and tells the
 * server to step back by it.
 */
package ids.sql;

import java.sql.ResultSet;
import java.sql.SQLException;

public
class IDSRSCache extends Thread {

	private IDSStatement stmt;

	//	control flags

	private
	boolean dead, revs, scrl;

	//	row and column buffers.

	private
	byte[][][] cache;
	/**
	 * Per-slot row status, filled only when a row arrives with one value more than the column
	 * count.
	 */
	private
	int[] stats;

	//	row cursors:

	//	cRow is the row number at the last flush;
	//	cPos and cEnd are positions of cursor and end;
	//	nRow is the available row count at end.

	private
	int cRow, cPos, cEnd, nRow;

	/**
	 * want is the row count a waiting fetch needs; idle is set negative by fetch to ask for a
	 * signal, and run sets it to 1 when it parks.
	 */
	private
	int want, idle, size;
	/**
	 * Failure that ended run; fetch rethrows it once buffered rows run out.
	 */
	private
	Exception xcept;

	protected
	IDSRSCache(IDSResultSet rs) {
		stmt = rs.stmt;
		size = stmt.getCacheSize();
		// Slots hold values only: result set column c (1-based) maps to dst[c-1].
		cache = new byte[size][stmt.getColumnCount()][];
		stats = new int[size];
		scrl = stmt.rsType > ResultSet.TYPE_FORWARD_ONLY;
		// -2 marks a scrollable cache not yet seated by flush, so run skips fetching.
		cPos = cEnd = scrl ? -2 : -1;
	}

	public
	void run() {
		int size = this.size;
		byte[][] dst;
		int colCount, len, x;
		try {
			for(; ; ) {
				if(cEnd > -2) {
					synchronized(stmt.lock) {
						if(dead) break;
						stmt.request(IDSSocket.FETCH|IDSSocket.ROWS);
						// A negative count asks the server for rows in reverse.
						stmt.sendInt(revs ? -size : size);
						stmt.verify(200);
						x = 0;
						while(x < size) {
							// A negative column count ends the batch.
							if((colCount = stmt.readInt()) < 0)
								break;
							if(revs) {
								if(--cEnd < 0) cEnd = this.size - 1;
							} else {
								if(++cEnd >= this.size) cEnd = 0;
							}
							dst = cache[cEnd];
							if(colCount > dst.length) {
								stats[cEnd] = stmt.readInt();
								--colCount;
							}
							for(len = 0; len < colCount; len++)
								dst[len] = stmt.readArray();
							synchronized(this) {
								nRow++;
								if(want > 0 && nRow >= want) {
									want = 0;
									notify();
								}
							}
							x++;
						}
						// On a short batch, forward-only stops the thread (dead is set after the
						// loop), while scrollable moves cEnd one past the last filled slot.
						if(x < size) {
							if(scrl) cEnd += revs ? -1 : 1;
							else break;
						}
					}
				}
				synchronized(this) {
					// A scrollable thread parks after every batch; a forward-only one parks once
					// more than half the ring is unread, e.g. more than 5 rows when size is 10.
					if(scrl || nRow > this.size >> 1) {
						if(idle++ < 0) {
							idle = 1;
							notify();
						}
						if(want > 0) {
							want = 0;
							notify();
						}
						wait();
					}
					// The next batch asks only for free slots.
					size = this.size - nRow;
				}
			}
		} catch(InterruptedException ie) {
		} catch(Exception ex) {
			xcept = ex;
		}
		dead = true;
	}

	public
	void close() {
		synchronized(stmt.lock) {
			dead = true;
			interrupt();
		}
	}

	public
	int fetch(IDSResultSet srs, int pos, int row) throws Exception {
		IDSColumn ix[];
		byte[][] dst;
		int i = 0, j = 0, n;
		// j is how many buffered rows must exist before slot i can be read; forward-only always
		// needs the next single row.
		if(!scrl) {
			j = 1;
		} else {
			if(cPos < -1 || (row&0x7FFFFFFF) == 0) i = -1;
			else if(pos != 3) i = cPos + row;
			else i = (cRow^row) < 0 ? -1 : row - (revs ? cRow-size+1 : cRow);
			if(i >= 0 && i < size) j = revs ? size - i : i + 1;
			else {
				// row is outside the cache: return the encoded distance to the cache end
				synchronized(this) {
					// Polls every 10 ms until the thread parks, so cEnd is stable before it is
					// read.
					while(!dead && idle <= 0) {
						idle = -1;
						wait(10);
					}
					// Encodes d = cEnd - cPos: positive d becomes -2d, otherwise 2d-1, e.g. 3
					// becomes -6, 0 becomes -1, -2 becomes -5.
					if(pos == 3) i = -1;
					else if((i = cEnd - cPos) > 0) i = -i << 1;
					else i = (i << 1) - 1;
				}
				return i;
			}
		}
		synchronized(this) {
			while(nRow < j && !dead && idle <= 0) {
				want = j;
				wait(10);
			}
			n = nRow;
		}
		// Too few rows means the thread stopped, so its failure is rethrown or 0 reports no row.
		if(n < j) {
			if(xcept != null) throw xcept;
			return 0;
		}
		if(scrl) cPos = i;
		else if(++cPos >= size) cPos = 0;
		ix = srs.columns;
		dst = cache[cPos];
		i = ix.length;
		while(--i > 0) {
			ix[i].binary = dst[i-1];
			ix[i].szValue = null;
			ix[i].lob = null;
		}
		srs.rowStat = stats[cPos];
		// Only forward-only reads consume slots; at half full or less, a parked thread is woken to
		// refill.
		if(!scrl) synchronized(this) {
			--nRow;
			if(idle > 0 && nRow <= size >> 1) {
				idle = 0;
				notify();
			}
		}
		return ix.length - 1;
	}

	protected
	void flush(IDSResultSet srs, boolean ttl) throws SQLException {
		IDSColumn[] ix;
		byte[][] dst;
		int i;
		// With a current row, the window is reseated with that row as its sole entry at one end of
		// the ring; ttl only rewrites the slot and pins cEnd there, without waking the thread.
		if(srs.getRow() != 0) {
			if(!ttl) {
				revs = srs.stmt.rsHint
						== ResultSet.FETCH_REVERSE;
				cPos = cEnd = revs ? size - 1 : 0;
				cRow = srs.currentRow;
				nRow = 1;
			}
			ix = srs.columns;
			dst = cache[cPos];
			i = ix.length;
			while(--i > 0) dst[i-1] = ix[i].binary;
			stats[cPos] = srs.rowStat;
			if(ttl) {
				cEnd = cPos;
				return;
			}
		} else {
			if(srs.isBeforeFirst()) {
				cEnd = cPos = -1;
				// Before the first row, the cache resets to forward from row 1, returning early if
				// it is already there; after the last row it mirrors this in reverse with cRow -1.
				if(revs || cRow != 1) {
					cRow = 1;
					revs = false;
				} else return;
			} else if(!srs.isAfterLast()) {
				return;
			} else {
				cEnd = cPos = size;
				if(!revs || cRow != -1) {
					cRow = -1;
					revs = true;
				} else return;
			}
			nRow = 0;
		}
		synchronized(this) {
			idle = 0;
			notify();
		}
	}

	protected
	void anchor(IDSSocket ss) throws SQLException {
		try {
		// decode the distance returned by fetch
		int i = fetch(null, 4, 0);
		// Decodes fetch's value back to cEnd - cPos, e.g. -6 gives 3, -5 gives -2, -1 gives 0; row
		// 0 takes the out-of-cache branch of a scrollable cache, where srs is never touched.
		if((i&1) == 0) i = -(i >> 1);
		else i = (i + 1) >> 1;
		if(i != 0) {
			synchronized(ss.lock) {
				ss.request(IDSSocket.FETCH|IDSSocket.POS);
				// Moves the server cursor back over the prefetched rows so it matches cPos.
				ss.sendInt(-i);
			}
			cEnd = cPos;
		}
		} catch(SQLException se) {
			throw se;
		} catch(Exception ie) {
			stmt.onException(ie);
		}
	}
}
