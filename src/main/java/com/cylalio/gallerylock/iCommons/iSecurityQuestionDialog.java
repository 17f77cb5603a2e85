/*
 * Shows a dialog that either saves an answer to a chosen security question or checks a typed
 * answer against the saved one, depending on isCheck. open keeps the context and callback in
 * static fields that the click listener reads later, so a second open call replaces what an
 * earlier, still-open dialog would use. Answers are written and read through iSettingUtils, keyed
 * by the question text, and the result goes back through SecurityDialogResult.
 */
package com.cylalio.gallerylock.iCommons;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cylalio.gallerylock.R;

public class iSecurityQuestionDialog {

    public static Context context;
    public static SecurityDialogResult onUpdate;

    public static void open(Context context, SecurityDialogResult onUpdate,
            final boolean isCheck) {

        iSecurityQuestionDialog.context = context;
        iSecurityQuestionDialog.onUpdate = onUpdate;

        MaterialDialog questionDialog = new MaterialDialog.Builder(
                iSecurityQuestionDialog.context).title(
                isCheck ? "Verify security question" : "Set security question")
                .customView(R.layout.secury_question_dialog, false)
                .positiveText(isCheck ? "Verify" : "Update").build();

        final EditText answerEdit = (EditText) questionDialog.getCustomView()
                .findViewById(R.id.answer_edit);
        final Spinner questionSet = (Spinner) questionDialog.getCustomView()
                .findViewById(R.id.question_set);

        final MaterialDialog finalDialog = questionDialog;

        View positive = questionDialog
                .getActionButton(DialogAction.POSITIVE);
        // Putting a listener straight on the positive button takes over its click, so the dialog
        // stays open on empty or wrong input and closes only through the explicit dismiss calls
        // below.
        positive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Whitespace-only input counts as empty, and the trimmed text is what gets stored
                // or compared.
                if (TextUtils.isEmpty(answerEdit.getText().toString().trim())) {

                    Toast.makeText(iSecurityQuestionDialog.context, "enter a valid answer",
                            Toast.LENGTH_SHORT).show();

                } else {

                    String question = questionSet.getSelectedItem()
                            .toString();
                    String answer = answerEdit.getText().toString()
                            .trim();

                    if (isCheck) {

                        String savedAnswer = iSettingUtils
                                .getSecurityAnswer(
                                        iSecurityQuestionDialog.context,
                                        question);

                        // Case is ignored, so "Paris" matches a saved "paris". A null means no
                        // answer was saved for this question, and it fails the same way as a wrong
                        // answer.
                        if (savedAnswer != null
                                && savedAnswer.equalsIgnoreCase(answer)) {

                            iSecurityQuestionDialog.onUpdate.securityQuestionCompared(true);
                            finalDialog.dismiss();

                        } else {

                            Toast.makeText(iSecurityQuestionDialog.context,
                                    "Invalid answer", Toast.LENGTH_SHORT)
                                    .show();
                        }

                    } else {

                        Toast.makeText(iSecurityQuestionDialog.context,
                                "Security question added",
                                Toast.LENGTH_SHORT).show();
                        // The callback runs before the answer is written, so a callback that reads
                        // it back through iSettingUtils still sees the earlier value.
                        iSecurityQuestionDialog.onUpdate.securityQuestionUpdated(question, answer);
                        iSettingUtils.setSecurityQuestion(
                                iSecurityQuestionDialog.context, question,
                                answer);
                        finalDialog.dismiss();
                    }
                }
            }
        });

        questionDialog.show();
    }

    /**
     * securityQuestionUpdated fires only in set mode, and securityQuestionCompared only with true
     * after a match; a mismatch shows a toast and never reports false.
     */
    public interface SecurityDialogResult {

        public void securityQuestionUpdated(String question, String answer);

        public void securityQuestionCompared(boolean isEqual);
    }
}
