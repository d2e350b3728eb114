/*
 * Turns plain clicks on RecyclerView children into item clicks with adapter positions. addTo
 * registers the helper for child attach events, every attached child gets it as its click
 * listener, and onClick forwards the clicked view's adapter position to the single listener set
 * through setOnItemClickListener.
 */
package lantenex.finger.weightscnner;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ItemClickSupport_pos implements View.OnClickListener, RecyclerView.OnChildAttachStateChangeListener {
	
	private final RecyclerView mRecyclerView;
	private OnItemClickListener mOnItemClickListener;
	
	private ItemClickSupport_pos(RecyclerView recyclerView) {
		mRecyclerView = recyclerView;
		mRecyclerView.addOnChildAttachStateChangeListener(this);
	}
	
	public static ItemClickSupport_pos addTo(RecyclerView view) {
		return new ItemClickSupport_pos(view);
	}
	
	public ItemClickSupport_pos setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
		return this;
	}
	
	@Override
	public void onChildViewAttachedToWindow(View view) {
		view.setOnClickListener(this);
	}
	
	@Override
	public void onChildViewDetachedFromWindow(View view) {
	}
	
	@Override
	public void onClick(View v) {
		if (mOnItemClickListener != null) {
			// The position is looked up at click time, so it follows an item that moved after its
			// view was attached.
			mOnItemClickListener.onItemClicked(mRecyclerView, mRecyclerView.getChildAdapterPosition(v), v);
		}
	}
	
	public interface OnItemClickListener {
		void onItemClicked(RecyclerView recyclerView, int position, View v);
	}
	
}
