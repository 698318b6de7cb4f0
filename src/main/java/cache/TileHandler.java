/*
 * Guards one tile's stored data with a readers-writer scheme built on the object's monitor, and
 * counts the cache clients holding it. getData reads through loadData under the shared read side.
 * addData and setStoring take the exclusive write side, and addData calls storeData only while
 * storing is on, otherwise returning -1.
 */
package cache;

import android.util.Log;

import app.wmts.TileIndex;

public abstract class TileHandler {
	/**
	 * Changed only through acquire and release, and exposed through getRefCount.
	 */
	protected int refCount;
	
	protected int activeReaders;
	protected int activeWriters;
	/**
	 * Writers count themselves here before waiting so that new readers hold back, which keeps a
	 * steady stream of readers from starving a writer.
	 */
	protected int pendingWriters;
	
	protected boolean storing;
	
	protected TileIndex parent;
	
	protected String tag;
	
	public TileHandler(String tag, TileIndex idx) {
		this.refCount = 0;
		
		this.activeReaders = 0;
		this.activeWriters = 0;
		this.pendingWriters = 0;
		
		this.storing = false;
		
		this.tag = tag;
		this.parent = idx;
	}
	
	/**
	 * Example: zoom 3, column 5 and row 2 give "3#5#2".
	 */
	public static String tileKey(final TileIndex idx) {
		return idx.getZoom() + "#" + idx.getCol() + "#" + idx.getRow();
	}
	
	synchronized private void acquireRead() {
		boolean interrupted = false;
		while (this.pendingWriters > 0 || this.activeWriters > 0) {
			try {
				wait();
			} catch (InterruptedException e) {
				// The reader keeps waiting so that it is counted before it reads; the interrupt
				// is kept for the caller.
				interrupted = true;
			}
		}

		this.activeReaders++;
		if (interrupted)
			Thread.currentThread().interrupt();
	}

	/**
	 * Only the last reader leaving can let a writer in, so waiters are woken just then.
	 */
	synchronized private void releaseRead() {
		this.activeReaders--;

		if (this.activeReaders == 0)
			notifyAll();
	}

	synchronized private void acquireWrite() {
		boolean interrupted = false;
		this.pendingWriters++;

		while (this.activeReaders > 0 || this.activeWriters > 0) {
			try {
				wait();
			} catch (InterruptedException e) {
				// The writer keeps waiting so that it is counted before it writes; the interrupt
				// is kept for the caller.
				interrupted = true;
			}
		}

		this.pendingWriters--;
		this.activeWriters++;
		if (interrupted)
			Thread.currentThread().interrupt();
	}

	/**
	 * Wakes every waiter because both the queued readers and the next writer may now proceed.
	 */
	synchronized private void releaseWrite() {
		this.activeWriters--;

		notifyAll();
	}

	protected abstract int storeData(final byte[] data);
	
	public void setStoring(boolean storing) {
		acquireWrite();
		
		this.storing = storing;
		
		releaseWrite();
	}
	
	protected abstract byte[] loadData();
	
	public synchronized int getRefCount() {
		return this.refCount;
	}
	
	/**
	 * Returns -1 when storing is off; otherwise it returns whatever storeData reports.
	 * TileCache.storeTile reads that as failure (-1), reuse of an existing element (0) or a new
	 * element (positive).
	 */
	public int addData(final byte[] data) {
		int bytes = -1;
		
		long t1 = System.nanoTime();

		acquireWrite();

		if (this.storing)
			bytes = storeData(data);

		releaseWrite();

		long t2 = System.nanoTime();
		
		String s = null;

		s = Thread.currentThread().getName() + " / " + this.tag + " / ";
		s += "ADD_TILE_DATA" + "(" + ")" + " / ";
		s += (t2 - t1) / 1e6f + " ms" + " / ";
		
		Log.d(this.getClass().getName(), s);

		return bytes;
	}
	
	public synchronized void acquire() {
		this.refCount++;
	}

	public synchronized void release() {
		this.refCount--;
	}

	public byte[] getData() {
		byte[] data = null;
		
		long t1 = System.nanoTime();

		acquireRead();

		data = loadData();

		releaseRead();
		
		long t2 = System.nanoTime();
		
		String s = Thread.currentThread().getName() + " / " + this.tag + " / ";
		s += "GET_TILE_DATA" + "(" + ")" + " / ";
		s += (t2 - t1) / 1e6f + " ms";
		
		if (data != null)
			s += " / HIT";
		else
			s += " / " + "MISS";

		Log.d(getClass().getName(), s);

		return data;
	}
}
