package de.dorrovia.dailypower.fragments.submit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.textfield.TextInputLayout;

import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.storage.SharedPreferencesManager;
import de.dorrovia.dailypower.verses.Reference;
import de.dorrovia.dailypower.verses.Verse;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fragment to fill out a verse.
 */
public class SubmitVersesDetails extends Fragment {

    private TextInputLayout tilContent, tilReferenceBook,
            tilReferenceChapter, tilReferenceVerses;
    private EditText etContent, etReferenceChapter, etReferenceVerses,
            etTranslation, etAuthor;
    private AutoCompleteTextView etReferenceBook;
    private TextView tvError;

    private Verse verse;
    private InputMethodManager keyboard;
    private String mode;
    private SharedPreferencesManager prefs;
    private boolean isGerman, submitAsAdmin;

    /**
     * Creates a new instance for the fragment and passes a given {@link de.dorrovia.dailypower.verses.Verse}
     * and the current mode to the object {@link Bundle}.
     *
     * @param verse the current verse to add
     * @param mode  current mode of the submit fragment
     * @return fragment instance
     */
    static SubmitVersesDetails newInstance(Verse verse, String mode) {
        SubmitVersesDetails fragment = new SubmitVersesDetails();
        Bundle args = new Bundle();
        args.putSerializable("VERSE", verse);
        args.putString("MODE", mode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called when the fragment is created.
     * Initializes the fields.
     *
     * @param savedInstanceState current instance state
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs here because mode, verse and isGerman must be known before onCreateView builds the
        // layout.
        initializeFields();
    }

    /**
     * Initializes the fields of the fragment.
     */
    private void initializeFields() {
        prefs = new SharedPreferencesManager(getContext());
        // Read once per creation. The language decides the content hint, the focus order and
        // whether the translation is shown.
        isGerman = prefs.isTranslationGermanLanguage();
        captureInputVerse();
        captureInputMode();
        initializeKeyboard();
    }

    /**
     * If exists, the verse will be captured from the arguments
     * and instantiate the { @link Verse} field.
     */
    private void captureInputVerse() {
        if (getArguments() != null) {
            verse = (Verse) getArguments().getSerializable("VERSE");
        } else {
            verse = null;
        }
    }

    /**
     * If exists, the mode will be captured from the arguments
     * and instantiate the { @link String} mode field.
     */
    private void captureInputMode() {
        if (getArguments() != null) {
            mode = getArguments().getString("MODE");
        } else {
            mode = null;
        }
    }

    /**
     * Initializes the keyboard manager used to hide the keyboard.
     */
    private void initializeKeyboard() {
        keyboard = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Creates the layout for the fragment,
     * adds dynamic content and fills out some input fields.
     *
     * @param inflater           inflater to inflate the layout into the view
     * @param container          contains all views of the parent
     * @param savedInstanceState current save instance state of the app
     * @return the view of the inflated layout
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_submit_verse_details,
                container, false);
        setUpLayout(rootView);
        // Runs after setUpLayout because filling needs the views found there.
        fillOutInputFieldsFromCorrectSource();
        return rootView;
    }

    /**
     * Calls the structured methods to set up the different elements of the page.
     *
     * @param rootView the view to add the listener to
     */
    private void setUpLayout(View rootView) {
        setUpVerseContent(rootView);
        setUpReferenceBook(rootView);
        setUpReferenceChapter(rootView);
        setUpReferenceVerses(rootView);
        setUpReferenceError(rootView);
        setUpTranslation(rootView);
        setUpAuthor(rootView);
        setUpClearButton(rootView);
        setUpContinueButton(rootView);
        setUpAdminView(rootView);
    }

    /**
     * Adds the text input layout and edit text for the verse. If app
     * translation is not from German set a hint with English suggestion.
     *
     * @param rootView the view to find the element by id
     */
    private void setUpVerseContent(View rootView) {
        tilContent = rootView.findViewById(R.id.til_submit_content);
        etContent = rootView.findViewById(R.id.et_submit_content);

        if (!isGerman) {
            tilContent.setPlaceholderText(
                    getString(R.string.submit_verse_en));
        }
    }

