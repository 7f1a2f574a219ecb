/*
 * Collects a new user's profile in a form, checks a few fields, and posts a registration through
 * the spice manager, with a profile photo when one is chosen. A successful registration stores the
 * returned user id and cookie, plus the entered email and password, in the data store. It then
 * chains a second request that registers the device under that user; when that succeeds, push
 * registration is checked and the activity finishes with RESULT_OK. The submitting flag spans both
 * requests, and the request tags let a recreated activity pick up results still pending. The photo
 * comes from the camera or the gallery; only its file path is kept, and it is saved with all field
 * text across recreation.
 */
package com.valmetix.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valmetix.R;
import com.valmetix.SlideAnimations;
import com.valmetix.api.SpiceRequests.DevicePost;
import com.valmetix.api.SpiceRequests.RegisterPost;
import com.valmetix.api.model.DeviceRequest;
import com.valmetix.api.model.DeviceResponse;
import com.valmetix.api.model.RegisterRequest;
import com.valmetix.api.model.RegisterResponse;
import com.valmetix.DataStore;
import com.valmetix.BaseActivity;
import com.valmetix.BitmapUtils;
import com.valmetix.DateFormatter;
import com.google.android.gcm.GCMRegistrar;
import com.google.inject.Inject;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;

import roboguice.inject.InjectView;

public class RegisterActivity extends BaseActivity
{
	
	/**
	 * Cache key for the registration request. The same key is used when executing, when
	 * reattaching listeners in onCreate and when clearing cached results, so all three uses must
	 * stay equal.
	 */
	private final String registerTag = "reg";
	/**
	 * Cache key for the device request, with the same pairing rule as the registration key.
	 */
	private final String deviceTag = "dev";
	/**
	 * True from a valid Confirm until the registration fails or returns validation errors, or
	 * until the following device request finishes or fails. While it is true, Confirm taps are
	 * ignored.
	 */
	boolean submitting = false;
	
	@InjectView(R.id.register_edit_firstname)
	EditText firstName;
	
	@InjectView(R.id.register_edit_lastname)
	EditText lastName;

	@InjectView(R.id.register_edit_phone)
	EditText phone;

	@InjectView(R.id.register_edit_confirm_email)
	EditText confirmEmail;

	@InjectView(R.id.register_edit_email)
	EditText email;

	@InjectView(R.id.register_edit_password)
	EditText password;

	@InjectView(R.id.register_edit_confirm_password)
	EditText confirmPassword;
	
	@InjectView(R.id.register_edit_safeWord)
	EditText safeWord;
	
	@InjectView(R.id.register_edit_dob)
	EditText dateOfBirth;

	@InjectView(R.id.register_edit_gender)
	EditText gender;
	
	@InjectView(R.id.register_edit_weight)
	EditText weight;
	
	@InjectView(R.id.register_edit_height)
	EditText height;
	
	/**
	 * Receives the account values after registration, which are then read back to build the device
	 * request.
	 */
	@Inject DataStore mDatastore;
	
	@InjectView(R.id.register_edit_hair)
	EditText hairColor;
	
	@InjectView(R.id.register_edit_eyes)
	EditText eyeColor;
	
	@InjectView(R.id.register_edit_address)
	EditText address;
	
	@InjectView(R.id.register_edit_city)
	EditText city;
	
	@InjectView(R.id.register_edit_state)
	EditText state;
	
	@InjectView(R.id.register_edit_zip)
	EditText zip;
	
	@InjectView(R.id.register_edit_country)
	EditText country;
	
	@InjectView(R.id.register_edit_autoMake)
	EditText autoMake;
	
	@InjectView(R.id.register_edit_autoModel)
	EditText autoModel;
	
	@InjectView(R.id.register_edit_autoColor)
	EditText autoColor;
	
	@InjectView(R.id.register_edit_autoYear)
	EditText autoYear;
	
	@InjectView(R.id.register_edit_autoLicense)
	EditText autoLicense;
	
	@InjectView(R.id.register_edit_autoLicenseState)
	EditText autoLicenseState;
	
	@InjectView(R.id.register_edit_medicAlertInfo)
	EditText medicAlertInfo;
	
	@InjectView(R.id.register_edit_adaConsiderations)
	EditText adaConsiderations;
	
	/**
	 * Tapping this header shows or hides the optional fields held in the extra info container.
	 */
	@InjectView(R.id.edit_profile_expandHeader)
	LinearLayout expandHeader;
	@InjectView(R.id.edit_profile_expandCollapse)
	ImageView expandIcon;
	
