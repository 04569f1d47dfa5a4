/*
 * Calls x's g_2 field b with the source task's k() value, reports a thrown Exception, a
 * cancellation or a null result to x, and otherwise subscribes x to the returned task.
 */
package d.b.a.b.i;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

final class y implements Runnable {

    private final x c;
    private final h b;

    y(x forwarder, h task) {
        this.c = forwarder;
        this.b = task;
    }

    @Override
    public final void run() {
        h result;
        try {
            result = c.b.a(b.k());
        } catch (f_2 e) {
            // A cause that is not an Exception, including a null cause, leaves the f_2 itself as
            // the failure passed on.
            if (e.getCause() instanceof Exception) {
                c.c((Exception) e.getCause());
            }
            else {
                c.c(e);
            }

            return;
        } catch (CancellationException e) {
            c.b();
            return;
        } catch (Exception e) {
            c.c(e);
            return;
        }

        if (result == null) {
            c.c(new NullPointerException("Continuation returned null"));
            return;
        }

        // Forward the outcome of the returned task
        Executor executor = j.b;
        // x is passed to f, d and a in turn, once for each callback interface it implements, and
        // all three use executor j.b.
        result.f(executor, c);
        result.d(executor, c);
        result.a(executor, c);
    }
}
