/*
 * Shows one question of an advanced-profile survey per fragment and records the user's answers in
 * a shared APConfig. The equipment questions followed by the personal questions form one list, and
 * pageIndex picks the question from it. onCreateView reads the arguments, builds the header and
 * renders that question's widgets into questionsContainer, keeping them in the three maps by
 * option or question id. Dropdown and yes-no answers are written as the user changes them; the
 * other types are collected when Next is pressed. Submitting sends the answers held in apConfig
 * and, on success, opens a new instance for pageIndex + 1 or, on the last page, returns to the
 * host.
 */
package app.profile;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.FragmentTransaction;

import com.eldaza.android.stringr.R;
import com.eldaza.android.stringr.model.entity.profile.APAnswer;
import com.eldaza.android.stringr.model.entity.profile.APConfig;
import com.eldaza.android.stringr.model.entity.profile.APOption;
import com.eldaza.android.stringr.model.entity.profile.APQuestion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.logs.StringrLogger;
import app.network.NetworkOperationObserver;
import app.network.ServerResult;
import app.requests.SubmitAnswersRequest;
import app.text.StringUtils;
import app.ui.ConfigurableForFragment;
import app.util.AppUtils;
import app.util.CollectionUtils;

public class AdvancedProfileFragment extends ScreenFragment
{
    /**
     * Implemented by the activity; onAttach rejects any context that lacks it. navigateBackTo is
     * called with a back-stack name when the survey finishes, and navigateBack when the back
     * button is pressed before the last page.
     */
    public interface AdvancedProfileHost
    {
        void navigateBackTo(String name);
        void navigateBack();
    }

    /**
     * Row that updateHeader fills with one dot per question; it is hidden together with the Next
     * button while a page transition animates.
     */
    LinearLayout dotsContainer;
    /**
     * Checkbox of each option on a "multiple" page, keyed by option id and read back by
     * saveMultipleChoiceAnswers. Each fragment renders one question, so these maps hold views of
     * the current page only.
     */
    Map optionViews = new HashMap<String, Object>();
    /**
     * Text input of each option, keyed by option id. It is filled on "multiple-input" pages and on
     * equipment "multiple" pages, where its visibility follows the option's checkbox.
     */
    Map optionInputs = new HashMap<String, Object>();
    /**
     * Text field of an "open-ended" question, keyed by question id.
     */
    Map questionViews = new HashMap<String, Object>();

    private TextView titleView;
    private TextView subtitleView;
    private LinearLayoutCompat questionsContainer;
    private TextView nextButton;
    private String profileHash;
    /**
     * Holds both question lists and the answers given so far. Answers are added, changed and
     * removed in place, and the answer list is sent on each submit.
     */
    private APConfig apConfig = null;
    /**
     * Zero-based index into getAllQuestions; indexes below the equipment-question count are
     * equipment pages.
     */
    private int pageIndex;

    private AdvancedProfileHost host;
    private ConfigurableForFragment configHolder;

