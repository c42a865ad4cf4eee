/*
 * Binds a list of info messages to cards in a RecyclerView. Each card shows a formatted date, a
 * title and HTML content with clickable links, and fades in the first time its position is reached
 * while scrolling down. The adapter keeps a reference to the caller's list rather than copying it,
 * so the owner changes that list and then sends the matching notify call. Card taps go to the
 * listener together with the message currently bound to that card.
 */
package de.dorrovia.dailypower.fragments.infomessages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.dates.DateManager;
import de.dorrovia.dailypower.infomessage.InfoMessage;

import java.util.List;

public class InfoMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final List<InfoMessage> infoMessages;
    private final InfoMessageClickListener listener;
    /**
     * Highest position animated so far; starting at -1 lets position 0 animate on its first bind.
     */
    private int lastAnimatedPosition = -1;

    InfoMessageAdapter(Context context, List<InfoMessage> infoMessages, InfoMessageClickListener listener) {
        this.context = context;
        this.infoMessages = infoMessages;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.info_message_card, parent, false);
        return new InfoMessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates InfoMessageViewHolder
        // instances.
        InfoMessageViewHolder infoMessageViewHolder = (InfoMessageViewHolder) holder;
        InfoMessage infoMessage = infoMessages.get(position);
        infoMessageViewHolder.setInfoMessage(infoMessage);
        startAnimation(infoMessageViewHolder.getRootView(), position);
    }

    private void startAnimation(View v, int position) {
        // Only positions past the highest one animated so far fade in. After binding 0 to 4,
        // scrolling back to 2 shows no animation, while 5 still fades in.
        if (position > lastAnimatedPosition) {
            v.startAnimation(
                    AnimationUtils.loadAnimation(context, android.R.anim.fade_in)
            );
            lastAnimatedPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        return infoMessages.size();
    }

    @SuppressLint("NonConstantResourceId")
    public class InfoMessageViewHolder extends RecyclerView.ViewHolder {

        private CardView cvRoot;
        private TextView tvDate;
        private TextView tvTitle;
        private TextView tvContent;

        /**
         * Message currently bound to this card. The click lambda reads this field at tap time, so
         * a recycled card reports its new message, not the one it was created with.
         */
        private InfoMessage infoMessage;

        InfoMessageViewHolder(View view) {
            super(view);
            initializeFields(view);
        }

        private void initializeFields(View v) {
            cvRoot = v.findViewById(R.id.mcv_info_message_card_root);
            cvRoot.setOnClickListener(view -> listener.onInfoMessageClick(view, infoMessage));

            tvDate = v.findViewById(R.id.info_card_tv_date);
            tvTitle = v.findViewById(R.id.info_card_tv_title);
            tvContent = v.findViewById(R.id.info_card_tv_content);
        }

        void setInfoMessage(InfoMessage infoMessage) {
            this.infoMessage = infoMessage;

            tvDate.setText(
                    new DateManager().convertToExtendedDisplayableDateString(context, infoMessage.getDate())
            );
            tvTitle.setText(infoMessage.getTitle());
            // The content is parsed as HTML, and the link movement method makes the links in it
            // respond to taps.
            tvContent.setText(Html.fromHtml(infoMessage.getContent()));
            tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        }

        private CardView getRootView() {
            return cvRoot;
        }
    }

    public interface InfoMessageClickListener {
        void onInfoMessageClick(View view, InfoMessage infoMessage);
    }
}
