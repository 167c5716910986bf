/*
 * Wraps a ScriptHandlerBoundaryInterface object in a final field so it can be passed around and
 * reached later.
 */
package unnamed;

import org.chromium.support_lib_boundary.ScriptHandlerBoundaryInterface;

/**
 * Holds a script handler boundary object.
 */
public final class ScriptHandlerHolder {

    public final ScriptHandlerBoundaryInterface mBoundaryInterface;

    public ScriptHandlerHolder(ScriptHandlerBoundaryInterface boundaryInterface) {
        mBoundaryInterface = boundaryInterface;
    }
}
