/*
 * Starts a fling. It builds a decelerating Scroller on the animation and starts it scrolling from
 * the origin by the given deltas over the animation's duration. It then posts the animation itself
 * onto its view to run on the UI queue.
 */
package unnamed;

import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.zalnolia.tools.animation.FlingAnimation;

public class FlingStartTask implements Runnable
{
	private final int deltaX;
	private final int deltaY;
	final FlingAnimation animation;
	
	public FlingStartTask(FlingAnimation animation, int deltaX, int deltaY)
	{
		this.animation = animation;
	    this.deltaX = deltaX;
	    this.deltaY = deltaY;
	}
	
	@Override
	public void run()
	{
	    // Initialize Scroller
		FlingAnimation.setScroller(animation, new Scroller(FlingAnimation.getContext(animation), new DecelerateInterpolator()) );
			
		// The scroll starts at (0,0), so deltaX and deltaY are distances rather than end points;
		// for example, deltaX 300 ends at x 300.
		FlingAnimation.getScroller(animation).startScroll(0, 0, deltaX, deltaY, 
	                                                                        FlingAnimation.getDuration(animation));
	    // Start Animation
		FlingAnimation.getView(animation).post(animation);
			
			
	}
}