	@InjectView(R.id.edit_profile_extra_container)
	LinearLayout extraInfoContainer;
	
    @InjectView(R.id.register_add_pic_image)
    ImageView profileImage;
    @InjectView(R.id.register_add_pic)
    LinearLayout addPicLayout;
    
    /**
     * Absolute path of the photo uploaded with the registration, or null for none. It is set by
     * createImageFile before the camera starts and by a gallery pick.
     */
    String profilePhotoPath;
    /** The photo chosen before the camera opened; it stays chosen when the camera is cancelled. */
    String previousPhotoPath;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.register_title));
		setContentView(R.layout.register);
		
		// Reattaches listeners to requests still running under these tags, so a result for a
		// request sent by an earlier instance, for example before rotation, is still handled here.
		getSpiceManager().addListenerIfPending(RegisterResponse.class, registerTag, new RegisterResponseListener());
		getSpiceManager().addListenerIfPending(DeviceResponse.class, deviceTag, new DeviceResponseListener());
		
        addPicLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showPhotoChooser();
			}
		});
        
		expandHeader.setOnClickListener(new View.OnClickListener()
		{
	        @Override
	        public void onClick(View v)
	        {
	        	trackEvent("Expand Additional Info", "Register - Create Profile", "Click", null);
	            toggleExtraInfo();
	        }
		});
		
		// Only the photo path is restored here, because it is a plain field; the text fields are
		// refilled in onRestoreInstanceState. A saved null path leaves the preview unset.
		if (savedInstanceState != null && savedInstanceState.containsKey("profile photo")) {
			profilePhotoPath = savedInstanceState.getString("profile photo");
			
			if (profilePhotoPath != null) {
			    profileImage.setImageBitmap(BitmapUtils.loadScaledBitmap(profilePhotoPath, 100, 100));
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle bundle) {
	    super.onSaveInstanceState(bundle);
	    // Every key written here must match the key read back, in onRestoreInstanceState for the
	    // text fields or in onCreate for the photo.
	    bundle.putString("profile photo", profilePhotoPath);
	    
	    bundle.putString("first", firstName.getText().toString());
	    bundle.putString("last", lastName.getText().toString());
	    bundle.putString("phone", phone.getText().toString());
	    bundle.putString("email", email.getText().toString());
	    bundle.putString("confirm email", confirmEmail.getText().toString());
	    bundle.putString("pass", password.getText().toString());
	    bundle.putString("confirm", confirmPassword.getText().toString());
	    bundle.putString("date of birth", dateOfBirth.getText().toString());
	    bundle.putString("gender", gender.getText().toString());
	    bundle.putString("weight", weight.getText().toString());
	    bundle.putString("height", height.getText().toString());
	    bundle.putString("hair", hairColor.getText().toString());
	    bundle.putString("eyes", eyeColor.getText().toString());
	    bundle.putString("address", address.getText().toString());
	    bundle.putString("city", city.getText().toString());
	    bundle.putString("state", state.getText().toString());
	    bundle.putString("zip", zip.getText().toString());
	    bundle.putString("country", country.getText().toString());
	    bundle.putString("auto make", autoMake.getText().toString());
	    bundle.putString("auto model", autoModel.getText().toString());
	    bundle.putString("auto color", autoColor.getText().toString());
	    bundle.putString("auto year", autoYear.getText().toString());
	    bundle.putString("auto license", autoLicense.getText().toString());
	    bundle.putString("auto license state", autoLicenseState.getText().toString());
	    bundle.putString("safe word", safeWord.getText().toString());
	    bundle.putString("medic alert info", medicAlertInfo.getText().toString());
	    bundle.putString("ada considerations", adaConsiderations.getText().toString());
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    // Runs after onCreate on recreation and writes each saved string back into its field,
	    // using the same keys as onSaveInstanceState.
	    firstName .setText(savedInstanceState.getString("first"));
	    lastName.setText(savedInstanceState.getString("last"));
	    phone.setText(savedInstanceState.getString("phone"));
	    email.setText(savedInstanceState.getString("email"));
	    confirmEmail.setText(savedInstanceState.getString("confirm email"));
	    password.setText(savedInstanceState.getString("pass"));
	    confirmPassword.setText(savedInstanceState.getString("confirm"));
	    dateOfBirth.setText(savedInstanceState.getString("date of birth"));
	    gender.setText(savedInstanceState.getString("gender"));
	    weight.setText(savedInstanceState.getString("weight"));
	    height.setText(savedInstanceState.getString("height"));
	    hairColor.setText(savedInstanceState.getString("hair"));
	    eyeColor.setText(savedInstanceState.getString("eyes"));
	    address.setText(savedInstanceState.getString("address"));
	    city.setText(savedInstanceState.getString("city"));
	    state.setText(savedInstanceState.getString("state"));
	    zip.setText(savedInstanceState.getString("zip"));
	    country.setText(savedInstanceState.getString("country"));
	    autoMake.setText(savedInstanceState.getString("auto make"));
	    autoModel.setText(savedInstanceState.getString("auto model"));
	    autoColor.setText(savedInstanceState.getString("auto color"));
	    autoYear.setText(savedInstanceState.getString("auto year"));
	    autoLicense.setText(savedInstanceState.getString("auto license"));
	    autoLicenseState.setText(savedInstanceState.getString("auto license state"));
	    safeWord.setText(savedInstanceState.getString("safe word"));
	    medicAlertInfo.setText(savedInstanceState.getString("medic alert info"));
	    adaConsiderations.setText(savedInstanceState.getString("ada considerations"));
	}
	
	/**
	 * Validates through buildRegisterRequest, which shows its own error dialog on bad input; a
	 * null result also shows a generic message here. Valid input is posted, with the photo path
	 * when one is set, and the result goes to a new RegisterResponseListener under the
	 * registration tag.
	 */
	private void submitRegistration()
	{
		RegisterRequest registerRequest = buildRegisterRequest();
		if(registerRequest != null)
		{
			// Set before the request runs so that another tap on Confirm during the network call
			// is ignored.
			submitting = true;
			RegisterPost p;
			if (profilePhotoPath != null) {
			    p = new RegisterPost(buildRegisterRequest(), profilePhotoPath);
			} else {
				p = new RegisterPost(buildRegisterRequest());
			}
			getSpiceManager().execute(p, registerTag, -1L, new RegisterResponseListener());
		}
		else
		{
			showMessage("Please verify the data you have entered");
		}
	}
	
	/**
	 * Routes the registration result. A response with no errors continues to the device step,
	 * while a response with errors, or a failure, re-enables Confirm and shows the problem.
	 */
	public final class RegisterResponseListener implements RequestListener<RegisterResponse>
	{
		@Override
		public void onRequestSuccess(RegisterResponse result)
		{
			//check for validation errors
			handleRegisterResponse(result);
		}
		@Override
		public void onRequestFailure(SpiceException spiceException)
		{
			submitting = false;
			// Clears any cached registration result under the tag before the user retries.
			getSpiceManager().removeDataFromCache(RegisterResponse.class, registerTag);
			showError(getErrorMessage(spiceException));
		}
		
		public void handleRegisterResponse(RegisterResponse result)
		{
			if(result != null)
			{
				// A null errors field means success. The cached response is cleared once used, and
				// submitting stays true because the device request follows.
				if(result.errors == null)
				{
					getSpiceManager().removeDataFromCache(RegisterResponse.class, registerTag);
					onRegisterSuccess(result);
				}
				else
				{
					showError(formatErrors(result.errors));
					submitting = false;
				}
			}
		}
	}
	
	/**
	 * Ends the chain. A non-null device response clears the flag and the cache and completes
	 * registration; a failure re-enables Confirm with an error; a null response is ignored.
	 */
	public final class DeviceResponseListener implements RequestListener<DeviceResponse>
	{
		@Override
		public void onRequestSuccess(DeviceResponse result)
		{
			handleDeviceResponse(result);
		}
		@Override
		public void onRequestFailure(SpiceException spiceException)
		{
			submitting = false;
			getSpiceManager().removeDataFromCache(DeviceResponse.class, deviceTag);
			showError(getErrorMessage(spiceException));
		}
		
		public void handleDeviceResponse(DeviceResponse result)
		{
			if(result != null)
			{
				submitting = false;
				getSpiceManager().removeDataFromCache(DeviceResponse.class, deviceTag);
				onDeviceRegistered(result);
			}
		}
	}
	
	@Override
	public String getScreenName() {
		return "Register - Create Profile";
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.confirm, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			onBackPressed();
			break;
		// This guard blocks a second submission while the registration or device request is in
		// progress. The click is still passed to the superclass below.
		case R.id.confirm:
			if (!submitting)
            {
				trackEvent("Confirm", getScreenName(), "Click", null);
                submitRegistration();
            }
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Choice indexes follow the order of items in the register_dialog_choices array. Each start
	 * uses the request code that onActivityResult switches on: 0 for the camera, 1 for the
	 * gallery.
	 */
	public void showPhotoChooser() {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.ValmetixAlert));
		
		builder.setItems(R.array.register_dialog_choices, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int choice) {
				switch(choice) {
					case 0: //take new photo
						Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						File f = null;
						// Saved before createImageFile overwrites profilePhotoPath, so a cancelled
						// capture can restore the earlier choice.
						previousPhotoPath = profilePhotoPath;
						
						try {
			                f = createImageFile();
			            } catch (IOException e) {
			                e.printStackTrace();
			                showError("Unable to create a file for the photo");
			                // Leaves the switch without starting the camera. profilePhotoPath is
			                // unchanged when createTempFile throws, since the assignment comes
			                // after it.
			                break;
			            }
						
						// The camera writes the full image into this file, so on success the
						// returned intent's data is not read.
						takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					            Uri.fromFile(f));
						startActivityForResult(takePictureIntent, 0);
						break;
					case 1: //choose from library
						Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(pickPhoto, 1);
						break;
				}
			}
			
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) { 
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        switch(requestCode) {
        case 0://take picture
            // The image is already at profilePhotoPath, set when the file was created; on cancel
            // the path reverts to the earlier choice.
            if(resultCode == RESULT_OK) {  
                profileImage.setImageBitmap(BitmapUtils.loadScaledBitmap(profilePhotoPath, 100, 100));
            } else {
                profilePhotoPath = previousPhotoPath;
            }
            break;
        case 1://choose picture
            // A cancelled pick leaves the current photo and preview as they were.
            if(resultCode == RESULT_OK) {  
                Uri selectedImage = imageReturnedIntent.getData();
                profilePhotoPath = getImagePath(selectedImage);
                profileImage.setImageBitmap(BitmapUtils.loadScaledBitmap(profilePhotoPath, 100, 100));
            }
            break;
        }
    }
    
    /**
     * Resolves a gallery content URI to a file path by querying its DATA column and reading the
     * first row; the cursor is closed before the path is returned.
     */
    private String getImagePath(Uri uri) {
        String[] filePathColumn = { MediaStore.Images.Media.DATA };

        Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
        cursor.moveToFirst();

        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        String picturePath = cursor.getString(columnIndex);
        cursor.close();

        return picturePath;
    }
	
	/**
	 * Creates an empty JPEG file in the external storage root and, as a side effect, records its
	 * path in profilePhotoPath. The name is user_portrait_, then the time as yyyyMMdd_HHmmss, then
	 * an underscore, then characters chosen by createTempFile, then .jpg, so two files made in the
	 * same second still differ.
	 */
	private File createImageFile() throws IOException {
		String JPEG_FILE_PREFIX = "user_portrait_";
		String JPEG_FILE_SUFFIX = ".jpg";
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
		File image = File.createTempFile(
			imageFileName,  /* prefix */
			JPEG_FILE_SUFFIX,         /* suffix */
			android.os.Environment.getExternalStorageDirectory()      /* directory */
		);
	
		profilePhotoPath = image.getAbsolutePath();
		return image;
	}
	
	/**
	 * Build a register request object from the user input components
	 * @return the request, or null if the input is not valid
	 */
	public RegisterRequest buildRegisterRequest()
	{
		RegisterRequest req = new RegisterRequest();
		// Checks add to errorString instead of stopping at the first failure, so every problem is
		// shown in one dialog.
		Boolean valid = true;
		StringBuilder errorString = new StringBuilder();
		
		req.first_name = firstName.getText().toString();
		req.last_name = lastName.getText().toString();
		req.phone = phone.getText().toString();
		String emailString = email.getText().toString();
		req.email = emailString;
		req.password = password.getText().toString();
		req.confirm_password = confirmPassword.getText().toString();
		req.safe_word = safeWord.getText().toString().trim();
		
		String confirmEmailString = confirmEmail.getText().toString();
		// Emails are compared ignoring case, so values that differ only in letter case still
		// match.
		if(!emailString.equalsIgnoreCase(confirmEmailString)) {
			valid = false;
			errorString.append("Emails must match. \n");
		}
		
		// An empty date skips the check; a non-empty date must parse as MM/dd/yyyy and pass
		// isValidDate.
		String dateOfBirthString = dateOfBirth.getText().toString().trim();
		DateTime dob = DateFormatter.parseDate(dateOfBirthString, "MM/dd/yyyy");
		if(!dateOfBirthString.isEmpty() && !DateFormatter.isValidDate(dob)) {
			valid = false;
			errorString.append("Please enter valid date in mm/dd/yyyy format, or leave empty. \n");
		}
		
		// The trimmed safe word is passed through sanitize and is required afterwards: a null or
		// zero-length result fails validation.
		req.safe_word = DateFormatter.sanitize(req.safe_word);
		if(req.safe_word == null || req.safe_word.length() < 1) {
			valid = false;
			errorString.append("Safe word is required. \n");
		}
		
		if(!valid) {
			String error = errorString.toString();
			// Each message ends with a space and a newline, so cutting at the last newline drops
			// only the final break. For a lone safe-word error the dialog shows "Safe word is
			// required. " with its trailing space. At least one message exists whenever valid is
			// false, so lastIndexOf never returns -1 here.
			showError(error.substring(0, error.lastIndexOf('\n')));
			req = null;
		} else {
			// The optional fields are read only after validation passes; each is trimmed and sent
			// as entered.
			if(dob != null) {
				req.date_of_birth = dob.toDate();
			} else {
				req.date_of_birth = null;
			}
			req.gender = gender.getText().toString().trim();
			req.weight = weight.getText().toString().trim();
			req.height = height.getText().toString().trim();
			req.hair_color = hairColor.getText().toString().trim();
			req.eye_color = eyeColor.getText().toString().trim();
			req.home_address = address.getText().toString().trim();
			req.home_city = city.getText().toString().trim();
			req.home_state = state.getText().toString().trim();
			req.home_postal_code = zip.getText().toString().trim();
			req.home_country_code = country.getText().toString().trim();
			req.auto_make = autoMake.getText().toString().trim();
			req.auto_model = autoModel.getText().toString().trim();
			req.auto_color = autoColor.getText().toString().trim();
			req.auto_year = autoYear.getText().toString().trim();
			req.auto_license_number = autoLicense.getText().toString().trim();
			req.auto_license_state = autoLicenseState.getText().toString().trim();
			req.medic_alert_info = medicAlertInfo.getText().toString().trim();
			req.ada_considerations = adaConsiderations.getText().toString().trim();
		}
		
		return req;
	}
	
	public void onRegisterSuccess(RegisterResponse response)
	{
		//display success message, store the new user's data, then register the device
        Toast.makeText(this, getString(R.string.register_success), Toast.LENGTH_SHORT).show();
        
		// The username is the entered email. The device request below reads the user id and cookie
		// back from the data store.
		mDatastore.setUserUuid(response.uuid);	
		mDatastore.setCookie(response.cookie);
		mDatastore.setUsername(email.getText().toString());
		mDatastore.setPassword(password.getText().toString());
		
		DevicePost devicePost = new DevicePost(new DeviceRequest(mDatastore.getUserUuid()), mDatastore.getCookie());
		// Runs under the device tag so a recreated activity can reattach through
		// addListenerIfPending; submitting remains true until this request settles.
		getSpiceManager().execute(devicePost, deviceTag, -1L, new DeviceResponseListener());
	}
	
	public void onDeviceRegistered(DeviceResponse response)
	{
		// Stored before push setup, so the device id is kept even if a later GCM call throws.
		mDatastore.setDeviceUuid(response.uuid);

    	try {
			GCMRegistrar.checkDevice(this);
		} catch (Exception e) { 
		}
		GCMRegistrar.checkManifest(this);
        final String regId = GCMRegistrar.getRegistrationId(this);
        // An empty registration id means no push registration exists yet for this app, so one is
        // requested; otherwise the existing one is only logged.
        if (regId.equals("")) {
            GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
        } else {
            Log.v("Registration", "Already Registered");
        }
        
		// RESULT_OK is set only here, after both the registration and the device request have
		// succeeded.
		setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * isShown also reflects ancestor visibility, so the container counts as hidden whenever a
	 * parent is hidden. Collapsing sets GONE before the collapse animation and expanding sets
	 * VISIBLE before the expand animation, and the icon is swapped to match.
	 */
	public void toggleExtraInfo() {
	    if(extraInfoContainer.isShown()) {
	    	extraInfoContainer.setVisibility(View.GONE);
	    	SlideAnimations.collapse(this, extraInfoContainer);
	    	expandIcon.setImageDrawable(getResources().getDrawable(R.drawable.expand));
	    } else {
	    	extraInfoContainer.setVisibility(View.VISIBLE);
	    	expandIcon.setImageDrawable(getResources().getDrawable(R.drawable.collapse));
	    	SlideAnimations.expand(this, extraInfoContainer);
	    }
	}
	
}
