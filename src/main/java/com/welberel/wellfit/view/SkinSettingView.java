/*
 * Draws the selected skin items as stacked picture rows, up to four bands, and lets the user drag
 * one row vertically to reorder them. setData builds the draw items, each holding its decoded
 * bitmap and a top coordinate derived from its order. onTouchEvent picks a row on press, moves it
 * on drag while swap exchanges orders with whichever row it enters, and snaps every row back to
 * its band on release. onDraw paints the rows, the dragged row last with an overlay, then four
 * dashed outlines, and getData hands back the items with their updated orders.
 */
package com.welberel.wellfit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.welberel.wellfit.entity.SkingSettingItem;

import java.util.ArrayList;
import java.util.List;

public class SkinSettingView extends View{

    final String TAG = "Welberel/SkinSettingView";
    /**
     * Row pitch in pixels, row plus gap; onMeasure can only lower it, never raise it again.
     */
    private int ITEM_HEIGHT = 220 ;
    static final int MARGIN = 20 ;
    
    /**
     * paint1 is the translucent blue fill over the dragged row, paint2 the large white order
     * number, paint3 the dashed outline of each band.
     */
    private Paint paint1 = new Paint() ;
    private Paint paint2 = new Paint() ;
    private Paint paint3 = new Paint() ;
    private List<SkingSettingDrawItem> drawItems = new ArrayList<SkingSettingDrawItem>() ;
    private PathEffect dashEffects = new DashPathEffect( new float[]{5, 5, 5, 5}, 1) ;
    private Context context ;

