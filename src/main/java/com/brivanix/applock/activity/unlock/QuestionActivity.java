/*
 * Lets the user pick a security question from a string-array resource and type an answer, then
 * stores the chosen index and trimmed answer in AppLockSettings and returns RESULT_OK. The
 * question field is an EditText that acts as a picker: gaining focus opens a dropdown PopupWindow
 * listing the questions, and choosing one updates mQuestionIndex and the field text.
 * mQuestionIndex is the state shared by the picker, the preset in onCreate and the Done check. A
 * separate confirm dialog stores question index 0 when the user confirms skipping.
 */
package com.brivanix.applock.activity.unlock;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivanix.applock.R;
import com.brivanix.applock.activity.base.LockActivity;
import com.litesuits.common.utils.InputMethodUtils;

import app.lock.ui.AppLockSettings;
import app.lock.ui.BroadcastSender;
import app.lock.ui.FirebaseLogger;

/**
 * 用于设置/更改密码的时候设置安全问题的界面
 */

public class QuestionActivity extends LockActivity implements View.OnClickListener {

    @Bind(R.id.iv_back)
    ImageView mIvBack;
    @Bind(R.id.tv_question)
    EditText mTvQuestion;
    @Bind(R.id.et_answer)
    EditText mEtAnswer;
    @Bind(R.id.tv_ignore)
    TextView mTvIgnore;
    @Bind(R.id.tv_done)
    TextView mTvDone;
    @Bind(R.id.tv_title)
    TextView mTvTitle;
    @Bind(R.id.ll_layout)
    LinearLayout mLlLayout;
    private ListView mQuestionListView;

    private PopupWindow mPopupWindow;

    private String[] mQuestions;

    /**
     * Position of the chosen question within mQuestions; -1 means none chosen, which the Done
     * check rejects, and onCreate always sets it to 0 or above.
     */
    private int mQuestionIndex = -1;

    private boolean mSavePending = false;

