package unnamed;

/**
 * 付费过程的锁: one payment runs at a time; acquire waits until the one running releases.
 */
public final class BusyLock {

	private static final Object lock = new Object();
	private static boolean held;

	public static void acquire() {
		synchronized (lock) {
			while (held) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			held = true;
		}
	}

	public static void release() {
		synchronized (lock) {
			held = false;
			lock.notify();
		}
	}
}
