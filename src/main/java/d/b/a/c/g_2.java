/*
 * Holds two fixed int constants and no behaviour.
 */
package d.b.a.c;

public final class g_2 {

    public static final int a = 2131361806;

    public static final int b = 2131361820;
}
