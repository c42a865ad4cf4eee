/*
 * Shows the stored info messages in a list, lets the user swipe a card away to delete it, and
 * opens a verse screen in the hosting MainActivity when a card with a known state is tapped. The
 * fragment owns the list its adapter reads. Each view creation clears that list and refills it
 * from the database. Every insert or removal is followed by the matching adapter notification and
 * a refresh of the empty-state panel. Deletion first removes the database entry by the message's
 * date and then removes the list entry at the swiped position.
 */
package de.dorrovia.dailypower.fragments.infomessages;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.dorrovia.dailypower.MainActivity;
import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.infomessage.InfoMessage;
import de.dorrovia.dailypower.infomessage.InfoMessageDbManager;

import java.util.ArrayList;

public class InfoMessages extends Fragment implements InfoMessageAdapter.InfoMessageClickListener {

    /**
     * State values compared in onInfoMessageClick; tapping a message with any other state does
     * nothing.
     */
    private static final int INFO_MESSAGE_NO_MORE_VERSES = 2;
    private static final int INFO_MESSAGE_SUBMITTED_VERSES = 1;
    private static final String TAG = "InfoMessages";
    private InfoMessageDbManager infoMessageDb;
    private InfoMessageAdapter infoMessageAdapter;
    private ArrayList<InfoMessage> infoMessageList;
    private View rootView;

    public InfoMessages() {
    }

    public static InfoMessages newInstance() {
        return new InfoMessages();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeFields();
    }

    @Override
    public void onResume() {
        super.onResume();
        requireActivity().setTitle(getString(R.string.title_info_messages));
    }

    private void initializeFields() {
        infoMessageDb = new InfoMessageDbManager(getContext());
        infoMessageList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_info_messages_list, container, false);

        // Order matters here: the adapter must exist and rootView must be set before
        // loadInfoMessages notifies the adapter and toggles the empty-state panel. Clearing first
        // keeps the list from holding every message twice when this fragment instance builds its
        // view again.
        setUpLayout(rootView);
        clearInfoMessages();
        loadInfoMessages();
        return rootView;
    }

    private void setUpLayout(View v) {
        // This local RecyclerView shadows the field of the same name; the adapter is given
        // this.infoMessageList, the fragment's own list, which it shares from then on.
        RecyclerView infoMessageList = v.findViewById(R.id.rv_info_messages);
        infoMessageAdapter = new InfoMessageAdapter(getContext(), this.infoMessageList, this);
        infoMessageList.setLayoutManager(new LinearLayoutManager(getContext()));
        infoMessageList.setAdapter(infoMessageAdapter);

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeToDeleteCallback(this));
        itemTouchHelper.attachToRecyclerView(infoMessageList);
    }

    private void clearInfoMessages() {
        infoMessageList.clear();
    }

    private void loadInfoMessages() {
        ArrayList<InfoMessage> allMessages = infoMessageDb.getAllInfoMessages();

        // After clearInfoMessages this start is 0, so loading 3 messages notifies an insert at
        // positions 0 to 2.
        int positionStart = this.infoMessageList.size();
        this.infoMessageList.addAll(allMessages);

        infoMessageAdapter.notifyItemRangeInserted(
                positionStart, allMessages.size()
        );

        showNoInfoAlertIfNecessary();
    }

    void deleteItem(int position) {
        // The date is read before the list entry is removed; after the removal, the same position
        // points at the next message or past the end.
        infoMessageDb.deleteInfoMessage(infoMessageList.get(position).getDate());
        infoMessageList.remove(position);
        infoMessageAdapter.notifyItemRemoved(position);
        showNoInfoAlertIfNecessary();
    }

    private void showNoInfoAlertIfNecessary() {
        // Runs after every load and delete, so the panel appears when the last card is swiped away
        // and hides once messages exist.
        if (infoMessageList.isEmpty()) {
            showNoInfoMessageAvailable();
        } else {
            hideNoInfoMessageAvailable();
        }
    }

    private void hideNoInfoMessageAvailable() {
        rootView.findViewById(R.id.ll_error_verses).setVisibility(View.GONE);
    }

    private void showNoInfoMessageAvailable() {
        rootView.findViewById(R.id.ll_error_verses).setVisibility(View.VISIBLE);
        setUpErrorMessageView();
    }

    private void setUpErrorMessageView() {
        ((TextView) rootView.findViewById(R.id.tv_error_title)).setText(getString(R.string.error_no_info_message_title));
        ((TextView) rootView.findViewById(R.id.tv_error_message)).setText(getString(R.string.error_no_info_message_message));
        ((ImageView) rootView.findViewById(R.id.iv_error_image)).setImageResource(R.drawable.error_ic_no_info_message);
        // The shared error panel's retry button is hidden for this empty state.
        rootView.findViewById(R.id.btn_error_retry).setVisibility(View.GONE);
    }

    @Override
    public void onInfoMessageClick(View view, InfoMessage infoMessage) {
        int state = infoMessage.getState();
        switch (state) {
            case INFO_MESSAGE_SUBMITTED_VERSES:
                Log.i(TAG, "onInfoMessageClick: open admins submitted verses fragment");
                openAdminSubmittedVersesFragment();
                break;
            case INFO_MESSAGE_NO_MORE_VERSES:
                openSubmitVersesFragment();
                break;
        }
    }

    private void openAdminSubmittedVersesFragment() {
        ((MainActivity) requireActivity()).setAdminSubmittedVersesFragment();
    }

    private void openSubmitVersesFragment() {
        ((MainActivity) requireActivity()).setSubmitVerseFragment(null);
    }
}
