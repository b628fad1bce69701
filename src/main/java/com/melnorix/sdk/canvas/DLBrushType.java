package com.melnorix.sdk.canvas;

import com.melnorix.sdk.R;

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
     * The brush's template drawable: segments side by side (see BrushView), -1 for a type that
     * has none.
     */
    public int getResTemplateId() {
        switch (this) {
            case Pencil:
                return R.drawable.brush_pencil;
            case Crayon:
                return R.drawable.brush_crayon;
            case Ballpoint:
                return R.drawable.brush_ballpoint;
            case PermanentMarker:
                return R.drawable.brush_permanent_marker;
            default:
                return -1;
        }
    }

    public int getSegmentsCount() {
        return 4;
    }

    /**
     * Unmatched ids return Unknown, which is shared and keeps its own id; a DLBrush keeps the
     * unmatched id itself.
     */
    public static DLBrushType fromId(int brushId) {
        for (DLBrushType type: values()) {
            if (type.id == brushId)
                return type;
        }
        return Unknown;
    }
}