    /**
     * Shows or hides the option's text input when its checkbox changes. Options without an input,
     * as on personal "multiple" pages, are left alone.
     */
    private void setOptionInputVisible(APOption apOption, CompoundButton buttonView, boolean isChecked) {
        View textField = (View) optionInputs.get(apOption.getId());
        if (textField != null) {
            textField.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Both buttons are set here, which fires the other button's listener. That listener passes the
     * same yes value, so its setChecked calls match the current states and the chain stops.
     * Example: tapping No gives isChecked true on No, which is negated to false, so Yes is
     * unchecked, No is checked and the answer value is false.
     */
    private void onYesNoAnswerChanged(RadioButton optionYes, RadioButton optionNo, APAnswer answer, APQuestion apQuestion, CompoundButton compoundButton, boolean isYesSelected) {
        optionYes.setChecked(isYesSelected);
        optionNo.setChecked(!isYesSelected);

        // The answer is created on the first choice, so a question the user never touches has no
        // answer in apConfig.
        if (answer == null) {
            answer = APAnswer.answerForQuestion(apQuestion, apConfig.getProviderId());
            apConfig.addAnswer(answer);
        }

        answer.setAnswerValue(isYesSelected);
    }

    private void onNextClicked(View button) {
        submitPage();
    }

    /**
     * Each option with an input gets an answer that holds its text as sub-info. A blank input
     * removes that option's answer, so clearing a field deletes a value saved before.
     */
    private void saveMultipleInputAnswers(APQuestion apQuestion) {
        for (APOption apOption : apQuestion.getOptionList()) {
            AppCompatEditText optionInput = (AppCompatEditText) optionInputs.get(apOption.getId());
            if (optionInput == null)
                continue;

            if (optionInput.getText() == null || StringUtils.isBlank(optionInput.getText().toString())) {
                apConfig.removeAnswerForOption(apQuestion, apOption.getId());
                continue;
            }

            APAnswer answer = apConfig.findAnswerForOption(apQuestion.getId(), apOption.getId());
            if (answer == null) {
                answer = APAnswer.answerForOption(apQuestion, apOption, apConfig.getProviderId());
                apConfig.addAnswer(answer);
            }

            answer.setSubInfo(optionInput.getText().toString());
        }
    }

    /**
     * Keeps apConfig in step with the checkboxes: a checked option gets or keeps an answer
     * carrying its keyword, and an unchecked one loses its answer. On equipment pages the option's
     * input text, blank included, is stored as sub-info.
     */
    private void saveMultipleChoiceAnswers(APQuestion apQuestion) {
        for (APOption apOption : apQuestion.getOptionList()) {
            CompoundButton optionButton = (AppCompatCheckBox) optionViews.get(apOption.getId());
            AppCompatEditText optionInput = (AppCompatEditText) optionInputs.get(apOption.getId());

            // An option without a checkbox is skipped and keeps whatever answer it had.
            if (optionButton == null) {
                StringrLogger.info("Not in the UI: apOption: " + apOption.getId() + " - " + apOption.getText());
                continue;
            }

            if (!optionButton.isChecked()) {
                apConfig.removeAnswerForOption(apQuestion, apOption.getId());
                continue;
            }

            APAnswer answer = apConfig.findAnswerForOption(apQuestion.getId(), apOption.getId());
            if (answer == null) {
                answer = APAnswer.answerForOption(apQuestion, apOption, apConfig.getProviderId());
                apConfig.addAnswer(answer);
            }

            answer.setAnswerKeyword(apOption.getKeyword());

            if (optionInput != null && optionInput.getText() != null) {
                answer.setSubInfo(optionInput.getText().toString());
            }
        }
    }

    /**
     * Stores the typed text as the question's answer text, and a blank field removes the answer. A
     * question with no field in questionViews is logged and nothing changes.
     */
    private void saveOpenEndedAnswer(APQuestion apQuestion) {
        EditText editText = (EditText) questionViews.get(apQuestion.getId());
        if (editText == null) {
            StringrLogger.info("Not in the UI: apQuestion: " + apQuestion.getId() + " - " + apQuestion.getTitle());
            return;
        }
        if (editText.getText() == null || StringUtils.isBlank(editText.getText().toString())) {
            apConfig.removeAnswerForQuestion(apQuestion.getId());
            return;
        }

        APAnswer answer = apConfig.findAnswerForQuestion(apQuestion);
        if (answer == null) {
            answer = APAnswer.answerForQuestion(apQuestion, apConfig.getProviderId());
            apConfig.addAnswer(answer);
        }
        answer.setAnswerText(editText.getText().toString());

    }

    /**
     * The keys written here are read back in onCreateView. goToNextPage builds each following page
     * this way, changing only the page index.
     */
    static AdvancedProfileFragment newInstance(String profileHash, APConfig apConfig, int pageIndex) {
        AdvancedProfileFragment fragment = new AdvancedProfileFragment();
        Bundle args = new Bundle();
        args.putSerializable("argumentHash", profileHash);
        args.putSerializable("argumentApConfig", apConfig);
        args.putInt("argumentPageNum", pageIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.advanced_profile_title_fragment);
    }

    @Override
    public boolean showsBackButton() {
        return true;
    }

    @Override
    public View.OnClickListener getRightBarButtonListener() {
        return null;
    }

    /**
     * The context must implement both AdvancedProfileHost and ConfigurableForFragment; if either
     * is missing, this throws before the view is created.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AdvancedProfileHost) {
            host = (AdvancedProfileHost) context;
        } else {
            throw new RuntimeException(context + " must implement AdvancedProfileHost");
        }

        if (context instanceof ConfigurableForFragment) {
            configHolder = (ConfigurableForFragment) context;
        } else {
            throw new RuntimeException(context + " must implement keyboardHolder");
        }
    }

    @Override
    public String getSubtitle(Context context) {
        return null;
    }

    /**
     * On the last page no further page is created; the host pops back past the "AAA1" entry that
     * ProfileFragment.showSurvey added. Every next page gets the same profileHash and apConfig with
     * pageIndex + 1.
     */
    private void goToNextPage() {
        if (isLastPage()) {
            host.navigateBackTo("AAA1");
            return;
        }

        Log.d("NEWSCAM", "set invisible.");

        // Example: with five questions, page 3 creates page 4, which isLastPage then treats as the
        // last one.
        final AdvancedProfileFragment page = newInstance(profileHash, apConfig, pageIndex + 1);

        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        // The first pair animates the new page in and this one out; the second pair plays when the
        // back stack is popped.
        transaction.setCustomAnimations(
                R.anim.slide_left,
                R.anim.slide_out_left,
                R.anim.slide_right,
                R.anim.slide_out_right
        );

        // The tag and back-stack name carry the index of the page being left, so going from page 0
        // to page 1 records ADVANCED_PROFILE_PAGE_0.
        transaction.replace(com.dorsara.streamer.R.id.container, page, "ADVANCED_PROFILE_PAGE_" + pageIndex);
        transaction.addToBackStack("ADVANCED_PROFILE_PAGE_" + pageIndex);

        transaction.commit();
    }

    /**
     * Answers are saved into apConfig before the request is built, so the request includes this
     * page's answers. The next page opens only from onSuccess, and the observer is tied to this
     * view's lifecycle.
     */
    private void submitPage() {
        saveCurrentAnswers();

        StringrLogger.info("SUBMIT PAGE " + pageIndex);
        new SubmitAnswersRequest(this.profileHash, this.apConfig.getAnswers())
                .submit(requireContext())
                .observe(getViewLifecycleOwner(), new NetworkOperationObserver(requireActivity()) {
                    @Override
                    protected void onSuccess(ServerResult result) {
                        super.onSuccess(result);
                        goToNextPage();
                    }
                });
    }

    /**
     * Dropdown and yes-no write to apConfig from their listeners as the user changes them, so
     * there is nothing to collect here. A "multiple" question without options, shown as a red
     * label in renderQuestion, has nothing to collect either. An unknown type still renders as a
     * red label in renderQuestion, but throws here when the page is submitted.
     */
    private void saveCurrentAnswers() {
        APQuestion question = getCurrentQuestion();
        switch (question.getType()) {
            case "multiple": {
                if (question.getOptionList() != null) {
                    saveMultipleChoiceAnswers(question);
                }
                break;
            }
            case "open-ended": {
                saveOpenEndedAnswer(question);
                break;
            }
            case "multiple-input": {
                saveMultipleInputAnswers(question);
                break;
            }
            case "dropdown":
            case "yes-no": {
                break;
            }
            default: {
                throw new RuntimeException("Invalid question type: " + question.getType());
            }
        }
    }

    /**
     * Requires 0 <= pageIndex < total question count; List.get throws otherwise.
     */
    private APQuestion getCurrentQuestion() {
        List<APQuestion> questions = getAllQuestions();
        return questions.get(pageIndex);
    }

    /**
     * Adds one checkbox per option, checked when apConfig already holds an answer for that option.
     * On equipment pages each checkbox is followed by a text input. The input is shown, with the
     * saved sub-info and any placeholder hint, only when an answer exists; checking the box later
     * reveals it through setOptionInputVisible.
     */
    private void addMultipleChoiceOptions(Context context, APQuestion apQuestion, boolean isEquipment) {

        for (APOption apOption : apQuestion.getOptionList()) {
            APAnswer answer = apConfig.findAnswerForOption(apQuestion.getId(), apOption.getId());

            AppCompatCheckBox optionButton = new AppCompatCheckBox(context);
            optionButton.setText(apOption.getText());
            optionButton.setChecked(answer != null);

            LinearLayoutCompat.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams(
                    LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                    LinearLayoutCompat.LayoutParams.WRAP_CONTENT
            );
            optionButton.setLayoutParams(layoutParams);
            optionButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                setOptionInputVisible(apOption, buttonView, isChecked);
            });
            optionViews.put(apOption.getId(), optionButton);

            questionsContainer.addView(optionButton);

            if (isEquipment) {
                AppCompatEditText optionInput = (AppCompatEditText) LayoutInflater.from(context).inflate(R.layout.view_advanced_profile_edit_text, questionsContainer, false);

                if (answer == null) {
                    optionInput.setVisibility(View.GONE);
                } else {
                    optionInput.setVisibility(View.VISIBLE);
                    if (!StringUtils.isBlank(apOption.getPlaceHolder())) {
                        optionInput.setHint(apOption.getPlaceHolder());
                    }
                    optionInput.setText(answer.getSubInfo());
                }

                optionInputs.put(apOption.getId(), optionInput);
                questionsContainer.addView(optionInput);
            }
        }
    }

