/*
 * Queued by v; under v's lock it passes the task's k() value to v's listener, and does nothing if
 * that listener is null.
 */
package d.b.a.b.i;

final class w implements Runnable {

    private final v c;
    private final h b;

    w(v dispatcher, h task) {
        this.c = dispatcher;
        this.b = task;
    }

    @Override
    public final void run() {
        synchronized (c.b) {
            if (c.c != null) {
                c.c.d(b.k());
            }
        }
    }
}
