/*
 * Holds the DEVICE_STATE permission name as a string constant.
 */
package com.pelvania.cctv5winter;

public final class Manifest {
    public static final class permission {
        public static final String DEVICE_STATE="com.ut.permission.DEVICE_STATE";
    }
}
