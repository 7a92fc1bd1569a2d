/*
 * Java binding for a RenderScript kernel loaded from the raw resource named threshold. It keeps
 * Java-side copies of three script globals. gWhite and gBlack are filled once in the constructor,
 * while the threshold is sent to the script through setVar and then cached. forEach_root checks
 * that both allocations hold U8_4 elements and have the same shape, then launches kernel slot 0
 * over them.
 */
package com.teltavik.scanner.renderscripts;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;
import android.renderscript.Short4;
import android.renderscript.Type;

/**
 * The main class responsible for initializing and managing resources for accessing a specific
 * script.
 */
public class ScriptC_threshold extends ScriptC {
    /**
     * Looked up as a raw resource in the application's own package by the one-argument
     * constructor; Resources.getIdentifier returns 0 when no such resource exists.
     */
    private static final String __rs_resource_name = "threshold";
    // Constructor
    public  ScriptC_threshold(RenderScript rs) {
        this(rs, rs.getApplicationContext().getResources(), rs.getApplicationContext().getResources().getIdentifier(
                __rs_resource_name, "raw",
                rs.getApplicationContext().getPackageName())
        );

    }
    /**
     * Only the Java-side copies of gWhite and gBlack are filled here, with every component set to
     * -1 and 0 respectively. No setVar call sends them, so the getters return exactly these
     * values.
     */
    public ScriptC_threshold(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        mExportVar_gWhite = new Short4();
        mExportVar_gWhite.x = (short) -1;
        mExportVar_gWhite.y = (short) -1;
        mExportVar_gWhite.z = (short) -1;
        mExportVar_gWhite.w = (short) -1;

        mExportVar_gBlack = new Short4();
        mExportVar_gBlack.x = (short) 0;
        mExportVar_gBlack.y = (short) 0;
        mExportVar_gBlack.z = (short) 0;
        mExportVar_gBlack.w = (short) 0;

        // Cached so that forEach_root can compare element types without building the element again
        // on each call.
        __U8_4 = Element.U8_4(rs);
    }

    private Element __U8_4;
    private FieldPacker __rs_fp_I32;
    private FieldPacker __rs_fp_U8_4;
    private final static int mExportVarIdx_gWhite = 0;
    private Short4 mExportVar_gWhite;
    public Short4 get_gWhite() {
        return mExportVar_gWhite;
    }
    private final static int mExportVarIdx_gBlack = 1;
    private Short4 mExportVar_gBlack;
    public Short4 get_gBlack() {
        return mExportVar_gBlack;
    }
    /**
     * setVar addresses the script global by this index, as it does with the other export indexes.
     */
    private final static int mExportVarIdx_threshold = 2;
    private int mExportVar_threshold;
    /**
     * The value is sent to the script before the cached copy changes, so if setVar throws,
     * get_threshold keeps returning the previous value.
     */
    public synchronized void set_threshold(int v) {
        setVar(mExportVarIdx_threshold, v);
        mExportVar_threshold = v;
    }

    public int get_threshold() {
        return mExportVar_threshold;
    }

    private final static int mExportForEachIdx_root = 0;


    /**
     * All checks run before any work is queued. For example, a 640x480 input with a 320x240 output
     * fails the X and Y comparison and throws, and so does any element not compatible with U8_4.
     */
    public void forEach_root(Allocation ain, Allocation aout) {
        // check ain
        Type tin = ain.getType();
        if (!tin.getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // check aout
        Type tout = aout.getType();
        if (!tout.getElement().isCompatible( __U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // Verify dimensions
        if ((tin.getCount() != tout.getCount()) ||
                (tin.getX() != tout.getX()) ||
                (tin.getY() != tout.getY()) ||
                (tin.getZ() != tout.getZ()) ||
                (tin.hasFaces() != tout.hasFaces()) ||
                (tin.hasMipmaps() != tout.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between input and output parameters!");
        }
        // Passing null launch options runs the kernel over the whole allocation.
        forEach(mExportForEachIdx_root, ain, aout, null);
    }

}
