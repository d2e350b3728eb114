/*
 * Holds the C2D_MESSAGE permission name as a string constant for code to reference.
 */
package com.mivator.agescannerfrank;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "lantenex.finger.weightscnner.permission.C2D_MESSAGE";
    }
}
