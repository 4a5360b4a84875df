package com.obmemex.djrasasayangemp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's intrinsic aspect ratio. The size can also be
 * capped to a fraction of an ancestor view chosen by id.
 */
public class AspectRatioImageView extends ImageView {

  private final boolean adjustWidth;
  private final boolean adjustHeight;
  private final int parentId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // arivAdjust is a bit mask: 1 adjusts the width, 2 adjusts the height
    this.adjustWidth =    (styledAttrs.getInt( R.styleable.AspectRatioImageView_arivAdjust, 0 ) & 0x01) == 0x01;
    this.adjustHeight =   (styledAttrs.getInt( R.styleable.AspectRatioImageView_arivAdjust, 0 ) & 0x02) == 0x02;
    // View.NO_ID means no ancestor attribute, which turns off the ancestor cap.
    this.parentId =       styledAttrs.getResourceId( R.styleable.AspectRatioImageView_arivParentId, View.NO_ID); 
    // A ratio of 1 is the default. When both ratios are 1 the ancestor is never looked up.
    this.widthRatio =     styledAttrs.getFloat( R.styleable.AspectRatioImageView_arivWidthRatio, 1F );
    this.heightRatio =    styledAttrs.getFloat( R.styleable.AspectRatioImageView_arivHeightRatio, 1F );
    // Values are copied into final fields first, so the TypedArray can be recycled at once.
    styledAttrs.recycle();
  }
  
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      
      final int pw = this.getPaddingLeft() + this.getPaddingRight();
      final int ph = this.getPaddingTop() + this.getPaddingBottom();
      
      // Available space excludes padding. Padding is added back when the exact specs are built.
      double avw = MeasureSpec.getSize(widthMeasureSpec) - pw; // Available width
      double avh = MeasureSpec.getSize(heightMeasureSpec) - ph; // Available height
      
      if ( this.parentId != View.NO_ID && ( this.widthRatio != 1 || this.heightRatio != 1 ) ) {
        // The walk ends at the window's root, whose parent is not a View.
        View parent = ( this.getParent() instanceof View ) ? (View)this.getParent() : null;
        // Stops at the first ancestor whose id matches. If none matches, no cap applies.
        while ( parent != null ) {
          if ( parent.getId() == this.parentId ) {
            ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
            if ( parentLayoutParams != null ) {

              // A positive layout width is used as is. MATCH_PARENT or WRAP_CONTENT fall back to
              // the last measured width, which is 0 before the ancestor's first measure. Example:
              // width 400, ratio 0.5, padding 20 gives 180.
              double wr = ( parentLayoutParams.width > 0 )
                  ? parentLayoutParams.width * this.widthRatio - pw
                  : parent.getMeasuredWidth() * this.widthRatio - pw;
              double hr = ( parentLayoutParams.height > 0 )
                  ? parentLayoutParams.height * this.heightRatio - ph
                  : parent.getMeasuredHeight() * this.heightRatio - ph;

              // The cap only ever shrinks the available size. A result of 0 or less is ignored.
              if ( wr > 0 && avw > wr ) avw = wr;
              if ( hr > 0 && avh > hr ) avh = hr;
            }
            break;
          }
          parent = ( parent.getParent() instanceof View ) ? (View)parent.getParent() : null;
        }
      }
      
      final Drawable d = this.getDrawable();
      if ( d == null ) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec );
      }
      else if ( this.adjustWidth && this.adjustHeight ) { // Fit this ImageView to maximum available area within its parent while respecting image aspect ratio
        final double iw = d.getIntrinsicWidth();
        final double ih = d.getIntrinsicHeight();
        // Drawables with no intrinsic size report -1, so default measuring is used instead.
        if ( iw > 0 && ih > 0 ) {
          // Taking the smaller scale keeps both sides inside the area. Example: available 300x200
          // and image 100x50 give scales 3 and 4, so u is 3 and the size is 300x150.
          final double u = Math.min( Math.abs( avw / iw ), Math.abs( avh / ih ) );
          final double w = iw * u;
          final double h = ih * u;
          // Adding 0.5 rounds to the nearest pixel. Padding is added back, and both sizes are
          // forced with EXACTLY.
          super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5 + w) + pw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)( 0.5 + h ) + ph, MeasureSpec.EXACTLY));
        }
        else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec );
        }
      }
      else if ( this.adjustWidth )  { // Set the width to fit within this ImageView's parent while respecting image aspect ratio height
        final double iw = d.getIntrinsicWidth();
        if ( iw > 0 ) {
          // Uses the full available width whatever the width mode is. Example: 300 wide with a
          // 100x50 image gives a height of 150.
          final double w = avw;
          final double h = w * d.getIntrinsicHeight() / iw;
          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)( 0.5 + h ) + ph, MeasureSpec.EXACTLY));
        }
        else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec );
        }
      }
      else if ( this.adjustHeight )  { // Set the height to fit within this ImageView's parent while respecting image aspect ratio width
        final double ih = d.getIntrinsicHeight();
        if ( ih > 0 ) {
          final double h = avh;
          final double w = h * d.getIntrinsicWidth() / ih;
          super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5 + w) + pw, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
        else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec );
        }
      }
      else {
        // Parent has told us how big to be. So be it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec );
      }
    }
  
}
