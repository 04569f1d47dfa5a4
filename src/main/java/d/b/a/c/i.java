/*
 * Holds a single fixed int constant and no behaviour.
 */
package d.b.a.c;

public final class i {

    public static final int a = 2131689472;
}
