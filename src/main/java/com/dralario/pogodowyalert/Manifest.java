/*
 * Declares the app's C2D_MESSAGE permission name as a string constant for code use.
 */
package com.dralario.pogodowyalert;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.dralario.pogodowyalert.permission.C2D_MESSAGE";
    }
}
