/*
 * Declares three compile-time integer constants, grouped under one final class.
 */
package app.ids;

public final class ResourceIds {

    public static final int firstId = 0x7f13066a;
    /**
     * Equals firstId plus one.
     */
    public static final int secondId = 0x7f13066b;
    public static final int thirdId = 0x7f130704;
}
