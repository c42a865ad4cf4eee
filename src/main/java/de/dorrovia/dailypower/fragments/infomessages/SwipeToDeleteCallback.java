/*
 * Lets the user delete an info message by swiping its card left or right. Dragging to reorder is
 * turned off, and a swipe passes the card's adapter position to the fragment's deleteItem.
 */
package de.dorrovia.dailypower.fragments.infomessages;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

    private final InfoMessages infoMessagesFragment;

    SwipeToDeleteCallback(InfoMessages infoMessagesFragment) {
        // Drag flags of 0 turn dragging off; the swipe flags allow both horizontal directions.
        super(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT);
        this.infoMessagesFragment = infoMessagesFragment;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        infoMessagesFragment.deleteItem(position);
    }
}
