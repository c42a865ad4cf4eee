/*
 * Builds a dialog with a seek bar for the reading font size, along with a sample text and a size
 * label that follow the bar. Each move of the bar saves the new size to preferences at once and
 * reports it to the listener passed to show, so the OK button has nothing left to apply. The view
 * is inflated and filled from the stored size in the constructor. show must be called to set the
 * listener before the user can move the bar.
 */
package de.dorrovia.dailypower.fragments.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.storage.SharedPreferencesManager;

public class AdjustFontSizeDialog implements SeekBar.OnSeekBarChangeListener {

    /**
     * Seek bar progress starts at 0 while font sizes start at this offset. A stored size of 16
     * sets progress 6, and progress 6 maps back to 16.
     */
    private static final int TEXT_SIZE_OFFSET = 10;

    private final Context context;
    private final SharedPreferencesManager prefs;
    private final AlertDialog.Builder builder;
    private TextView tvFontSizeIndicator;
    private TextView tvSampleText;
    private OnFontSizeChangeListener listener;

    AdjustFontSizeDialog(Context context) {
        this.context = context;
        this.prefs = new SharedPreferencesManager(context);
        this.builder = new MaterialAlertDialogBuilder(context)
                .setTitle(context.getString(R.string.settings_adjust_font_size))
                .setView(setUpView())
                .setPositiveButton(context.getString(R.string.okay), (dialog, which) -> {
                    // do nothing
                });
    }

    private View setUpView() {
        View view = inflateView();
        setUpFontSizeDialogSampleText(view);
        setUpFontSizeIndication(view);
        setUpSeekBar(view);
        return view;
    }

    private View inflateView() {
        // Inflated without a parent because the dialog provides the container for this view.
        return LayoutInflater.from(context).inflate(R.layout.settings_dialog_adjust_font_size, null);
    }

    private void setUpFontSizeDialogSampleText(View v) {
        tvSampleText = v.findViewById(R.id.settings_font_size_dialog_tv_sample_text);
        updateSampleTextFontSize(prefs.getFontSize());
    }

    private void setUpFontSizeIndication(View v) {
        tvFontSizeIndicator = v.findViewById(R.id.settings_font_size_dialog_tv_font_size_indicator);
        updateFontSizeIndicator(prefs.getFontSize());
    }

    private void setUpSeekBar(View v) {
        AppCompatSeekBar seekBar = v.findViewById(R.id.settings_font_size_dialog_seek_bar);
        // The progress is set before the listener is attached, so restoring the stored value
        // triggers neither a save nor a listener call.
        seekBar.setProgress(prefs.getFontSize() - TEXT_SIZE_OFFSET);
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int value = progress + TEXT_SIZE_OFFSET;
        updateSampleTextFontSize(value);
        updateFontSizeIndicator(value);
        saveUpdatedFontSize(value);

        this.listener.onFontSizeChanged(value);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // do nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // do nothing
    }

    private void updateSampleTextFontSize(int value) {
        // The single-argument setTextSize uses scaled pixels, so the value is a size in sp.
        tvSampleText.setTextSize(value);
    }

    private void updateFontSizeIndicator(int value) {
        tvFontSizeIndicator.setText(
                context.getString(R.string.settings_font_size_info, Integer.toString(value))
        );
    }

    private void saveUpdatedFontSize(int value) {
        prefs.setFontSize(value);
    }

    public void show(OnFontSizeChangeListener listener) {
        this.listener = listener;
        builder.show();
    }

    public interface OnFontSizeChangeListener {
        void onFontSizeChanged(int fontSize);
    }
}
