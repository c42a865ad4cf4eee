/*
 * Binds submitted verses into cards for the admin list on top of LoadingAdapter. inflateLayout
 * creates each card, and initializeViews fills in the date, the content, the reference and the
 * submitter line from the holder's verse. It then returns the card root view to the base adapter.
 */
package de.dorrovia.dailypower.fragments.admin;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.adapters.LoadingAdapter;
import de.dorrovia.dailypower.dates.DateManager;
import de.dorrovia.dailypower.verses.Verse;

import java.util.List;

public class SubmittedVersesAdapter extends LoadingAdapter<Verse> {

	private final Activity activity;
	private final DateManager dateManager;

	SubmittedVersesAdapter(RecyclerView recyclerView, List<Verse> verseArrayList,
						   final Activity activity) {
		super(recyclerView, verseArrayList, activity);
		this.activity = activity;
		this.dateManager = new DateManager();
	}

	@Override
	public View initializeViews(ItemViewHolder holder) {
		View card = holder.getRootView();
		setUpViews(card, holder.getItem());
		// The returned view is the card's root, not the whole inflated item.
		return card.findViewById(R.id.mcv_verse_card_root);
	}

	private void setUpViews(View card, Verse verse) {
		setUpDateText(card, verse.getDate());

		TextView content = card.findViewById(R.id.verse_card_tv_content);
		setTextViewText(content, verse.getContent());

		TextView reference = card.findViewById(R.id.verse_card_tv_reference);
		setTextViewText(reference, verse.getReference());

		TextView username = card.findViewById(R.id.verse_card_submitted_tv_username);
		setTextViewText(username, createUsernameText(verse));
	}

	private String createUsernameText(Verse verse) {
		// Author id alone when there is no author name, otherwise id, " - " and the name. For
		// example, id 42 with no author gives "42".
		return verse.getAuthorId()
				+ (verse.getAuthor() == null ? ""
				: " - " + verse.getAuthor());
	}

	private void setUpDateText(View card, String verseDate) {
		TextView dateTextView = card.findViewById(R.id.verse_card_tv_date);
		// The stored verse date is turned into the extended display form, using the activity for
		// resources.
		String extendedDate = dateManager.convertToExtendedDisplayableDateString(activity, verseDate);
		dateTextView.setText(extendedDate);
	}

	private void setTextViewText(TextView textView, String string) {
		textView.setText(string);
	}

	@Override
	public View inflateLayout(ViewGroup parent) {
		// attachToRoot is false because RecyclerView attaches item views itself.
		return LayoutInflater.from(this.activity).inflate(R.layout.verse_card_submitted, parent, false);
	}

}
