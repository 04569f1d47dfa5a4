/*
 * Callback that v and x implement; each receives a task through a(...).
 */
package d.b.a.b.i;

/**
 * 任务完成的回调接口
 */
interface z<TResult> {
    void a(h<TResult> task);
}
