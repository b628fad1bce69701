package com.melnorix.sdk.canvas;

public enum DLBrushType {
    Eraser(2003723334),
    MagicEraser(307650346),
    Pencil(1766469155),
    Crayon(452105090),
    Ballpoint(1394754929),
    PermanentMarker(1885553251),
    Highlighter(842692149),
    DryeraseMarker(874720594),
    Unknown(0);

    private int id;

    private DLBrushType(int id) {
        this.id = id;
    }

    public int getID() {
        return id;
    }

    /**
     * Unmatched ids return Unknown. Its id is overwritten, so Unknown.getID() reports the most
     * recent unmatched id for every holder of Unknown.
     */
    public static DLBrushType fromId(int brushId) {
        for (DLBrushType type: values()) {
            if (type.id == brushId)
                return type;
        }
        DLBrushType unknownBrush = Unknown;
        unknownBrush.id = brushId;
        return unknownBrush;
    }
}
