package com.garlevex.fulltudj.viralmo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An {@link android.widget.ImageView}. This ImageView can be adjusted to
 * measure itself with respect to the aspect ratio of the image it's holding.
 * The image is scaled uniformly (i.e. maintaining aspect ratio) to fit into
 * this view, while maintaining the aspect ratios themselves. Optionally, only
 * one dimension may fill this view, in which case the other dimension will be
 * sized appropriately with respect to the image's aspect ratio.
 */
public class AspectRatioImageView extends ImageView
{
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	private final int relativeViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	/**
	 * Creates a new AspectRatioImageView.
	 * 
	 * @param context   The Context the view is running in, through which it can
	 *        	access the current theme, resources, etc.
	 * @param attrs   The attributes of the XML tag that is inflating the view.
	 */
	public AspectRatioImageView(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	/**
	 * Creates a new AspectRatioImageView.
	 * 
	 * @param context   The Context the view is running in, through which it can
	 *        	access the current theme, resources, etc.
	 * @param attrs   The attributes of the XML tag that is inflating the view.
	 * @param defStyle   The default style to apply to this view. If 0, no style
	 *        	will be applied (beyond what is included in the theme). This may
	 *        	either be an attribute resource, whose value will be retrieved
	 *        	from the current theme, or an explicit style resource.
	 */
	public AspectRatioImageView(final Context context, final AttributeSet attrs,
		final int defStyle)
	{
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs,
			R.styleable.AspectRatioImageView, defStyle, 0);
		this.useWidthRatio =
			(a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 1) == 1;
		this.useHeightRatio =
			(a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 2) == 2;
		// A value of -1 means no ancestor view is used as a size boundary.
		this.relativeViewId =
			a.getResourceId(R.styleable.AspectRatioImageView_relativeView, View.NO_ID);
		this.widthRatio =
			a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		this.heightRatio =
			a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		a.recycle();
	}
	
	@Override
	protected void
		onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		final int paddedWidth = getPaddingLeft() + getPaddingRight();
		final int paddedHeight = getPaddingTop() + getPaddingBottom();
		
		// Size less padding, as a double so the ratio math below keeps its fractions; it may go
		// negative when padding exceeds the spec size.
		double availableWidth =
			(double) MeasureSpec.getSize(widthMeasureSpec) - paddedWidth;
		double availableHeight =
			(double) MeasureSpec.getSize(heightMeasureSpec) - paddedHeight;
		
		// If we're set up to be constrained by the proper dimensions of a View
		// higher in the hierachy, and the ratios are not the defaults,
		// then set the available width and height accordingly.
		if (this.relativeViewId != View.NO_ID && (this.widthRatio != 1d || this.heightRatio != 1d))
		{
			// Walks up the hierarchy until a view with the configured id is found; if none
			// matches, the spec sizes stay unchanged.
			View nextParent = getParent() instanceof View ? (View) getParent() : null;
			
			while (nextParent != null)
			{
				final int nextParentId = nextParent.getId();
				
				if (nextParentId == this.relativeViewId)
				{
					final ViewGroup.LayoutParams params = nextParent.getLayoutParams();
					
					if (params != null)
					{
						// Set the boundaries to predetermined dimensions given
						// in the layout.
						double wBoundary =
							(double) (params.width > 0
								? params.width : nextParent.getMeasuredWidth()) *
								this.widthRatio - paddedWidth;
						double hBoundary =
							(double) (params.height > 0
								? params.height : nextParent.getMeasuredHeight()) *
								this.heightRatio - paddedHeight;
						
						// A boundary only ever shrinks the available space, and a non-positive
						// boundary is ignored.
						if (wBoundary > 0 && availableWidth > wBoundary)
						{
							availableWidth = wBoundary;
						}
						if (hBoundary > 0 && availableHeight > hBoundary)
						{
							availableHeight = hBoundary;
						}
					}
					// Stops at the first matching ancestor, even when its layout params are null.
					break;
				}
				nextParent = nextParent.getParent() instanceof View ? (View) nextParent.getParent() : null;
			}
		}
		
		final Drawable image = getDrawable();
		if (image != null)
		{
			if (this.useWidthRatio && this.useHeightRatio)
			{
				final double imgWidth = image.getIntrinsicWidth();
				final double imgHeight = image.getIntrinsicHeight();
				if (imgWidth > 0 && imgHeight > 0)
				{
					// Fit-inside scale: the smaller of the two axis ratios. Example: 300x300
					// available with a 600x400 image gives min(0.5, 0.75) = 0.5, so the view is
					// 300x200 plus padding; the added 0.5 rounds to the nearest pixel.
					final double scale = Math.min(Math.abs(availableWidth / imgWidth),
						Math.abs(availableHeight / imgHeight));
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(
							(int) (scale * imgWidth + 0.5) + paddedWidth,
							MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(
							(int) (scale * imgHeight + 0.5) + paddedHeight,
							MeasureSpec.EXACTLY));
				}
				else
					// No image size to scale by. Just use the original
					// values.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				
			}
			else if (this.useWidthRatio)
			{
				final double imgWidth = image.getIntrinsicWidth();
				
				// Intrinsic sizes are -1 for drawables without one, such as colours, so only a
				// positive width is divided by. The width spec passes through unchanged while the
				// height is forced to match, for example 300 wide with a 600x400 image gives a
				// height of 200 plus padding.
				if (imgWidth > 0)
					// Calculate a new height based on the ratio of the image,
					// and the widthSize.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
						(int) (0.5 + availableWidth * image.getIntrinsicHeight() / imgWidth) +
							paddedHeight,
						MeasureSpec.EXACTLY));
				else
					// No width to divide the height by. Just use the original
					// values.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (this.useHeightRatio)
			{
				final double imgHeight = image.getIntrinsicHeight();
				// Mirror of the width case: the height spec is kept and the width derived from it,
				// for example 200 high with a 600x400 image gives a width of 300 plus padding.
				if (imgHeight > 0)
					// Calculate a new width based on the ratio of the image,
					// and the heightSize.
					super.onMeasure(MeasureSpec.makeMeasureSpec(
						(int) (0.5 + availableHeight * image.getIntrinsicWidth() / imgHeight) +
							paddedWidth,
						MeasureSpec.EXACTLY), heightMeasureSpec);
				else
					// No height to divide the width by. Just use the original
					// values.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				
			}
			else
				// Not configured to use the aspect ratio at all.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
			// There's no image. Just use the original values.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
