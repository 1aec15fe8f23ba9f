/*
 * Holds the fully qualified names of two custom permissions as string constants for code to
 * reference.
 */
package com.pelmera.ybmengloo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=
                "com.pelmera.ybmengloo.permission.C2D_MESSAGE";
        public static final String NOTI_DELETED=
                "com.pelmera.ybmengloo.permission.NOTI_DELETED";
    }
}
