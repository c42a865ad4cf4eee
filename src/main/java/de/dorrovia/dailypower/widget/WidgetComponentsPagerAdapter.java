/*
 * Feeds the pager on the widget configuration screen, with one page per string in the list. Each
 * page inflates widget_configure_component, and binding writes the string at that position into
 * the page's text view. The page count is always the current size of the list.
 */
package de.dorrovia.dailypower.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.dorrovia.dailypower.R;

import java.util.List;

/**
 * Handles view pager in widget configuration.
 */
public class WidgetComponentsPagerAdapter extends
        RecyclerView.Adapter<WidgetComponentsPagerAdapter.ViewPagerViewHolder> {

    private final List<String> components;

    public WidgetComponentsPagerAdapter(List<String> components) {
        // The list is kept by reference, not copied, so the caller's later changes decide what is
        // bound.
        this.components = components;
    }

    @Override
    public ViewPagerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View root = inflater.inflate(R.layout.widget_configure_component, parent, false);

        return new ViewPagerViewHolder(root);
    }

    @Override
    public void onBindViewHolder(ViewPagerViewHolder holder, int position) {
        holder.setComponentText(components.get(position));
    }

    @Override
    public int getItemCount() {
        return components.size();
    }

    /**
     * Holds pager content.
     */
    static class ViewPagerViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvComponent;

        public ViewPagerViewHolder(View itemView) {
            super(itemView);

            // The text view is looked up once per holder and reused every time the holder is bound
            // again.
            tvComponent = itemView.findViewById(R.id.widget_configure_component_text);
        }

        public void setComponentText(String text) {
            tvComponent.setText(text);
        }
    }
}
