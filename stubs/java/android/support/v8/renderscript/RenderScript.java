// Stand-in for the support RenderScript (android.support.v8.renderscript): wraps android.renderscript.RenderScript.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    final android.renderscript.RenderScript rs;

    private RenderScript(android.renderscript.RenderScript rs) {
        this.rs = rs;
    }

    /**
     * Always creates a platform android.renderscript context, with no fallback to the support
     * library's bundled compatibility runtime.
     */
    public static RenderScript create(Context ctx) {
        return new RenderScript(android.renderscript.RenderScript.create(ctx));
    }

    public void destroy() {
        rs.destroy();
    }
}