    public SkinSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context ;
        paint1.setColor(0xbb0000ff) ;
        paint2.setColor(Color.WHITE) ;
        paint2.setAntiAlias(true) ;
        paint2.setShadowLayer(4, 2, 2, 0x81ffffff) ;
        paint2.setTextSize(160) ;
        paint3.setStyle(Paint.Style.STROKE) ;
        paint3.setStrokeWidth(3) ;
        paint3.setColor(0x880000ff) ;
        paint3.setAntiAlias(true) ;
        paint3.setShadowLayer(4, 2, 2, 0x81ffffff) ;
        paint3.setPathEffect(dashEffects) ;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec) ;
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec) ;
        setMeasuredDimension(parentWidth, parentHeight);
        // Before shrinking, ITEM_HEIGHT is 220, so four rows need 4*(220+20)=960 px; a 800 px
        // height gives ITEM_HEIGHT=(800-80)/4=180, and backToPosition re-derives every top from
        // it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // shrink the items so that four rows fit into the available height
        if((4*(ITEM_HEIGHT + MARGIN)) > parentHeight){
            ITEM_HEIGHT = (int)((parentHeight - 4*MARGIN) / 4f) ;
            backToPosition() ;
        }
    }
    /**
     * Last touch y, so each move applies only the delta since the previous event.
     */
    int prevY ; 
    
    private SkingSettingDrawItem dragItem ;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int y = (int)event.getY() ;
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN: {
                for(SkingSettingDrawItem si: drawItems){
                    // Hit test uses the full ITEM_HEIGHT band, so the first item in list order
                    // whose band contains y wins.
                    if(si.isPressed(y)){
                        prevY = y ;
                        dragItem = si ;
                        break ;
                    }
                }
                break ;
            }
            case MotionEvent.ACTION_MOVE: {
                if(dragItem != null){
                    dragItem.offsetTop(y-prevY) ;
                    prevY = y ;
                    swap() ;
                    invalidate() ;
                }
                break ;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                dragItem = null ;
                backToPosition() ;
                invalidate() ;
                break ;
            }
        }
        // Returning true for every action keeps the move and up events of the gesture coming to
        // this view.
        return true ;
    }
    
    private void swap(){
        if(dragItem == null) return ;
        
        // Tests the bottom edge of the dragged row: with ITEM_HEIGHT 220, row index 1 spans
        // 350..460 for that edge, so a top between 130 and 240 claims order 2.
        float value = dragItem.top + ITEM_HEIGHT ;
        for(int i=0 ; i<4 ; i++){
            if(value >= i*ITEM_HEIGHT + MARGIN + ITEM_HEIGHT/2f && value <= i*ITEM_HEIGHT + MARGIN + ITEM_HEIGHT){
                SkingSettingDrawItem si = getByOrder(i+1) ;
                // If another item holds that order the two orders are exchanged and the displaced
                // item jumps straight to its new band; otherwise the dragged item just takes the
                // free order.
                if(si != null && si != dragItem){
                    int temp = dragItem.getOrder() ;
                    dragItem.setOrder(si.getOrder());
                    si.setOrder(temp) ;
                    si.top = (si.getOrder()-1) * ITEM_HEIGHT + MARGIN ;
                }else{
                    dragItem.setOrder(i+1) ;
                }
                break ;
            }
        }
    }
    
    private void backToPosition(){
        for(SkingSettingDrawItem si: drawItems){
            si.top = (si.getOrder()-1) * ITEM_HEIGHT + MARGIN ;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int parentWidth = getWidth() ;
        int parentHeight = getHeight() ;
        for(SkingSettingDrawItem si: drawItems){
            // The dragged row is skipped here and painted after the loop so it stays on top of the
            // others; parentHeight is copied into each item for the clamping in offsetTop.
            if(dragItem == si) continue ;
            si.parentHeight = parentHeight ;
            canvas.drawBitmap(si.bitmap, null, new RectF(MARGIN, si.top, parentWidth - MARGIN, si.top+ITEM_HEIGHT-MARGIN), null);
        }
        if(dragItem != null){
            canvas.drawBitmap(dragItem.bitmap, null,  new RectF(MARGIN, dragItem.top, parentWidth - MARGIN, dragItem.top+ITEM_HEIGHT-MARGIN), null);
            canvas.drawRect(MARGIN, dragItem.top, parentWidth - MARGIN, dragItem.top+ITEM_HEIGHT-MARGIN, paint1);
            // Shows the order the dragged row would take if released now.
            canvas.drawText(String.valueOf(dragItem.getOrder()), 50, dragItem.top+130, paint2) ;
        }
        
        for(int i=0 ; i<4 ; i++){
            float value = i * ITEM_HEIGHT + MARGIN ;
            canvas.drawRect(MARGIN, value, parentWidth - MARGIN, value+ITEM_HEIGHT-MARGIN, paint3) ;
        }
    }
    
    public void setData(List<SkingSettingItem> items){
        drawItems.clear() ;
        for(SkingSettingItem si: items){
            // Only selected items become rows; each one decodes its bitmap at this point.
            if(si.isSelected()){
                SkingSettingDrawItem ssdi = new SkingSettingDrawItem(si) ;
                drawItems.add(ssdi) ;
            }
        }
    }
    
    public List<SkingSettingItem> getData(){
        List<SkingSettingItem> skingItems = new ArrayList<SkingSettingItem>() ;
        for(SkingSettingDrawItem si: drawItems){
            // Returns the draw items themselves, so their orders reflect any drag already
            // finished.
            skingItems.add(si) ;
        }
        return skingItems ;
    }
    
    /**
     * Returns the first item with that order, or null when none has it.
     */
    public SkingSettingDrawItem getByOrder(int order){
        for(SkingSettingDrawItem si: drawItems){
            if(si.getOrder()==order){
                return si ;
            }
        }
        return null ;
    }
    
    class SkingSettingDrawItem extends SkingSettingItem{
        public Bitmap bitmap ;
        public float top ;
        public int parentHeight ;
        public SkingSettingDrawItem(SkingSettingItem psi){
            this.setSkingEnum(psi.getSkingEnum());
            this.setOrder(psi.getOrder());
            this.setSelected(psi.isSelected());
            this.bitmap = BitmapFactory.decodeResource(context.getResources(), psi.getImageResourceId()) ;
            this.top = (getOrder()-1)*ITEM_HEIGHT + MARGIN ;
        }
        public boolean isPressed(float y){
            return y >= top && y <= top + ITEM_HEIGHT ;
        }
        /**
         * Keeps the row inside 0..parentHeight-ITEM_HEIGHT, using the height last stored by
         * onDraw.
         */
        public void offsetTop(float offset){
            top += offset ;
            if(top+ITEM_HEIGHT > parentHeight){
                top = parentHeight-ITEM_HEIGHT ;
            }else if(top < 0){
                top = 0 ;
            }
        }
        
    }

}
