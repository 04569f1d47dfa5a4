/*
 * Hands a task's k() value to a stored e_2 listener on the given executor when the task's o()
 * check passes; v and w both read listener c while holding lock b.
 */
package d.b.a.b.i;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

final class v<TResult> implements z<TResult> {

    @GuardedBy("mLock")
    e_2<? super TResult> c;

    private final Executor a;
    final Object b = new Object();

    public v(Executor executor, e_2<? super TResult> listener) {
        this.a = executor;
        this.c = listener;
    }

    @Override
    public final void a(h<TResult> task) {
        if (task.o()) {
            // Nothing to dispatch once the listener has been cleared
            synchronized (b) {
                if (c == null) {
                    return;
                }
            }

            // w repeats the null check under the lock, because time passes before the executor
            // runs it.
            a.execute(new w(this, task));
        }
    }
}
