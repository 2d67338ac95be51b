/*
 * One form serves two modes, chosen by the "update" extra. Registering requires an e-mail and a
 * password. Updating fills every field from the intent extras, hides the password, locks the
 * e-mail and starts from the stored logo. On save, every field is trimmed and copied into a
 * RegistrationData together with the photo state, and RegisterUserTask sends it. On success, a new
 * registration is checked for a stored self user and its password saved, then the screen closes
 * with RESULT_OK; an error keeps the form open.
 */
package com.zalsano.vanoord.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.RegistrationData;
import com.zalsano.vanoord.models.RequestResult;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.tasks.RegisterUserTask;
import com.zalsano.vanoord.utils.AsyncImageLoader;
import com.zalsano.vanoord.utils.ImageUtils;
import com.zalsano.vanoord.utils.LocalConfigUnits;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.zalsano.vanoord.widgets.dialogs.CancelableSnackBar;

/**
 * Registers a networking account, or with the "update" extra edits the signed-in user's profile.
 * The form fills a RegistrationData for RegisterUserTask; a registration that succeeds leaves the
 * new user signed in, and either way RESULT_OK tells the caller.
 */
public class NetworkingRegisterActivity extends BaseActivity {

    /**
     * Request code of the photo picker, matched again in onActivityResult.
     */
    private static final int REQUEST_PICK_PHOTO = 1;

    /**
     * Set once in onCreate and read later by save and by the task callback, which must agree on
     * the mode.
     */
    private boolean update;
    private ImageView image;
    private EditText firstName;
    private EditText insertion;
    private EditText lastName;
    private EditText email;
    private EditText password;
    private EditText company;
    private EditText position;
    private EditText phone;
    private EditText website;
    private EditText address;
    private EditText sector;
    private EditText expertise;
    private EditText about;
    private CheckBox hidden;
    /**
     * The photo shown: the stored logo while editing, or the one picked here.
     */
    private Uri logoUri;
    /**
     * True only after a photo was picked here, so the task can tell a new photo from the unchanged
     * stored logo whose id is in imageId.
     */
    private boolean imageChanged;
    /**
     * Id of the stored logo while editing; 0 when there is none and always 0 when registering.
     */
    private int imageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        update = intent.getBooleanExtra("update", false);
        String title = intent.getStringExtra("title");
        setTitle(TextUtils.isEmpty(title) ? getString(update ? R.string.networking_register_update : R.string.networking_login_register_button) : title);

        image = (ImageView) findViewById(R.id.reg_image);
        firstName = (EditText) findViewById(R.id.reg_first_name);
        insertion = (EditText) findViewById(R.id.reg_insertion);
        lastName = (EditText) findViewById(R.id.reg_last_name);
        email = (EditText) findViewById(R.id.reg_email);
        password = (EditText) findViewById(R.id.reg_password);
        company = (EditText) findViewById(R.id.reg_company);
        position = (EditText) findViewById(R.id.reg_position);
        phone = (EditText) findViewById(R.id.reg_phone);
        website = (EditText) findViewById(R.id.reg_website);
        address = (EditText) findViewById(R.id.reg_address);
        sector = (EditText) findViewById(R.id.reg_sector);
        expertise = (EditText) findViewById(R.id.reg_expertise);
        about = (EditText) findViewById(R.id.reg_about);
        hidden = (CheckBox) findViewById(R.id.reg_hidden);

