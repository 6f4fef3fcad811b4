/*
 * Draws a grey strip with a red slider covering half its width, meant to follow a two-page pager.
 * setPageScrolled turns a page index and scroll fraction into the slider's left edge, then
 * invalidates so onDraw repaints it.
 */
package com.welberel.wellfit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ViewPagerSliderBar extends View {

    final String TAG = "Welberel/ViewPagerSliderBar" ;
    
    private int backgroundColor ;
    private int sliderColor ;
    private Paint paint = new Paint() ;
    
    public ViewPagerSliderBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init() ;
    }

    public ViewPagerSliderBar(Context context) {
        super(context);
        init() ;
    }
    
    private void init(){
        
        backgroundColor = Color.parseColor("#8A8A8A") ;
        sliderColor = Color.parseColor("#DA1717") ;
        
        paint.setColor(sliderColor) ;
        
        posX = 0 ;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(backgroundColor) ;
        
        int width = getWidth() ;
        int height = getHeight() ;
        
        width /= 2 ;
        
        canvas.drawRect(posX, 0, posX+width, height, paint) ;
    }
    
    private int posX;
    
    /**
     * With width 600, half is 300: page 0 at offset 0.5 puts posX at 150, page 1 pins it at 300,
     * and any other position leaves posX unchanged.
     */
    public void setPageScrolled(int position, float offset){
        int width = getWidth() ;
        
        width /= 2 ;

        if(position == 0){
            posX = (int)(width * offset) ;
        }else if(position == 1){
            posX = width ;
        }
        
        invalidate();
    }
}
