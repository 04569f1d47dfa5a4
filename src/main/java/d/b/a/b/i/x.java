/*
 * Links a source task to a g_2 step: a(...) queues y on the executor, which calls b and then
 * subscribes this same object to the task b returns. The three callbacks pass that task's outcome
 * on to c0: d goes to r, c goes to q and b goes to u.
 */
package d.b.a.b.i;

import java.util.concurrent.Executor;

final class x<TResult, TContinuationResult> implements b_2, d_2, e_2<TContinuationResult>, z<TResult> {

    private final Executor a;
    final g_2<TResult, TContinuationResult> b;
    private final c0<TContinuationResult> c;

    public x(Executor executor, g_2<TResult, TContinuationResult> continuation, c0<TContinuationResult> taskSource) {
        this.a = executor;
        this.b = continuation;
        this.c = taskSource;
    }

    @Override
    public final void a(h<TResult> task) {
        a.execute(new y(this, task));
    }

    @Override
    public final void b() {
        c.u();
    }

    @Override
    public final void c(Exception exception) {
        c.q(exception);
    }

    @Override
    public final void d(TContinuationResult result) {
        c.r(result);
    }
}
