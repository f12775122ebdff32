package com.galbedex.rcsdk;

public final class R {
    private R() {
    }

    /**
     * Resource Id for xml
     **/
    public static final class xml {
        public static final int device_filter = 2131689472;

        private xml() {
        }
    }
}
