/*
 * Holds integer resource identifiers grouped by resource kind into nested classes; OverlayView
 * passes drawable.ic_compass to BitmapFactory.decodeResource to load the compass image.
 */
package com.sylerio.ar;

public final class R2 {
    public static final class bool {
        public static final int isTablet=0x7f07000b;
    }
    public static final class drawable {
        public static final int ic_arrow=0x7f0200bf;
        /**
         * OverlayView decodes this only while its static compassBitmap is null, so later views
         * reuse the first bitmap.
         */
        public static final int ic_compass=0x7f0200c0;
    }
    public static final class id {
        public static final int LinearLayout1=0x7f0a007c;
        public static final int RelativeLayout1=0x7f0a007d;
        public static final int ic_button=0x7f0a007e;
        public static final int seekBar1=0x7f0a0080;
        public static final int text_ic2=0x7f0a007f;
    }
    public static final class layout {
        public static final int panel_minilista=0x7f03002a;
        public static final int panel_zoompantalla=0x7f03002b;
    }
}