        if (update) {
            firstName.setText(intent.getStringExtra("first_name"));
            insertion.setText(intent.getStringExtra("insertion"));
            lastName.setText(intent.getStringExtra("last_name"));
            email.setText(intent.getStringExtra("email"));
            company.setText(intent.getCharSequenceExtra("company"));
            position.setText(intent.getCharSequenceExtra("position"));
            phone.setText(intent.getStringExtra("phone"));
            website.setText(intent.getStringExtra("website"));
            address.setText(intent.getStringExtra("address"));
            sector.setText(intent.getStringExtra("sector"));
            expertise.setText(intent.getStringExtra("expertise"));
            about.setText(intent.getStringExtra("about"));
            hidden.setChecked(intent.getBooleanExtra("hidden", false));
            // The password has its own screen; the e-mail is the account's key and stays.
            password.setVisibility(View.GONE);
            email.setEnabled(false);
            // The "imageId" extra wins and "logo_id" is the fallback; only logo_id=12 gives 12,
            // neither gives 0, which means no logo.
            imageId = intent.getIntExtra("imageId", intent.getIntExtra("logo_id", 0));
            if (imageId > 0) {
                // An unchanged logo is sent back by its id.
                logoUri = Uri.fromFile(ImageUtils.getImageFile(imageId));
                AsyncImageLoader.displayImage(image, imageId);
            }
        }

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepts any image type from any app that offers content; the chooser lets the
                // user pick the source.
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                startActivityForResult(Intent.createChooser(pick, getString(R.string.register_photo)), REQUEST_PICK_PHOTO);
            }
        });
        findViewById(R.id.reg_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one without a URI, keeps the current photo and leaves imageChanged
        // as it was.
        if (requestCode == REQUEST_PICK_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            logoUri = data.getData();
            imageChanged = true;
            image.setImageURI(logoUri);
        }
    }

    private void save() {
        // At least one of the two names is required; the error goes on the last name even when
        // both are empty, while a first name "Anna" with no last name passes.
        if (TextUtils.isEmpty(text(firstName)) && TextUtils.isEmpty(text(lastName))) {
            lastName.setError(getString(R.string.field_required));
            return;
        }
        // In update mode the hidden password and locked e-mail are not checked.
        if (!update) {
            if (TextUtils.isEmpty(text(email))) {
                email.setError(getString(R.string.field_required));
                return;
            }
            if (TextUtils.isEmpty(text(password))) {
                password.setError(getString(R.string.field_required));
                return;
            }
        }
        // Checked after the fields, so input errors still show while offline.
        if (!Network.isNetworkAvailable(this)) {
            CancelableSnackBar.show(getView(), this, R.string.network_unavailable, 0).show();
            return;
        }

        final RegistrationData data = new RegistrationData();
        data.setFirstName(text(firstName));
        data.setNameInsertion(text(insertion));
        data.setLastName(text(lastName));
        // The display name is built from the same trimmed parts; see fullName.
        data.setName(fullName());
        data.setEmail(text(email));
        data.setCompany(text(company));
        data.setPosition(text(position));
        data.setPhone(text(phone));
        data.setWebSite(text(website));
        data.setAddress(text(address));
        data.setSector(text(sector));
        data.setExpertise(text(expertise));
        data.setAbout(text(about));
        data.setHidden(hidden.isChecked());
        // When editing with an untouched photo, this is the file URI of the stored logo, or null
        // when there is none.
        data.setLogoUri(logoUri);
        data.setImageChanged(imageChanged);
        data.setImageId(imageId);
        // Left unset when updating, so the data carries no password for a profile edit.
        if (!update) {
            data.setPassword(text(password));
        }

        RegisterUserTask task = new RegisterUserTask(this, data, true) {
            @Override
            protected void onPostExecute(RequestResult result) {
                super.onPostExecute(result);
                // A refusal has been shown by the task (status ERROR); the form stays.
                if (result == null || result.getStatus() == RequestResult.Status.ERROR) {
                    return;
                }
                SQLiteDataHelper helper = getHelperInternal(NetworkingRegisterActivity.this);
                try {
                    // An update needs no extra step here and goes straight to RESULT_OK.
                    if (!update) {
                        // The task stored the new account as the self user; without it the
                        // registration did not go through.
                        if (NetworkingUtils.ensureSelfUserExist(helper) == -1) {
                            CancelableSnackBar.show(getView(), NetworkingRegisterActivity.this, R.string.unknown_error, 0).show();
                            return;
                        }
                        // Kept as after a password login, so the profile offers the password change.
                        LocalConfigUnits.saveToConfig(helper, "mbUserPassword", data.getPassword());
                    }
                } finally {
                    if (helper != null) {
                        releaseHelperInternal();
                    }
                }
                setResult(RESULT_OK);
                finish();
            }
        };
        // Set before execute, while the task has not started yet.
        task.setUpdate(update);
        task.execute();
    }

    /**
     * Joins first name, insertion and last name with single spaces and skips empty parts: "Anna",
     * "van", "Berg" gives "Anna van Berg"; "", "van", "Berg" gives "van Berg"; three empty parts
     * give "".
     */
    private String fullName() {
        StringBuilder name = new StringBuilder(text(firstName));
        if (!TextUtils.isEmpty(text(insertion))) {
            name.append(name.length() != 0 ? " " : "").append(text(insertion));
        }
        if (!TextUtils.isEmpty(text(lastName))) {
            name.append(name.length() != 0 ? " " : "").append(text(lastName));
        }
        return name.toString();
    }

    /**
     * Trims every field, the password too, so "secret " is sent and stored as "secret".
     */
    private static String text(EditText field) {
        return field.getText().toString().trim();
    }

    @Override
    public int getContentViewId() {
        return R.layout.networking_register;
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
    public boolean isCrossNavigationProhibited() {
        return true;
    }
}
