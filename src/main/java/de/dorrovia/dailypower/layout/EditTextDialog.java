/*
 * Builds and shows a dialog with one line of text input. The Builder gathers the context,
 * listener, texts and input type, and create copies them into a dialog object whose fields never
 * change. Each showDialog call inflates a new view and a new dialog, and both ways of confirming
 * end in submitInput.
 */
package de.dorrovia.dailypower.layout;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;

import de.dorrovia.dailypower.R;

/**
 * A dialog that asks for a single line of text. Built with {@link Builder}; the text reaches the
 * listener when the user confirms, either with the OK button or the keyboard's done action.
 * Cancelling calls nothing.
 */
public class EditTextDialog {

    private final Context context;
    private final InputTextListener listener;
    private final String title;
    private final String message;
    private final String hint;
    private final int inputType;

    /**
     * Values are copied when create is called, so setters called on the Builder afterwards do not
     * change this dialog.
     */
    private EditTextDialog(Builder builder) {
        this.context = builder.context;
        this.listener = builder.listener;
        this.title = builder.title;
        this.message = builder.message;
        this.hint = builder.hint;
        this.inputType = builder.inputType;
    }

    public void showDialog() {
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(context);
        // Inflating with the builder's context gives the view the dialog's Material theme; the
        // root is null because the dialog supplies the parent when setView is used.
        View view = LayoutInflater.from(dialogBuilder.getContext()).inflate(R.layout.dialog_edit_text, null);
        TextInputLayout tilInput = view.findViewById(R.id.dialog_edit_text_til);
        EditText etInput = view.findViewById(R.id.dialog_edit_text_et);
        tilInput.setHint(hint);
        etInput.setInputType(inputType);

        // The dialog is only created here, not shown, so the editor listener below can refer to
        // it; it is shown at the end of the method.
        AlertDialog dialog = dialogBuilder
                .setTitle(title)
                .setMessage(message)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dia, which) -> submitInput(etInput))
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        // The done key is not a dialog button, so the dialog is dismissed here. Returning true
        // consumes the action; other actions return false and keep their default handling.
        etInput.setOnEditorActionListener((textView, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                dialog.dismiss();
                submitInput(etInput);
                return true;
            }
            return false;
        });

        // Opens the keyboard together with the dialog, ready for typing.
        etInput.requestFocus();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.show();
    }

    /**
     * The text goes on as entered, without trimming.
     */
    private void submitInput(EditText etInput) {
        // The listener is called without a null check, so the Builder must be given a non-null
        // one.
        listener.onInputTextSubmitted(etInput.getText().toString());
    }

    public interface InputTextListener {

        void onInputTextSubmitted(@NonNull String inputText);
    }

    public static class Builder {

        private final Context context;
        private final InputTextListener listener;
        private String title;
        private String message;
        private String hint;
        /**
         * Plain text is the input type when setInputType is never called.
         */
        private int inputType = InputType.TYPE_CLASS_TEXT;

        public Builder(Context context, InputTextListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setHint(String hint) {
            this.hint = hint;
            return this;
        }

        /**
         * Takes the flags of {@link InputType}, e.g. TYPE_CLASS_NUMBER for digits only.
         */
        public Builder setInputType(int inputType) {
            this.inputType = inputType;
            return this;
        }

        public EditTextDialog create() {
            return new EditTextDialog(this);
        }
    }
}
