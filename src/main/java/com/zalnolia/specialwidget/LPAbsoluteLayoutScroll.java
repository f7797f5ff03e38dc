/*
 * Builds a horizontally paged container. mouldW places the children into an inner
 * AbsoluteLayoutScroll, either one after another or on a grid spread over screen-wide pages, and
 * then sets the page count and total scroll width that the touch code reads. CustomTouch, attached
 * to child views, records the drag start when a child is pressed.
 * AbsoluteLayoutScroll.onTouchEvent turns the drag into horizontal scrolling, a vertical scroll of
 * an outer view, or a tap passed to iv_. On release, inertiaScroll picks a target page edge and
 * scroll animates there from a background thread, while TV draws one dot per page. initRealView
 * must run before mouldW, because the real view's constructor sets empView, which mouldW passes to
 * the inner layout.
 */
package com.zalnolia.specialwidget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvanor.sme.CGBUtils;
import com.dalvanor.sme.EMPView;
import com.dalvanor.sme.R;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.CssStyle;
import com.zalnolia.tools.ui.LPLayout;
import com.zalnolia.tools.ui.LPScrollView;
import com.zalnolia.tools.utils.Utils;

import java.math.BigDecimal;
import java.util.Timer;

public class LPAbsoluteLayoutScroll extends LPLayout{
    /**
     * Total horizontal scroll range, screenWidth_ times the page count; inertiaScroll treats maxW
     * - screenWidth_ as the right-most scroll position.
     */
    int maxW = 0;//从第一个到最后一个的距离
    /**
     * Width of one page in scaled pixels; every snap target in inertiaScroll is a multiple of it.
     */
    int screenWidth_ = Utils.getScaledValueX(320);
    /**
     * Number of pages: the child count in "no" mode, the grid page count in "yes" mode with two or
     * more children, and 0 otherwise.
     */
    int pageSize = 0;//页面数
    /**
     * Page highlighted by TV; inertiaScroll keeps it within 0 .. pageSize-1.
     */
    int currentPageIndex_ = 0;
    AbsoluteLayoutScroll abScroll = null;
    /**
     * Shared by all instances: the view that receives ACTION_UP as a tap when the gesture did not
     * drag; a drag past the dead zone or any release clears it.
     */
    public static View iv_ = null;
    String showPage_ = "no";
    CustomTouch customTouch_=null;
    /**
     * Indicator bitmaps are static, so they are decoded once and shared by every TV.
     */
    static Bitmap otherPageImg_=null;
    static Bitmap currentPageImg_ = null;
    TextView tv_;
    private EMPView empView;
    /**
     * Starts at height_ and grows to the tallest LPDiv child in "no" mode; it sizes this layout
     * and places the indicator.
     */
    int maxHeight = 0;
    /**
     * Replaces the real view with MyLPAbsoluteLayoutScroll, whose constructor also stores the
     * activity in empView for mouldW.
     */
    @Override
    public void initRealView(Activity a, String path) {

        super.initRealView(a, path);
        realView_ = new MyLPAbsoluteLayoutScroll(a);
    }

