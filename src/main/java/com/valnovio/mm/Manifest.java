package com.valnovio.mm;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * This custom permission name must match the one declared in the manifest.
         */
        public static final String JPUSH_MESSAGE="com.valnovio.mm.permission.JPUSH_MESSAGE";
    }
}