    /**
     * Shows the options' texts in a spinner in option order, so the position passed to
     * onItemSelected is also the index into getOptionList.
     */
    private void addDropdownQuestion(Context context, APQuestion apQuestion) {
        Spinner select = (Spinner) LayoutInflater.from(context).inflate(R.layout.view_advanced_profile_spinner, questionsContainer, false);

        List<String> text = CollectionUtils.map(apQuestion.getOptionList(), APOption::getText);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, text);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        select.setAdapter(adapter);

        questionsContainer.addView(select);

        APAnswer answer = apConfig.findAnswerForQuestion(apQuestion);
        if (answer != null) {
            // Without a matching option the last option stays selected
            int selection = 0;
            for (int i = 0; i < apQuestion.getOptionList().size(); i++) {
                selection = i;
                if (apQuestion.getOptionList().get(i).getId().equals(answer.getAnswerId())) {
                    break;
                }
            }

            select.setSelection(selection);
        }
        // Lays the selection out before the listener is set, so only the user's choices reach it.
        select.setSelection(select.getSelectedItemPosition(), false);

        select.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView adapterView, View view, int i, long l) {
                // Creates the question's answer on the first selection and stores the chosen
                // option's id, replacing any earlier choice.
                APOption apOption = apQuestion.getOptionList().get(i);
                APAnswer answer = apConfig.findAnswerForQuestion(apQuestion);
                if (answer == null) {
                    answer = APAnswer.answerForQuestion(apQuestion, apConfig.getProviderId());
                    apConfig.addAnswer(answer);
                }

                answer.setAnswerId(apOption.getId());
            }

            @Override
            public void onNothingSelected(AdapterView adapterView) {

            }
        });
    }

    /**
     * Each option gets a label followed by an input prefilled with that option's saved sub-info.
     * The answers are written only when the page is submitted.
     */
    private void addMultipleInputQuestion(Context context, APQuestion apQuestion) {
        for (APOption apOption : apQuestion.getOptionList()) {

            addOptionLabel(context, apOption);

            APAnswer answer = apConfig.findAnswerForOption(apQuestion.getId(), apOption.getId());

            AppCompatEditText optionInput = (AppCompatEditText) LayoutInflater.from(context).inflate(R.layout.view_advanced_profile_edit_text, questionsContainer, false);
            optionInput.setHint(null);

            if (answer != null) {
                optionInput.setText(answer.getSubInfo());
            }

            optionInputs.put(apOption.getId(), optionInput);
            questionsContainer.addView(optionInput);
        }
    }

    /**
     * Prefills the field with the saved answer text, and the hint from the inflated layout is
     * cleared.
     */
    private void addOpenEndedQuestion(Context context, APQuestion apQuestion) {
        APAnswer answer = apConfig.findAnswerForQuestion(apQuestion);

        AppCompatEditText editText = (AppCompatEditText) LayoutInflater.from(context).inflate(R.layout.view_advanced_profile_edit_text, questionsContainer, false);
        editText.setHint(null);
        if (answer != null) {
            editText.setText(answer.getAnswerText());
        }

        questionViews.put(apQuestion.getId(), editText);
        questionsContainer.addView(editText);
    }

    /**
     * Example: with 2 equipment and 3 personal questions, pageIndex 1 is an equipment page and
     * pageIndex 2 shows the first personal question.
     */
    private void renderCurrentQuestion() {
        boolean isEquipment = pageIndex < apConfig.getEquipmentQuestions().size();
        APQuestion apQuestion = getCurrentQuestion();
        renderQuestion(requireContext(), apQuestion, isEquipment);

    }

    /**
     * Neither button is checked when there is no answer or its value is null. Each button's
     * listener records its answer; onYesNoAnswerChanged sets both buttons.
     */
    private void addYesNoQuestion(Context context, APQuestion apQuestion) {
        APAnswer answer = apConfig.findAnswerForQuestion(apQuestion);

        View yesNoView = LayoutInflater.from(context).inflate(R.layout.view_advanced_profile_yes_no, questionsContainer, false);

        RadioButton optionYes = yesNoView.findViewById(R.id.rbYes);
        RadioButton optionNo = yesNoView.findViewById(R.id.rbNo);

        if (answer != null && answer.getAnswerValue() != null) {
            optionYes.setChecked(answer.getAnswerValue());
            optionNo.setChecked(!answer.getAnswerValue());
        }

        optionYes.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            onYesNoAnswerChanged(optionYes, optionNo, apConfig.findAnswerForQuestion(apQuestion), apQuestion, compoundButton, isChecked);
        });
        optionNo.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            onYesNoAnswerChanged(optionYes, optionNo, apConfig.findAnswerForQuestion(apQuestion), apQuestion, compoundButton, !isChecked);
        });

        questionsContainer.addView(yesNoView);
    }

    private void bindNextButton() {
        nextButton.setOnClickListener(this::onNextClicked);
    }

    /**
     * The three known equipment titles are swapped for localized strings; any other title is shown
     * as it comes.
     */
    private String getPageTitle(APQuestion apQuestion) {
        if ("Cameras".equals(apQuestion.getTitle())) {
            return getResources().getString(R.string.advanced_profile_title_page_cameras);
        }
        if ("Accessories".equals(apQuestion.getTitle())) {
            return getResources().getString(R.string.advanced_profile_title_page_accessories);
        }
        if ("Live Gear".equals(apQuestion.getTitle())) {
            return getResources().getString(R.string.advanced_profile_title_page_live_gear);
        }

        return apQuestion.getTitle();
    }

    /**
     * Arguments are read first because every later step needs apConfig and pageIndex. The screen
     * is registered with configHolder after the page is built, and the back button is pointed at
     * onBackClicked.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle arguments = getArguments();

        if (arguments != null) {
            this.profileHash = arguments.getString("argumentHash");
            this.apConfig = (APConfig) arguments.getSerializable("argumentApConfig");
            this.pageIndex = arguments.getInt("argumentPageNum");
        }

        View view = inflater.inflate(R.layout.fragment_advanced_profile, container, false);
        bindViews(view);

        updateHeader();
        bindNextButton();
        renderCurrentQuestion();

        // Set up the back button
        configHolder.applyScreen(this);
        configHolder.setMenuClickListener(this::onBackClicked);

        return view;
    }

    /**
     * Builds a new list on each call with the equipment questions first, so one pageIndex runs
     * across both groups.
     */
    private List getAllQuestions() {
        List<APQuestion> questions = new ArrayList<>();
        questions.addAll(apConfig.getEquipmentQuestions());
        questions.addAll(apConfig.getPersonalQuestions());
        return questions;
    }

    private void bindViews(View view) {
        nextButton = view.findViewById(R.id.tvBtnNext);
        titleView = view.findViewById(R.id.tvTitle);
        subtitleView = view.findViewById(R.id.tvSubTitle);
        questionsContainer = view.findViewById(R.id.llAdvancedProfileQuestions);
        dotsContainer = view.findViewById(R.id.llDots);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Draws one dot per question, with pageIndex marking this page. On the last page the button
     * reads as done.
     */
    private void updateHeader() {
        subtitleView.setVisibility(View.GONE);
        if (isLastPage()) {
            nextButton.setText(R.string.advanced_profile_btn_done);
        }
        AppUtils.drawDotsWithColors(dotsContainer, getAllQuestions().size(), pageIndex, R.drawable.bckg_gray_circle, R.drawable.bckg_light_gray_circle);
    }

    /**
     * Example: with five questions, pageIndex 4 is the last page.
     */
    private boolean isLastPage() {
        return pageIndex == getAllQuestions().size() - 1;
    }

    /**
     * A nextAnim of 0 means no custom animation was set for this transition, so the default is
     * used. While the slide runs, the Next button and dots are hidden, and they are shown again
     * when it ends.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (nextAnim == 0) return null;
        Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                nextButton.setVisibility(View.INVISIBLE);
                dotsContainer.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                nextButton.setVisibility(View.VISIBLE);
                dotsContainer.setVisibility(View.VISIBLE);
            }
        });

        return anim;
    }

    /* call by UI */
    private void onBackClicked(View view) {
        // On the last page the back button only pops the back stack; on earlier pages the host
        // decides where to go.
        if (isLastPage()) {
            requireActivity().getSupportFragmentManager().popBackStack();
        } else {
            host.navigateBack();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Adds a text label above an option's input. setTextSize with one argument uses scaled pixels,
     * while the margins, 16 above and 8 below, are plain pixels.
     */
    void addOptionLabel(Context context, APOption apOption) {
        AppCompatTextView optionLabel = new AppCompatTextView(context);
        optionLabel.setText(apOption.getText());
        optionLabel.setTextSize(18);

        LinearLayoutCompat.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins(0, 16, 0, 8);

        optionLabel.setLayoutParams(layoutParams);

        questionsContainer.addView(optionLabel);
    }

    /**
     * Sets the page title, then adds the widgets for the question type. A "multiple" question
     * without options and any unknown type fall through to a red label that shows the type string.
     */
    void renderQuestion(Context context, APQuestion question, boolean isEquipment) {
        titleView.setText(getPageTitle(question));
        if ("multiple".equals(question.getType()) && question.getOptionList() != null) {
            addMultipleChoiceOptions(context, question, isEquipment);
        } else if ("open-ended".equals(question.getType())) {
            addOpenEndedQuestion(context, question);
        } else if ("yes-no".equals(question.getType())) {
            addYesNoQuestion(context, question);
        } else if ("multiple-input".equals(question.getType())) {
            addMultipleInputQuestion(context, question);
        } else if ("dropdown".equals(question.getType())) {
            addDropdownQuestion(context, question);
        } else {
            AppCompatTextView tv = new AppCompatTextView(context);
            tv.setText(question.getType());
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.profile_text_subtitle));
            tv.setTextColor(context.getResources().getColor(com.dorsara.streamer.R.color.red, null));

            LinearLayoutCompat.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams(
                    LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                    LinearLayoutCompat.LayoutParams.WRAP_CONTENT
            );

            tv.setLayoutParams(layoutParams);

            questionsContainer.addView(tv);
        }

    }
}
