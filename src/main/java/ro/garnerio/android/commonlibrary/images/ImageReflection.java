package ro.garnerio.android.commonlibrary.images;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.View;

public class ImageReflection
{
	/**
	 * The parent (width x height, less the given insets) drawn upside down below its bottom edge,
	 * fading out over reflectionHeight rows. Null when a size is not positive.
	 */
	public static Bitmap CreateReflection(View parent, int reflectionHeight, int width, int height, int insetLeft, int insetTop, int insetRight, int insetBottom)
	{
		int w = width - insetLeft - insetRight;
		if (reflectionHeight <= 0 || w <= 0 || height - insetTop - insetBottom <= 0)
			return null;
		
		Bitmap reflection = Bitmap.createBitmap(w, reflectionHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(reflection);
		
		// The parent's bottom edge (less its inset) lands on the first row, mirrored.
		canvas.save();
		canvas.clipRect(0, 0, w, Math.min(reflectionHeight, height - insetTop - insetBottom));
		canvas.scale(1, -1);
		canvas.translate(-insetLeft, -(height - insetBottom));
		parent.draw(canvas);
		canvas.restore();
		
		Paint fade = new Paint();
		fade.setShader(new LinearGradient(0, 0, 0, reflectionHeight, 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
		fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, 0, w, reflectionHeight, fade);
		
		return reflection;
	}
}