    /**
     * Adds the text input layout and auto complete text for the verse reference
     * book. The auto complete text is created for the different bible books
     *
     * @param rootView the view to find the element by id
     */
    private void setUpReferenceBook(View rootView) {
        tilReferenceBook = rootView.findViewById(R.id.til_submit_reference_book);
        etReferenceBook = rootView.findViewById(R.id.submit_reference_book);
        // Book suggestions appear after the first typed character.
        etReferenceBook.setThreshold(1);

        String[] bibleBooks = prefs.getBibleBooks();
        // Without an attached activity no adapter is set, and the field works without suggestions.
        if (getActivity() != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.select_dialog_item,
                    bibleBooks);
            etReferenceBook.setAdapter(adapter);
        }
    }

    /**
     * Adds the text input layout and edit text for the verse reference
     * chapter.
     *
     * @param rootView the view to find the element by id
     */
    private void setUpReferenceChapter(View rootView) {
        tilReferenceChapter = rootView.findViewById(R.id.til_submit_reference_chapter);
        etReferenceChapter = rootView.findViewById(R.id.submit_reference_chapter);
    }

    /**
     * Adds the text input layout and edit text for the verse reference
     * verses. If the app language is not from German, a next focus
     * id is added to jump from this position directly to the author.
     *
     * @param rootView the view to find the element by id
     */
    private void setUpReferenceVerses(View rootView) {
        tilReferenceVerses = rootView.findViewById(R.id.til_submit_reference_verses);
        etReferenceVerses = rootView.findViewById(R.id.submit_reference_verses);

        // Non-German users jump from the verses straight to the author, past the translation
        // field.
        if (!isGerman) {
            etReferenceVerses.setNextFocusDownId(R.id.et_submit_author);
        }
    }

    /**
     * Adds the text view for displaying error messages at the reference layout.
     *
     * @param rootView the view to find the element by id
     */
    private void setUpReferenceError(View rootView) {
        tvError = rootView.findViewById(R.id.tv_submit_error);
    }

    /**
     * Adds the edit text to display the translation of the verse. The translation
     * is only shown if you have admin rights or the app translation is German.
     *
     * @param rootView the view to find the element by id
     */
    private void setUpTranslation(View rootView) {
        etTranslation = rootView.findViewById(R.id.submit_translation);
        if (showTranslation()) {
            rootView.findViewById(R.id.cv_submit_translation).setVisibility(View.VISIBLE);
        }
    }

    private boolean showTranslation() {
        return prefs.isAdmin() || isGerman;
    }

    /**
     * Sets the edit text for the author of the verse.
     * Sets a key listener which hides the keyboard when enter is pressed.
     *
     * @param rootView the view to find the element by id
     */
    private void setUpAuthor(final View rootView) {
        etAuthor = rootView.findViewById(R.id.et_submit_author);
        etAuthor.setOnKeyListener((v, keyCode, event) -> {
            // Enter is consumed on both key down and key up, so it never inserts a newline or
            // moves focus. It only hides the keyboard.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                hideKeyboard();
                return true;
            }
            return false;
        });
    }

    /**
     * Creates a button to clear all information.
     *
     * @param rootView the view to find the element by id
     */
    private void setUpClearButton(View rootView) {
        Button btnClearVerse = rootView.findViewById(R.id.submit_btn_clear);
        btnClearVerse.setOnClickListener(v -> clearAllVerseDetails());
    }

    /**
     * Sets a button to continue and set the page.
     * In addition, the keyboard is hide.
     *
     * @param rootView the view to find the element by id
     */
    private void setUpContinueButton(View rootView) {
        Button btnContinue = rootView.findViewById(R.id.submit_btn_continue);
        btnContinue.setOnClickListener(v -> {
            hideKeyboard();
            changePage();
        });
    }

    /**
     * Creates an intent to broadcast the information that the current page should
     * be changed.
     */
    private void changePage() {
        Intent intent = new Intent("CHANGE_PAGE");
        // Index 1 is the page after this one. The image page sends 0 to come back here.
        intent.putExtra("CHANGE_PAGE_NUMBER", CreateVerses.IMAGE_SELECTION_PAGE);
        sendBroadcast(intent);
    }

    private void sendBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
    }

    /**
     * Adds a layout which displays that the verse should be submit as an admin or not.
     * It is only displayed if the user is admin and if the current mode is
     * MODE_SUBMIT_VERSE.
     *
     * @param rootView the view to find the element by id
     */
    private void setUpAdminView(View rootView) {
        // Admins default to submitting as admin. Outside MODE_SUBMIT_VERSE no checkbox is shown,
        // so an admin's verse keeps this true. Non-admins always stay false.
        this.submitAsAdmin = prefs.isAdmin();
        // mode comes only from the arguments, so this needs a fragment built by newInstance with a
        // non-null mode. The checkbox is offered only to admins submitting a new verse, and it
        // then overrides the default set above.
        if (submitAsAdmin && mode.equals("MODE_SUBMIT_VERSE")) {
            rootView.findViewById(R.id.submit_cv_as_admin).setVisibility(View.VISIBLE);
            ((CheckBox) rootView.findViewById(R.id.submit_cb_as_admin))
                    .setOnCheckedChangeListener((buttonView, isChecked) ->
                            submitAsAdmin = isChecked);
        }
    }

    /**
     * Clears all given details by empty all the edit text and if there is no given
     * verse the stored verse to submit is cleared.
     */
    void clearAllVerseDetails() {
        etContent.setText("");
        etReferenceBook.setText("");
        etReferenceChapter.setText("");
        etReferenceVerses.setText("");
        etTranslation.setText("");
        etAuthor.setText("");
        // A verse passed in is only emptied on screen, and the stored draft is kept.
        if (!isVerseSetFromOutside()) {
            prefs.clearVerseToSubmit();
        }
    }

    /**
     * Checks the current given input for the verse.
     *
     * @return true if all input are valid; else false
     */
    boolean checkInput() {
        // Errors from the previous check are cleared first, so a corrected field does not keep its
        // old message.
        tilContent.setError(null);
        tvError.setVisibility(View.GONE);

        // Checks run in field order and stop at the first failure, so only one error shows at a
        // time. The order is content, then book, chapter and verses, then the verse format.
        if (TextUtils.isEmpty(etContent.getText().toString())) {
            tilContent.setError(getString(R.string.submit_field_required));
            return false;
        } else if (markEmptyReference(tilReferenceBook)
                || markEmptyReference(tilReferenceChapter)
                || markEmptyReference(tilReferenceVerses)) {
            return false;
        } else {
            return patternMatches(etReferenceVerses.getText().toString());
        }
    }

    /**
     * Hides the current keyboard after user interaction.
     */
    void hideKeyboard() {
        keyboard.hideSoftInputFromWindow(etContent.getWindowToken(), 0);
    }

    /**
     * Creates a new verse object and sets the date, content, reference,
     * translation, author, author id and whether it is submitted as admin.
     */
    Verse createVerseToSubmit() {
        // The date is carried over from a verse passed in. A new draft has none.
        String date = verse == null ? null : verse.getDate();

        Reference reference = new Reference(
                etReferenceBook.getText().toString(),
                etReferenceChapter.getText().toString(),
                etReferenceVerses.getText().toString());


        return new Verse.VerseBuilder()
                .date(date)
                .content(etContent.getText().toString())
                .reference(reference.toString())
                .translation(etTranslation.getText().toString())
                .author(etAuthor.getText().toString())
                .authorId(mode.equals("MODE_SUBMIT_VERSE") ?
                        prefs.getUsername() : verse.getAuthorId())
                .submitAsAdmin(submitAsAdmin)
                .build();
    }

    /**
     * Stores the new created verse to the shared preferences.
     */
    private void storeVerseToSubmit() {
        // Only the user's own draft is persisted. When a verse came in from outside, pausing never
        // overwrites the stored draft with it.
        if (!isVerseSetFromOutside()) {
            prefs.storeVerseToSubmit(createVerseToSubmit());
        }
    }

    /**
     * Checks if the given text input layout is empty.
     * If it is empty it shows an error message.
     *
     * @param tilReference text input layout to check
     * @return true if the text input layout is empty; else false
     */
    private boolean markEmptyReference(TextInputLayout tilReference) {
        if (TextUtils.isEmpty(tilReference.getEditText().getText().toString())) {
            // All three reference fields share the single error text below them instead of their
            // own layout errors.
            showReferenceError(getString(R.string.submit_fields_required));
            return true;
        }
        return false;
    }

    /**
     * Validates the given verse for the given pattern.
     *
     * @param verse the verse to validate
     * @return true if the verse to validate matches the pattern; else false
     */
    private boolean patternMatches(String verse) {
        // Matches verse numbers joined by '-' or '+'. For example, "16", "3-5" and "1+4-6" match,
        // but "3, 5", "3 - 5" and "3-" fail. matches() already has to cover the whole input.
        Matcher matcher = Pattern.compile("(\\d+[-+])*\\d+$").matcher(verse);

        if (matcher.matches()) {
            return true;
        } else {
            showReferenceError(getString(R.string.input_match_failed));
            return false;
        }
    }

    /**
     * Displays a reference error message.
     *
     * @param txt the message to set
     */
    private void showReferenceError(String txt) {
        tvError.setText(txt);
        tvError.setVisibility(View.VISIBLE);
    }

    /**
     * Fills out the input fields from the correct source.
     * If the admin activity calls the detail page the verse
     * can be set from outside of the activity. Otherwise the verse
     * to submit from the shared preferences should display to the user.
     */
    private void fillOutInputFieldsFromCorrectSource() {
        // A verse passed in takes precedence over the stored draft, so editing someone's verse
        // never shows the user's unfinished one.
        if (isVerseSetFromOutside()) {
            fillOutInputFields(verse);
        } else {
            fillOutInputFields(prefs.getVerseToSubmit());
        }
    }

    /**
     * Fills out the input fields of the detail layout.
     * Splits the reference into the different parts of the reference and displays the translation
     * if the user is admin or the translation is in German.
     *
     * @param verse contains all information to display
     */
    private void fillOutInputFields(Verse verse) {
        etContent.setText(verse.getContent());

        // The single reference string is split back into book, chapter and verses for the three
        // fields.
        Reference reference = verse.splitReference();
        etReferenceBook.setText(reference.getBook());
        etReferenceChapter.setText(reference.getChapter());
        etReferenceVerses.setText(reference.getVerses());

        // When the translation is not shown the field stays empty, so createVerseToSubmit then
        // sends an empty translation.
        if (showTranslation()) {
            etTranslation.setText(verse.getTranslation());
        }
        etAuthor.setText(verse.getAuthor());
    }

    private boolean isVerseSetFromOutside() {
        return verse != null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause so a draft survives leaving the screen. It reads the input fields,
        // which still exist at this point.
        storeVerseToSubmit();
        hideKeyboard();
    }
}
