/*
 * Holds the app's custom permission name as a constant.
 */
package com.selvotor.abode;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.selvotor.abode.permission.C2D_MESSAGE";
    }
}
