/*
 * Exposes the app's custom permission names as string constants, grouped in a nested class.
 */
package com.ixlevio.trapcall;

public final class Manifest {
    /**
     * Each value is this package's name plus a permission suffix.
     */
    public static final class permission {
        public static final String PushHandlerActivity = "com.ixlevio.trapcall.permission.PushHandlerActivity";
        public static final String C2D_MESSAGE = "com.ixlevio.trapcall.permission.C2D_MESSAGE";
    }
}
