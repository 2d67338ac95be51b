/*
 * Holds the constant name of the app's C2D_MESSAGE permission.
 */
package com.zalsano.vanoord;

public final class Manifest { 
    public static final class permission {
        public static final String C2D_MESSAGE="com.zalsano.vanoord.permission.C2D_MESSAGE";
    }
}