    /**
     * Lays out the children and computes pageSize and maxW before calling initView, because
     * initView adds the indicator only when pageSize > 1.
     */
    @Override
    public void mouldW() throws Exception{
        super.mouldW();
        Bitmap background=null;
        MyLPAbsoluteLayoutScroll absls = (MyLPAbsoluteLayoutScroll)realView_;

        abScroll = new AbsoluteLayoutScroll(empView);
        if (cssStyle_ != null) {
            String img = cssStyle_.getProperty("background-image");
            background = Utils.getBitmapFromResources(getContext(),img);
        }
        absls.setBackgroundDrawable(new BitmapDrawable((background)));

        // The "loginstatus" property is copied onto the activity, where initView reads it to place
        // the indicator.
        String status = (String) property_.get("loginstatus");
        EMPView ev = (EMPView)getActivity();
        if(status!=null){
            ev.loginStatus_ = status;
        }
        String showpage = (String) property_.get("showPage");
        if(showpage!=null&&!showpage.equals("")){
            showPage_ = showpage;
        }
        int size = childrenList_.size();
        int flipperWidth = (int)(width_ / Utils.SCALEDATEX);
        int flipperheight = (int)(height_ / Utils.SCALEDATEY);
        int verticalSpace = 8;
        // On the listed device build strings the gap between grid rows shrinks from 8 to 2.
        if("M040".equals(Build.MODEL) && "mx2".equals(Build.DEVICE) && "meizu_mx2".equals(Build.PRODUCT)
                || "mx3".equals(Build.DEVICE) && "meizu_mx3".equals(Build.PRODUCT))
            verticalSpace = 2;
        // showPage_ is "no" (children added in order) unless the page sets it. Only "yes" (grid
        // paging) and "no" lay out children; any other value adds none and leaves pageSize at 0.
        if (!showPage_.equals("yes") && showPage_ != "yes") {
            if (showPage_.equals("no") || showPage_ == "no") {
                //不分页时依次加入子控件，并记录最大高度
                maxHeight = height_;
                for (int i = 0; i < size; i++) {
                    Component comp = (Component)childrenList_.get(i);
                    if (comp.realView_ != null) {
                        abScroll.addView(comp.realView_);
                        comp.mouldAndLayout();
                        try
                        {
                            // Every descendant view also gets a CustomTouch, so a press anywhere
                            // inside the child starts a drag; an exception here skips that child's
                            // listeners without stopping the loop.
                            comp.realView_.setOnTouchListener(new CustomTouch(comp.realView_));
                            setTouchRelative(comp);
                        }
                        catch(Exception e)
                        {
                        }
                        // Only LPDiv children can raise maxHeight.
                        if (comp instanceof LPDiv) {
                            maxHeight = Math.max(maxHeight, comp.height_);
                        }
                    }
                }
                // Each child counts as one page in this mode, so maxW is one screen width per
                // child.
                pageSize = size;
                maxW = screenWidth_*size;
                ViewGroup.LayoutParams lp = getLayoutParams();
                // The extra scaled 10 px leaves room for the indicator, which is placed at
                // maxHeight at the end of mouldW.
                lp.height = maxHeight+Utils.getScaledValueY(10);
                setLayoutParams(lp);
            }
        }else{
            // With fewer than two children nothing is added or laid out, pageSize stays 0 and maxW
            // becomes 0.
            if(size > 1){
                Component compTemp = (Component)childrenList_.get(0);
                // The first child's CSS height and width set the cell size for every child, so the
                // grid assumes same-sized items.
                int buttomHeight = Integer.parseInt(fixedPX(compTemp.cssStyle().getProperty("height")));
                int buttomWidth = Integer.parseInt(fixedPX(compTemp.cssStyle().getProperty("width")));
                // Despite the name, rowcount is the number of cells across one row; columncount
                // below is the number of rows per page.
                int rowcount = 4;
                String _rowCount = (String) property_.get("rowcount");
                if(_rowCount != null && !_rowCount.equals("")){
                    rowcount = Integer.parseInt(_rowCount);
                }
                //每行上左右距离
                int horizontalSpace = (flipperWidth - rowcount*buttomWidth)/(rowcount+1);
                //每页的行数
                int columncount = flipperheight/(buttomHeight+verticalSpace);
                // pageSize is the ceiling of size over cells per page. With width 320, 60x60 cells
                // and rowcount 4, horizontalSpace is (320-240)/5 = 16; height 200 gives 200/68 = 2
                // rows, so 8 cells a page and 10 children make 2 pages. A cell taller than
                // flipperheight makes columncount 0, and this modulo then throws
                // ArithmeticException.
                if(size % ((columncount)*rowcount) == 0){
                    pageSize = size/((columncount)*rowcount);
                }else{
                    pageSize = size/((columncount)*rowcount) + 1;
                }
                int ciTemp = columncount*rowcount;
                for(int i = 0; i < size; i++){
                    int top = 0;
                    int left = 0;
                    Component comp = (Component)childrenList_.get(i);
                    if (comp.realView_!= null) {
                        abScroll.addView(comp.realView_);
                        // With 8 cells a page and rowcount 4, child 9 is on page 1, row (9-8)/4 =
                        // 0 and column 9%4 = 1, giving left = 320+60+2*16+1 = 413 and top = 8;
                        // i%rowcount gives the column because cells per page is a multiple of
                        // rowcount.
                        int pageTemp = i/ciTemp;//循环i控件看在哪个页面
                        int columnTemp1 = (i - pageTemp*ciTemp)/rowcount;//循环i控件在这个页面的第columnTemp1行
                        int rowTemp = i%rowcount;//循环i控件在这个页面的第rowTemp列
                        //每个页面的偏移为pageTemp*flipperWidth，列前间距为(rowTemp+1)*horizontalSpace
                        left = pageTemp*flipperWidth+rowTemp*buttomWidth+(rowTemp+1)*horizontalSpace+1;
                        top = columnTemp1 * buttomHeight+verticalSpace;
                    }
                    // A child without a real view still gets top and left of 0 and is laid out.
                    CssStyle styt_ = comp.cssStyle();
                    styt_.setProperty("top", String.valueOf(top));
                    styt_.setProperty("left", String.valueOf(left));
                    comp.setCssStyle(styt_);
                    comp.mouldAndLayout();
                }
            }
            maxW = pageSize*screenWidth_;
        }
        // Indicator setup must follow the layout above, since initView reads pageSize and
        // showPage_.
        absls.addView(abScroll);
        absls.initView();
        // In "no" mode the indicator is moved to sit directly under the tallest LPDiv.
        if((showPage_.equals("no") || showPage_ =="no")&&tv_!=null)
            tv_.setLayoutParams(new AbsoluteLayout.LayoutParams(CGBUtils.screenWidth_,CGBUtils.getSystemScaledValue(10),0,maxHeight));
    }
    /**
     * Lets presses that land on child views start a drag of abScroll: it records the start state
     * on ACTION_DOWN and returns false, so the child still handles the event itself.
     */
    class CustomTouch implements View.OnTouchListener
    {
        private View v = null;
        public CustomTouch(View v)
        {
            this.v=v;
        }
        public boolean onTouch(View view, MotionEvent event)
        {
            //屏幕滚动方法
            if (v != null)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:


                            abScroll.moveDistanceX = 0;
                            abScroll.scrollToX_ = abScroll.getScrollX();

                            // The view four parents up is the outer vertical scroll view, the same
                            // ancestor onTouchEvent casts to LPScrollView.MyLPScrollView; its
                            // scrollY is saved so a vertical drag can be applied relative to it.
                            abScroll.pageScrollToY_ = ((View) abScroll.getParent().getParent().getParent().getParent()).getScrollY();
                            // Raw screen coordinates are stored here, while onTouchEvent's own
                            // ACTION_DOWN stores a view-relative X.
                            abScroll.touchDwonX = (int) event.getRawX();
                            abScroll.pageTouchDownY = (int) event.getRawY();
                            abScroll.systemTime_ = 0;
                            abScroll.moveX_ = 0;
                            abScroll.isMove_ = false;
                            // This is the only place in the shown code that turns horizontal
                            // scrolling back on after a vertical drag turned it off.
                            abScroll.HorizontalScrollEnabled_ = true;
                            // Marks abScroll as the active scroller on EMPView; ACTION_UP clears
                            // the mark if it still points here.
                            EMPView.lpsv_ = abScroll;
                        break;
                    default:
                        break;
                }
            }
            return false;
        }
    }

    /**
     * Walks comp's descendants depth first and gives each one with a real view its own
     * CustomTouch; a component without a children list ends that branch.
     */
    void setTouchRelative(Component comp)
    {
        if(comp==null || comp.childrenList_ == null)
            return;
        int size = comp.childrenList_.size();
        if(size>0)
        {
            for (int i = 0; i < size; i++) {
                Component subComp = (Component) comp.childrenList_.get(i);

                if (subComp.realView_ != null) {

                    try
                    {
                        subComp.realView_.setOnTouchListener(new CustomTouch(subComp.realView_));
                        setTouchRelative(subComp);
                    }
                    catch(Exception e)
                    {
                    }
                }
            }
        }
    }

    /**
     * Holds every child at absolute positions across all pages and pages through them by changing
     * its own scrollX; the fields below carry one gesture's state from ACTION_DOWN to ACTION_UP.
     */
    public class AbsoluteLayoutScroll extends AbsoluteLayout {

        Timer timer_ = null;
        int moveDistanceX = 0;
        int touchDwonX = 0;
        int pageTouchDownY = 0;
        int scrollToX_ = 0;
        int pageScrollToY_ = 0;
        /**
         * Steps per screen width: fixed-rate animations move screenWidth_/frequency_ pixels per 25
         * ms step.
         */
        float frequency_ = 20;//频率
        /**
         * Release velocity taken from the last two move samples, positive when the finger moves
         * left.
         */
        float speed_ = 0;
        int moveX_ = 0;
        long systemTime_ = 0;
        boolean isMove_ = false;
        boolean HorizontalScrollEnabled_ = true;
        public AbsoluteLayoutScroll(Context context) {
            super(context);
        }
        /**
         * Returns true to consume the whole gesture, and disables parent interception on every
         * event so ancestors do not take over horizontal drags.
         */
        public boolean onTouchEvent(MotionEvent event) {

            ((ViewGroup)this.getParent()).requestDisallowInterceptTouchEvent(true); // 请求父控件不截获触摸事件
            int touchEvent = event.getAction();
            switch (touchEvent) {
                case MotionEvent.ACTION_DOWN:

                    moveDistanceX = 0;
                    scrollToX_ = getScrollX();

                    touchDwonX = (int) event.getX();

                    if("no".equals(showPage_) || showPage_ == "no" ){
                        pageTouchDownY = (int) event.getRawY();
                    }
                    systemTime_ = 0;
                    moveX_ = 0;
                    isMove_ = false;
                    break;

                case MotionEvent.ACTION_MOVE:

                    int x = (int) event.getX();
                    int y = (int) event.getRawY();
                    moveDistanceX = touchDwonX - x;//+向左滑动 -向右滑动

                    int moveDistanceY = pageTouchDownY-y;
                    // A mostly vertical drag in "no" mode (over 50 scaled px vertically, under 50
                    // horizontally) scrolls the outer view instead and switches horizontal
                    // scrolling off for the rest of the gesture.
                    if(Math.abs(moveDistanceY)>Utils.getScaledValueY(50)&& Math.abs(moveDistanceX)<Utils.getScaledValueX(50)&& ("no".equals(showPage_) || showPage_ =="no" )){
                        LPScrollView.MyLPScrollView scrollView = (LPScrollView.MyLPScrollView)(getParent().getParent().getParent().getParent());
                        scrollView.scrollTo(0,pageScrollToY_+moveDistanceY);//直接放入竖直滚动
                        HorizontalScrollEnabled_ = false;
                    }
                    if(HorizontalScrollEnabled_){
                        // Layouts with zero or one page never scroll horizontally.
                        if(pageSize>1){
                            // An 8 px dead zone keeps taps from counting as drags; past it, the
                            // pressed grid item loses its pressed look and iv_ is cleared, so the
                            // release is not sent as a tap.
                            if(Math.abs(moveDistanceX)>8){
                                scrollTo(scrollToX_+moveDistanceX, 0);
                                isMove_ = true;

                                if(iv_ instanceof LPGrid.MyLPGrid)
                                {
                                    ((LPGrid.MyLPGrid) iv_).pressDown_ = false;
                                    ((LPGrid.MyLPGrid) iv_).invalidate();
                                }
                                iv_ = null;
                            }
                            // Speed is the pixel change since the previous sample times 50,
                            // divided by the elapsed milliseconds, so 20 px left in 10 ms gives
                            // 100; the math is integer, so fractions are dropped. moveX_ of 0
                            // marks the first sample, which only seeds moveX_ and systemTime_.
                            if(moveX_ != 0)
                                if(System.currentTimeMillis()-systemTime_<=0){
                                    speed_ = (int)(moveX_-x)*50;

                                }else{
                                    speed_ = (int)(moveX_-x)*50/(System.currentTimeMillis()-systemTime_);
                                }
                            systemTime_ = System.currentTimeMillis();
                            moveX_ = x;
                        }
                    }

                    break;
                case MotionEvent.ACTION_UP:

                    scrollToX_ = getScrollX();
                    // A release without a drag forwards the event to the pressed view as a tap;
                    // after a drag, the final distance and last speed choose the snap target.
                    if(!isMove_&&iv_!=null){
                        iv_.onTouchEvent(event);
                    }else if(isMove_){
                        int xup = (int) event.getX();
                        moveDistanceX = touchDwonX - xup;
                        try {
                            inertiaScroll(speed_, moveDistanceX, scrollToX_);
                        } catch (InterruptedException e) {
                            Log.e("debug","InterruptedException");
                        }
                    }

                    if(iv_ instanceof LPGrid.MyLPGrid)
                    {
                        ((LPGrid.MyLPGrid) iv_).pressDown_ = false;
                        ((LPGrid.MyLPGrid) iv_).invalidate();
                    }
                    iv_ = null;
                    // The EMPView slot is cleared only if it still points at this layout's
                    // scroller.
                    if(EMPView.lpsv_!=null && EMPView.lpsv_ == abScroll)
                        EMPView.lpsv_ = null;
                    break;
            }
            return true;
        }

        /**
         * Picks where the page snaps after release. Past either end it springs back to that edge;
         * otherwise a speed beyond plus or minus 40 flicks one page that way, a drag over half a
         * screen width moves one page, and a shorter drag returns to the boundary it started from.
         */
        private void inertiaScroll(float speed, int distance, int scrollToX) throws InterruptedException {
            Utils.LogD("debug","scrollToX > maxW - screenWidth_ = "+scrollToX+" > "+(maxW - screenWidth_));
            if(scrollToX < 0){//last贴着最左边的时候右滑动
                //如果超出边界
                int scrollTo = 0;
                int scrollDistance = -scrollToX;
                // time counts 25 ms steps at screenWidth_/frequency_ px per step, with a minimum
                // of 1; acceleration 2*distance/time² and start speed acceleration*time make the
                // slowing steps add up to the distance. For a 320 screen and a 40 px overshoot
                // this gives 16 px a step, time 2.5, acceleration 12.8 and speed 32, so scroll
                // steps from -40 to -14 to -1 and ends on 0.
                float time = scrollDistance/(screenWidth_/frequency_);
                if(!(time > 0)){
                    time = (float)1;
                }

                float acceleration = scrollDistance*2/(time*time);
                float speed1 =(acceleration)*time;

                scroll(scrollToX, speed1, scrollTo, time, acceleration);
                //回到第一页
                currentPageIndex_ = 0;
                tv_.invalidate();
            }
            else if(scrollToX > maxW - screenWidth_){//第一个贴着最右端的时候左滑动
                //如果超出边界

                int scrollDistance = scrollToX- (maxW - screenWidth_);
                // Same timing as the left edge, mirrored: speed and acceleration are negated so
                // the view moves left back to maxW - screenWidth_.
                float time = scrollDistance/(screenWidth_/frequency_);
                if(!(time > 0)){
                    time = (float)1;
                }

                float acceleration = scrollDistance*2/(time*time);
                float speed1 =(acceleration)*time;

                scroll(scrollToX, -speed1, maxW - screenWidth_, time, -acceleration);
                //回到最后一页
                currentPageIndex_ = pageSize-1;
                tv_.invalidate();
            }else{
                Utils.LogD("debug","!!!!!!!!!!!!!!!!!!!!!speed = "+speed);
                if(speed > 40){//松开时向左快速滑动
                    // Next boundary strictly above scrollToX: with width 320, 500 gives
                    // (820/320)*320 = 640 and a distance of 140. time = 2*distance/speed keeps the
                    // release speed and brings the view to rest at the boundary.
                    int scrollTo = (screenWidth_ + scrollToX)/screenWidth_*screenWidth_;
                    int scrollDistance = screenWidth_ - scrollToX %screenWidth_;
                    float time = (float)(scrollDistance*2)/(speed);
                    float acceleration = scrollDistance*2/(time*time);
                    scroll(scrollToX, speed, scrollTo, time, acceleration);
                    //page页码+1
                    if(currentPageIndex_ < pageSize-1){
                        currentPageIndex_++;
                    }
                    tv_.invalidate();
                }else if(speed < -40){//松开时向右快速滑动
                    // Previous boundary at or below scrollToX; speed is negative here, so time is
                    // negative, and scroll uses its absolute value for the step count.
                    int scrollTo = scrollToX/screenWidth_*screenWidth_;
                    int scrollDistance = scrollToX %screenWidth_;
                    float time = (float)(scrollDistance*2)/(speed);
                    float acceleration = scrollDistance*2/(time*time);
                    scroll(scrollToX, speed, scrollTo, time, -acceleration);
                    //page页码-1
                    if(currentPageIndex_>0){
                        currentPageIndex_--;
                    }
                    tv_.invalidate();
                }else if(distance > screenWidth_/2){//松开时左移超过一半时移动下一页
                    int scrollTo = (screenWidth_ + scrollToX)/screenWidth_*screenWidth_;
                    int scrollDistance = screenWidth_ - scrollToX %screenWidth_;
                    float time = scrollDistance/(screenWidth_/frequency_);
                    if(!(time > 0)){
                        time = (float)1;
                    }

                    int acceleration = (int) (scrollDistance*2/(time*time));
                    float speed1 =(acceleration)*time;

                    scroll(scrollToX, speed1, scrollTo, time, acceleration);//filpper 至下一页
                    //page页码+1
                    if(currentPageIndex_ < pageSize-1){
                        currentPageIndex_++;
                    }
                    tv_.invalidate();
                }
                else if(distance < -screenWidth_/2){//松开时右移超过一半时移动上一页
                    int scrollTo = scrollToX/screenWidth_*screenWidth_;
                    int scrollDistance = scrollToX %screenWidth_;
                    float time = scrollDistance/(screenWidth_/frequency_);
                    if(!(time > 0)){
                        time = (float)1;
                    }

                    int acceleration = (int) (scrollDistance*2/(time*time));
                    float speed1 =(acceleration)*time;

                    scroll(scrollToX, -speed1, scrollTo, time, -acceleration);//filpper 至上一页
                    //page页码-1
                    if(currentPageIndex_>0){
                        currentPageIndex_--;
                    }
                    tv_.invalidate();
                }
                else if(distance > 0){//松开时左移未超过一半时移动当前页
                    int scrollDistance=0;
                    int scrollTo =0;
                    // A short left drag goes back to the boundary at or below scrollToX, which is
                    // the page the drag left, so the page index is unchanged.
                    scrollTo = (scrollToX)/screenWidth_*screenWidth_;
                    scrollDistance = scrollToX %screenWidth_;
                    float time = scrollDistance/(screenWidth_/frequency_);
                    if(!(time > 0)){
                        time = (float)1;
                    }

                    int acceleration = (int) (scrollDistance*2/(time*time));
                    float speed1 =(acceleration)*time;
                    scroll(scrollToX, -speed1, scrollTo, time, -acceleration);//filpper 至当前页
                }else{//松开时右移未超过一半时移动当前页
                    int scrollDistance=0;
                    int scrollTo =0;
                    // A short right drag, or a final distance of 0, goes to the boundary strictly
                    // above. For example, with width 320 and a start at 320, a 100 px right drag
                    // leaves scrollToX at 220, which returns to (540/320)*320 = 320 over 100 px.
                    scrollTo = (scrollToX+screenWidth_)/screenWidth_*screenWidth_;
                    scrollDistance = screenWidth_ - scrollToX %screenWidth_;
                    float time = scrollDistance/(screenWidth_/frequency_);
                    if(!(time > 0)){
                        time = (float)1;
                    }

                    int acceleration = (int) (scrollDistance*2/(time*time));
                    float speed1 =(acceleration)*time;
                    scroll(scrollToX, speed1, scrollTo, time, acceleration);//filpper 至当前页
                }

            }
        }
        /**
         * One step's displacement under constant deceleration, speed - acceleration/2, rounded
         * half up. new BigDecimal throws NumberFormatException for NaN or infinite input, and
         * parseInt throws it for values beyond int range; either case yields 0.
         */
        private int moveDistance(float speed, float acceleration){

            int distance = 0;
            try {
                BigDecimal b = new BigDecimal(speed-acceleration/2);
                b = b.setScale(0, BigDecimal.ROUND_HALF_UP);
                distance = Integer.parseInt(b.toString());
            } catch (NumberFormatException e) {
                Utils.LogD("debug","NumberFormatException speed - acceleration/2 = "+(speed-acceleration/2));
            }
            return distance;
        }
        /**
         * Animates from scrollToX to scrollTo on a new thread in |(int)time|+1 steps, 25 ms apart,
         * each advancing by moveDistance before the speed drops by acceleration. Positions are
         * clamped at scrollTo on the side given by the starting speed's sign, and the last step
         * posts scrollTo itself, so the layout ends on the target even when rounding falls short.
         */
        protected void scroll(final int scrollToX, final float speed, final int scrollTo, final float time, final float acceleration){

            Thread td = new Thread(){
                public void run() {
                    int scrollx = scrollToX;
                    float spd = speed;
                    int t = Math.abs((int) time)+1;
                    for( ; t>0; t--){
                        try {
                            sleep(25);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        int scrollDt = scrollx+moveDistance(spd, acceleration);
                        Log.e("debug", "speed = "+spd+"; scrollDt = "+moveDistance(spd, acceleration));
                        //不越过目标位置
                        if (speed > 0) {
                            if (scrollDt > scrollTo) {
                                scrollDt = scrollTo;
                            }
                        } else if (scrollDt < scrollTo) {
                            scrollDt = scrollTo;
                        }

                        Log.e("debug", "speed = "+spd+"; scrollDt = "+scrollDt);
                        scroll(scrollDt);

                        if(t==1){
                            scroll(scrollTo);
                        }else{

                            scroll(scrollDt);
                        }
                        spd = spd-acceleration;
                        scrollx = scrollDt;
                    }
                }
            };
            td.start();
        }

        /**
         * View changes must happen on the UI thread, so each position is posted to the activity
         * instead of calling scrollTo from the animation thread.
         */
        private void scroll(final int scrollDt){
            getActivity().runOnUiThread(new Runnable(){
                public void run() {
                    scrollTo(scrollDt, 0);
                }
            });
        }
    };
    /**
     * Page indicator that draws one dot per page in a row, using a different image for the current
     * page.
     */
    class TV extends TextView{//文本组件对象

        public TV(Context context) {
            super(context);
            if(otherPageImg_==null){
                otherPageImg_ = BitmapFactory.decodeResource(getResources(), R.drawable.piont_none);
            }
            if(currentPageImg_==null){
                currentPageImg_ = BitmapFactory.decodeResource(getResources(), R.drawable.piont_using);
            }
        }
        protected void onDraw(Canvas canvas){//重写重画方法
            Paint paint_ = new Paint();
            int x = 0;
            // Dots are 32 px apart, and x centres their left edges on the screen's middle: 3 pages
            // on a 480 px screen give 208, 240 and 272, and 4 pages give 192 to 288.
            if(pageSize%2==0){
                x = CGBUtils.screenWidth_/2 - pageSize/2*32+16;
            }else{
                x = CGBUtils.screenWidth_/2 - pageSize/2*32;
            }
            for(int i=0;i<pageSize;i++){
                if(currentPageIndex_==i){
                    canvas.drawBitmap(currentPageImg_, i*32+x, 0, paint_);
                }else{
                    canvas.drawBitmap(otherPageImg_, i*32+x, 0, paint_);
                }
            }
            // A StackOverflowError from the text drawing is caught, and a redraw is requested
            // instead of letting it propagate.
            try {
                super.onDraw(canvas);
            }  catch (StackOverflowError se){

                invalidate();
                se.printStackTrace();
            }
        }

    }

    /**
     * The real Android view; its constructor requires an EMPView context and stores it in empView.
     */
    public class MyLPAbsoluteLayoutScroll extends LPLayout.MyLPLayout {

        public MyLPAbsoluteLayoutScroll(Context context) {
            super(context);
            empView = (EMPView)context;
        }
        @Override
        public Component composited()
        {
            return LPAbsoluteLayoutScroll.this;
        }
        /**
         * Builds the indicator and places it: a "0" login status puts it at scaled 305 (280 on the
         * listed device builds), "no" mode at 355 and other modes at 330. tv_ is created on every
         * call, so inertiaScroll can invalidate it, but it is added only when pageSize > 1.
         */
        public void initView(){

            tv_ = new TV(empView);
            tv_.setGravity(Gravity.CENTER_HORIZONTAL);
            tv_.setLayoutParams(new LinearLayout.LayoutParams(CGBUtils.screenWidth_,CGBUtils.getSystemScaledValue(10)));
            if(empView.loginStatus_!=null&&empView.loginStatus_.equals("0")){
                int top = 305;
                if("M040".equals(Build.MODEL) && "mx2".equals(Build.DEVICE) && "meizu_mx2".equals(Build.PRODUCT)
                        || "mx3".equals(Build.DEVICE) && "meizu_mx3".equals(Build.PRODUCT))
                    top=280;
                tv_.setLayoutParams(new AbsoluteLayout.LayoutParams(CGBUtils.screenWidth_,CGBUtils.getSystemScaledValue(10),0,Utils.getScaledValueY(top)));
            }else if(showPage_.equals("no")){
                tv_.setLayoutParams(new AbsoluteLayout.LayoutParams(CGBUtils.screenWidth_,CGBUtils.getSystemScaledValue(10),0,Utils.getScaledValueY(355)));
            }
            else{
                tv_.setLayoutParams(new AbsoluteLayout.LayoutParams(CGBUtils.screenWidth_,CGBUtils.getSystemScaledValue(10),0,Utils.getScaledValueY(330)));
            }
            //page如果有两个及以上页码大于1则 加载进去
            if(tv_!=null&&pageSize>1){
                addView(tv_);
            }

        }
    }
}
