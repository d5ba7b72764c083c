/*
 * Holds one eagerly created instance of an otherwise empty class.
 */
package norrelia;

public final class ConsentObject {
    public static final ConsentObject INSTANCE = new ConsentObject();
}
