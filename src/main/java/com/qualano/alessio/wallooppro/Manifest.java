package com.qualano.alessio.wallooppro;

public final class Manifest {
    /**
     * Nested holder grouping permission names as compile-time string constants.
     */
    public static final class permission {
        /**
         * Fully qualified permission name.
         */
        public static final String C2D_MESSAGE = "com.example.appmaker.wallooppro.permission.C2D_MESSAGE";
    }
}