    private AlertDialog mIgnoreDialog; //忽略设置安全问题对话框

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);
        ButterKnife.bind(this);
        mTvTitle.setText(R.string.security_question);
        setupQuestionFocus();
        mIvBack.setOnClickListener(this);
        mTvIgnore.setOnClickListener(this);
        mTvDone.setOnClickListener(this);
        // Tapping the layout itself takes focus away from the answer field.
        mLlLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEtAnswer.clearFocus();
            }
        });

        mLlLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodUtils.hideSoftInput(QuestionActivity.this);
                // Returning false leaves the touch unconsumed, so the click listener above still
                // receives it after the keyboard is hidden.
                return false;
            }
        });

        // Caps the answer at 20 characters; longer typed or pasted text is cut to fit.
        InputFilter[] filters = {new InputFilter.LengthFilter(20)};
        mEtAnswer.setFilters(filters);
        FirebaseLogger.getInstance(mActivity).logStringParam("设置密保问题", "显示");
        mQuestions = getResources().getStringArray(R.array.question);

        //没有保存过密保问题时默认选中第一个
        if (AppLockSettings.getQuestion(this) >= 0){
            // A saved index of 0 or more is restored both as the selection and as the shown text;
            // for example a stored 2 shows mQuestions[2].
            mQuestionIndex = AppLockSettings.getQuestion(this);
            mTvQuestion.setText(mQuestions[AppLockSettings.getQuestion(this)]);
        } else {
            mQuestionIndex = 0;
            mTvQuestion.setText(mQuestions[0]);
        }

    }

    @Override
    protected void onStart() {
        // Hides the ignore button on every start, before the base class's onStart runs.
        mTvIgnore.setVisibility(View.GONE);
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void setupQuestionFocus(){
        mTvQuestion.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The keyboard is hidden on any focus change, since the question is picked from
                // the list, not typed.
                InputMethodUtils.hideSoftInput(QuestionActivity.this);
                if (hasFocus){
                    FirebaseLogger.getInstance(mActivity).logStringPair("设置密保问题", "点击", "问题");
                    // The popup is built once on first focus and reused afterwards; showAsDropDown
                    // errors are printed rather than thrown.
                    if (mPopupWindow != null) {
                        try {
                            mPopupWindow.showAsDropDown(v);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    } else {
                        showQuestionPopup(v);
                    }
                }
            }
        });

    }

    //设置pop,显示问题
    private void showQuestionPopup(View v){
        View pop = LayoutInflater.from(this).inflate(R.layout.pop_window, null);
        mQuestionListView = (ListView) pop.findViewById(R.id.lv_question);
        mQuestionListView.setAdapter(new ArrayAdapter(this, R.layout.spinner_dropdown_tv, mQuestions));
        mQuestionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list adapter is built from mQuestions in order, so the clicked position is
                // directly the question index.
                mQuestionIndex = position;
                mTvQuestion.setText(mQuestions[position]);
                mPopupWindow.dismiss();
                FirebaseLogger.getInstance(mActivity).logStringPair("设置密保问题", "点击", "问题选择");
            }
        });

        // The last argument makes the popup focusable, so it takes input while it is shown.
        mPopupWindow = new PopupWindow(pop, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setTouchable(true);

        mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets every touch reach the popup's own views.
                return false;
            }
        });

        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Clearing focus on dismiss lets the next tap on the question field gain focus
                // again, which is what reopens the popup.
                mTvQuestion.clearFocus();
            }
        });
        mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_white_radian_showder));
        try {
            mPopupWindow.showAsDropDown(v);
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_ignore:
                FirebaseLogger.getInstance(mActivity).logStringPair("设置密保问题", "点击", "忽略");
                showIgnoreDialog();
                break;
            case R.id.tv_done:
                // An answer must be non-blank and a question index must be set before anything is
                // saved.
                if (hasAnswerText() && mQuestionIndex != -1){
                    FirebaseLogger.getInstance(mActivity).logStringPair("设置密保问题", "点击", "设置成功");
                    saveSecurityQuestion();
                    // RESULT_OK tells the caller the question and answer were stored.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    FirebaseLogger.getInstance(mActivity).logStringPair("设置密保问题", "点击", "设置失败,问题或答案没有设置");
                    Toast.makeText(this, R.string.please_input_answer, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    //保存安全问题
    private void saveSecurityQuestion(){
        AppLockSettings.setQuestion(this, mQuestionIndex);
        final String answer = mEtAnswer.getText().toString().trim();
        AppLockSettings.setAnswer(this, answer);

        // The broadcast is sent only after both the index and the trimmed answer are written.
        BroadcastSender.sendAnswerBroadcast(mActivity);
    }

    private boolean hasAnswerText(){
        // Trimming first means an answer of only spaces, such as "   ", counts as empty.
        return !TextUtils.isEmpty(mEtAnswer.getText().toString().trim());
    }

    //忽略密保设置时会弹出此dialog
    private void showIgnoreDialog(){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.tip)
                .setMessage(R.string.ignore_content)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FirebaseLogger.getInstance(mActivity).logStringPair("设置密保问题", "点击", "确认忽略");
                        // Confirming the skip stores question index 0 and writes no answer.
                        AppLockSettings.setQuestion(QuestionActivity.this, 0);
                        mIgnoreDialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FirebaseLogger.getInstance(mActivity).logStringPair("设置密保问题", "点击", "取消认忽略");
                        dialog.dismiss();
                    }
                });
        mIgnoreDialog = dialogBuilder.create();
        mIgnoreDialog.show();
        // Button and message views are fetched only after show(), since AlertDialog creates them
        // when it is shown; before that getButton returns null.
        mIgnoreDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.gray_normal));
        mIgnoreDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        TextView alertMsg = (TextView) mIgnoreDialog.findViewById(android.R.id.message);
        alertMsg.setTextColor(getResources().getColor(R.color.gray_deep));
    }
}
