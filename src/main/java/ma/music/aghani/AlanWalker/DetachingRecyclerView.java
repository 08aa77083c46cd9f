/*
 * A RecyclerView that gives up its adapter as soon as it leaves the window, so a detached list no
 * longer keeps the adapter or its item views attached to it.
 */
package ma.music.aghani.AlanWalker;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the current item views instead of keeping them
        // for a later adapter.
        swapAdapter(null, true);
    }
}
