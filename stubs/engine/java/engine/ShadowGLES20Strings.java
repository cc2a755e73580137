package engine;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Stand-in for the GL context the GL thread holds: GLES20.glGetString answers as GL10Stub does,
 * and the extensions of a device that streams camera frames into an external texture.
 */
@Implements(GLES20.class)
public class ShadowGLES20Strings extends ShadowGLES20
{
	@Implementation protected static String glGetString(int name) { return name == GLES20.GL_EXTENSIONS ? "GL_OES_EGL_image_external" : GL10Stub.create().glGetString(name); }
}
