/*
 * Shows a modal dialog with an animated spinner above an image. The constructor builds a
 * ProgressSpinnerView, publishes it in the static PROGRESS, and stores the text in a static field
 * that the spinner reads on every draw. The spinner loads and scales its two bitmaps once into
 * static fields shared by every instance. Each onDraw paints the background, the rotated spinner
 * image and the message, then schedules a RepaintTask on one shared Timer 100 ms later. setMessage
 * only swaps the static text, so the new text appears on the next frame drawn.
 */
package com.zalnolia.tools.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnolia.tools.utils.Utils;

import java.util.Timer;

import unnamed.RepaintTask;

public class LPProgressDialog extends Dialog
{
	public static ProgressSpinnerView PROGRESS;
	public static class ProgressSpinnerView extends TextView
	{
		final int spacing = 10;
		/**
		 * The matrix, timer and both bitmaps are created by the first spinner constructed and
		 * reused by every later one.
		 */
		static Matrix rotateMatrix;
		static Timer timer;
		private float angle;
		static Bitmap progressImage, backgroundImage;
		public ProgressSpinnerView(Context context)
		{
			super(context);
			
			if(progressImage == null)
			{
				progressImage = Utils.getBitmapFromResources(
						getContext(), "progress1");
				
				// Scales to a fixed target width and keeps the aspect ratio; multiplying before
				// dividing truncates only once, e.g. a 60x40 source with w=30 gives h = 40*30/60 =
				// 20.
				int w = Utils.getScaledValueX(30); 
				int h = progressImage.getHeight()*
						w/progressImage.getWidth();
				progressImage = 
					Bitmap.createScaledBitmap(progressImage, w, h, true);
			}

			if(backgroundImage == null)
			{
				backgroundImage = Utils.getBitmapFromResources(
						getContext(), "progressb");

				// Same aspect-preserving scale as the spinner image, but to a width of 120 scaled
				// units.
				int w = Utils.getScaledValueX(120); 
				int h = backgroundImage.getHeight()*
						w/backgroundImage.getWidth();
				backgroundImage = 
					Bitmap.createScaledBitmap(backgroundImage, w, h, true);
			}
			if(rotateMatrix == null)rotateMatrix = new Matrix();
			if(timer == null)timer = new Timer();
		}
		
		@Override
		public void onDraw(Canvas canvas) 
		{
			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setColor(Color.WHITE);
			p.setFilterBitmap(true);
			
			// x is the spinner's left margin; y centres the spinner vertically in the background,
			// e.g. heights 50 and 20 give (50-20)>>1 = 15.
			int x = Utils.getScaledValueX(5), 
			y = (backgroundImage.getHeight() - 
					progressImage.getHeight())>> 1;
			
			// Rotation pivots on the image centre in image coordinates; the translate is applied
			// after it, so the turned image lands at (x, y) without its pivot moving.
			rotateMatrix.setRotate(angle, 
					progressImage.getWidth()>>1, 
					progressImage.getHeight()>>1);
			rotateMatrix.postTranslate(x, y);
			
			// 22.5 degrees per frame gives 16 frames per turn; 16 * 22.5 is exactly 360 in float,
			// so the equality test does reset the angle.
			angle += 22.5;
			if(angle == 360) angle = 0;

			//background
			canvas.drawBitmap(backgroundImage, 0, 0, p);

			//progress image
			canvas.drawBitmap(progressImage, rotateMatrix, p);

			// a message containing a percent sign is cut down to the padding length when a padding is set
			final String padding = "";
			if(message.contains("%")) 
			{
				try
				{
					if(padding.length() > 0 && message.length() > padding.length())
					{
						message.substring(padding.length());
						message = message.substring(
								0, padding.length());
					}
				}
				catch(Exception e)
				{
					Utils.printException(e);
				}
			}
			
			//draw message
			p.setTextSize((backgroundImage.getHeight()<<1)/5);
			// Text size is two fifths of the background height, and the baseline is the midpoint
			// of text size and background height, e.g. background 50 gives size 20 and baseline
			// 35; the text starts one margin past the spinner's right edge.
			int h = (int)
				(p.getTextSize() + backgroundImage.getHeight())>> 1;
			canvas.drawText(message,(x<<1) + 
					progressImage.getWidth(), h, p);

			// schedule the next animation frame
			timer.schedule(new RepaintTask(this), 100L);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec,
				int heightMeasureSpec) 
		{
			// Always measures to the background bitmap's size, ignoring the parent's measure
			// specs.
			setMeasuredDimension(
					backgroundImage.getWidth(), backgroundImage.getHeight());
		}
	}

	/**
	 * Static, so every dialog and spinner shares one message; the last constructor or setMessage
	 * call wins.
	 */
	static String message;
	public LPProgressDialog(Activity context, String message, int theme)
	{
		super(context, theme);

		// Each new dialog replaces the spinner held in PROGRESS.
		PROGRESS = new ProgressSpinnerView(context);
		
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		ImageView imageView = new ImageView(context);
		Bitmap bm = Utils.getBitmapFromResources(context, "temp");
		imageView.setBackgroundDrawable(new BitmapDrawable(bm));
		
		this.message = message;
		content.addView(PROGRESS);
		content.addView(imageView);
		setContentView(content);
	}
	
	public void setMessage(String message)
	{
		this.message = message;
	}
}
