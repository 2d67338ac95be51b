/*
 * Sends a message typed into a three-field form to the address held by the "recipient" extra. Each
 * press of send checks all three fields and marks every empty one, and only a fully filled form
 * starts SendEmailTask. The task gets the trimmed name, address and message, and the screen stays
 * open until the task reports status OK.
 */
package com.zalsano.vanoord.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.models.RequestResult;
import com.zalsano.vanoord.tasks.SendEmailTask;

/**
 * In-app e-mail form to the "recipient" extra (a speaker, participant or networking user): the
 * sender's name, address and message go to the server with SendEmailTask. Empty fields are
 * refused; the screen closes once the server has queued the mail.
 */
public class SendEmailActivity extends BaseActivity {

    /**
     * Each of the three views is looked up once in onCreate and read again on every send press, so
     * these ids must exist in send_email_activity.
     */
    private EditText nameView, emailView, messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.send_email_title));
        nameView = (EditText) findViewById(R.id.send_email_name);
        emailView = (EditText) findViewById(R.id.send_email_address);
        messageView = (EditText) findViewById(R.id.send_email_message);
        findViewById(R.id.send_email_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        // The non-short-circuit &= calls isFilled on all three fields, so every empty field shows
        // its error at once, not only the first one.
        boolean filled = isFilled(nameView);
        filled &= isFilled(emailView);
        filled &= isFilled(messageView);
        if (!filled) {
            return;
        }
        // The form values are trimmed, so the server never gets leading or trailing spaces; the
        // recipient is read from the launching intent at send time.
        new SendEmailTask(this, nameView.getText().toString().trim(), emailView.getText().toString().trim(),
                messageView.getText().toString().trim(), getIntent().getStringExtra("recipient")) {
            @Override
            protected void onPostExecute(RequestResult result) {
                super.onPostExecute(result);
                // The form stays open with its input on a null result or any status other than OK,
                // so the user can press send again.
                if (result != null && result.getStatus() == RequestResult.Status.OK) {
                    Toast.makeText(SendEmailActivity.this, R.string.send_email_sent, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }.execute();
    }

    /**
     * Marks an empty field with an error.
     */
    private boolean isFilled(EditText field) {
        // The text is trimmed before the check, so a field holding only spaces counts as empty
        // too.
        if (TextUtils.isEmpty(field.getText().toString().trim())) {
            field.setError(getString(R.string.send_email_field_empty));
            return false;
        }
        return true;
    }

    @Override
    public int getContentViewId() {
        return R.layout.send_email_activity;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public boolean hideKeyboard() {
        return false;
    }
}
