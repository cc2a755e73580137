package engine;

import android.hardware.Camera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the camera hardware, beside Robolectric's ShadowCamera: a picture taken with a
 * JPEG callback delivers a 4x3 JPEG to it.
 */
@Implements(Camera.class)
public class ShadowCameraJpeg extends ShadowCamera
{
	@RealObject private Camera camera;

	/**
	 * Unlike Camera, this ignores the shutter, raw and postview callbacks.
	 */
	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback postview, Camera.PictureCallback jpeg) throws Exception
	{
		ByteArrayOutputStream picture = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "jpg", picture);
		if (jpeg != null)
			jpeg.onPictureTaken(picture.toByteArray(), camera);
	}
}
