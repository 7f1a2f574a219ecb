/*
 * Lets the signed-in user edit their profile and picture, then sends the changes to the server.
 * onStart fetches a ProfileDetail through GetProfileListener into showProfile, which fills the
 * fields, reveals the confirm item and reapplies any edits saved across recreation. Confirm runs
 * saveProfile, which copies the fields back into the held profile, checks the birth date, safe
 * word and email pair, and sends a ProfileDetailPut with the chosen photo path; PutProfileListener
 * closes the screen when the server reports no errors. profilePhotoPath and shouldLoadPhoto are
 * shared by the camera, gallery and restore paths so that a newly chosen picture is not replaced
 * by the server's photo_url.
 */
package com.valmetix.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valmetix.R;
import com.valmetix.SlideAnimations;
import com.valmetix.api.SpiceRequests.ProfileDetailGet;
import com.valmetix.api.SpiceRequests.ProfileDetailPut;
import com.valmetix.api.model.ProfileDetail;
import com.valmetix.DataStore;
import com.valmetix.BaseActivity;
import com.valmetix.BitmapUtils;
import com.valmetix.DateFormatter;
import com.google.inject.Inject;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;

import roboguice.inject.InjectView;

/**
 * Screen for editing the signed-in user's profile. The profile is fetched in onStart until one is
 * held.
 * The confirm item stays hidden until a fetched ProfileDetail is held in profile, because
 * saveProfile writes straight into that object.
 */
public class EditProfileActivity extends BaseActivity {

	/**
	 * Returned by getScreenName and passed as the category of every trackEvent call on this
	 * screen.
	 */
	private final String screenName = "Settings - Profile";
	
	/**
	 * Cache keys that onCreate uses to reattach listeners to a request still pending after
	 * recreation; saveProfile runs its save under putProfileKey, so the save can be found again
	 * that way.
	 */
	private final String getProfileKey = "get profile";
	private final String putProfileKey = "put profile";
	
	/**
	 * Set to true only by showProfile and never reset; onPrepareOptionsMenu reads it to decide
	 * whether confirm is visible.
	 */
	boolean profileLoaded = false;
	
	@InjectView(R.id.edit_profile_edit_autoColor) EditText autoColorEdit;
	@InjectView(R.id.edit_profile_edit_autoLicense) EditText autoLicenseEdit;
	@InjectView(R.id.edit_profile_edit_autoLicenseState) EditText autoLicenseStateEdit;
	@InjectView(R.id.edit_profile_edit_safeWord) EditText safeWordEdit;
	@InjectView(R.id.edit_profile_edit_medicAlertInfo) EditText medicAlertEdit;
	@InjectView(R.id.edit_profile_edit_adaConsiderations) EditText adaConsiderationsEdit;
	
	@InjectView(R.id.edit_profile_add_pic) LinearLayout addPicLayout;
	@InjectView(R.id.edit_profile_add_pic_image) ImageView profileImage;
	
	@InjectView(R.id.edit_profile_edit_firstname) EditText firstNameEdit;
	@InjectView(R.id.edit_profile_edit_lastname) EditText lastNameEdit;
	
	@InjectView(R.id.edit_profile_edit_email) EditText emailEdit;
	@InjectView(R.id.edit_profile_edit_confirm_email) EditText confirmEmailEdit;
	
	@InjectView(R.id.edit_profile_edit_phone) EditText phoneEdit;
	
	@InjectView(R.id.edit_profile_change_password) Button changePasswordButton;
	
	@InjectView(R.id.edit_profile_expandHeader) LinearLayout expandHeader;
	@InjectView(R.id.edit_profile_expandCollapse) ImageView expandCollapseIcon;
	@InjectView(R.id.edit_profile_extra_container) LinearLayout extraContainer;
	
	@InjectView(R.id.edit_profile_edit_dob) EditText dobEdit;
	@InjectView(R.id.edit_profile_edit_gender) EditText genderEdit;
	@Inject DataStore mDatastore;
	@InjectView(R.id.edit_profile_edit_weight) EditText weightEdit;
	@InjectView(R.id.edit_profile_edit_height) EditText heightEdit;
	@InjectView(R.id.edit_profile_edit_hair) EditText hairEdit;
	@InjectView(R.id.edit_profile_edit_eyes) EditText eyesEdit;
	@InjectView(R.id.edit_profile_edit_address) EditText addressEdit;
	@InjectView(R.id.edit_profile_edit_city) EditText cityEdit;
	@InjectView(R.id.edit_profile_edit_state) EditText stateEdit;
	@InjectView(R.id.edit_profile_edit_zip) EditText zipEdit;
	@InjectView(R.id.edit_profile_edit_country) EditText countryEdit;
	@InjectView(R.id.edit_profile_edit_autoMake) EditText autoMakeEdit;
	@InjectView(R.id.edit_profile_edit_autoModel) EditText autoModelEdit;
	@InjectView(R.id.edit_profile_edit_autoYear) EditText autoYearEdit;
	/**
	 * Null until the first fetch arrives; saveProfile writes the edited values into this same
	 * object and sends it.
	 */
	ProfileDetail profile;
	
	/**
	 * Local file path of the picture to upload, or null when none was chosen; set by
	 * createImageFile before the camera opens, by a gallery result, or from saved state in
	 * onCreate.
	 */
	String profilePhotoPath;
	/** The photo chosen before the camera opened; it stays chosen when the camera is cancelled. */
	String previousPhotoPath;
	/** The edits restored after recreation; they are put back over the fetched profile. */
	Bundle restoredEdits;
	/**
	 * Cleared whenever a picture is taken, picked or restored, so showProfile skips loading the
	 * server photo over it.
	 */
	boolean shouldLoadPhoto = true;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(getString(R.string.edit_profile_title));
        
        // RoboSpice hands a result that arrives after recreation to these new listeners, as long
        // as the request is still pending under the same key.
        getSpiceManager().addListenerIfPending(ProfileDetail.class, getProfileKey, new GetProfileListener());
        getSpiceManager().addListenerIfPending(ProfileDetail.class, putProfileKey, new PutProfileListener());
        
        setContentView(R.layout.edit_profile);
        setupClickListeners();
        
        // Only the photo is restored here; the text fields come back through
        // onRestoreInstanceState. A saved null path leaves shouldLoadPhoto true, so the server
        // photo is still shown.
        if (savedInstanceState != null) {
        	if (savedInstanceState.containsKey("profile photo")) {
        		profilePhotoPath = savedInstanceState.getString("profile photo");
        		if (profilePhotoPath != null) {
        			profileImage.setImageBitmap(BitmapUtils.loadScaledBitmap(profilePhotoPath, 100, 100));
        			shouldLoadPhoto = false;
        		}
        	}
        }
    }
    
	/**
	 * Uses isShown as the current state: a shown container is hidden, runs the collapse animation
	 * and gets the expand icon; otherwise it is made visible, gets the collapse icon and runs the
	 * expand animation.
	 */
	public void toggleExtraInfo() {
		if (extraContainer.isShown()) {
			extraContainer.setVisibility(View.GONE);
			SlideAnimations.collapse(this, extraContainer);
			expandCollapseIcon.setImageDrawable(getResources().getDrawable(R.drawable.expand));
		} else {
			extraContainer.setVisibility(View.VISIBLE);
			expandCollapseIcon.setImageDrawable(getResources().getDrawable(R.drawable.collapse));
			SlideAnimations.expand(this, extraContainer);
		}
	}

    /**
     * This runs on first launch and again after returning from the camera, the gallery or the
     * change-password screen. Only a screen that holds no profile yet fetches it, so returning
     * keeps the user's edits.
     */
    @Override
    public void onStart() {
    	super.onStart();
    	
    	if (profile == null)
    		loadProfile();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
    	// These keys must match the ones read back in onRestoreInstanceState, and "profile photo"
    	// the one read in onCreate; the photo path may be stored as null.
    	super.onSaveInstanceState(bundle);
    	bundle.putString("profile photo", profilePhotoPath);
    	bundle.putString("first", firstNameEdit.getText().toString());
    	bundle.putString("last", lastNameEdit.getText().toString());
    	bundle.putString("phone", phoneEdit.getText().toString());
    	bundle.putString("email", emailEdit.getText().toString());
    	bundle.putString("confirm email", confirmEmailEdit.getText().toString());
    	bundle.putString("date of birth", dobEdit.getText().toString());
    	bundle.putString("gender", genderEdit.getText().toString());
    	bundle.putString("weight", weightEdit.getText().toString());
    	bundle.putString("height", heightEdit.getText().toString());
    	bundle.putString("hair", hairEdit.getText().toString());
    	bundle.putString("eyes", eyesEdit.getText().toString());
    	bundle.putString("address", addressEdit.getText().toString());
    	bundle.putString("city", cityEdit.getText().toString());
    	bundle.putString("state", stateEdit.getText().toString());
    	bundle.putString("zip", zipEdit.getText().toString());
    	bundle.putString("country", countryEdit.getText().toString());
    	bundle.putString("auto make", autoMakeEdit.getText().toString());
    	bundle.putString("auto model", autoModelEdit.getText().toString());
    	bundle.putString("auto color", autoColorEdit.getText().toString());
    	bundle.putString("auto year", autoYearEdit.getText().toString());
    	bundle.putString("auto license", autoLicenseEdit.getText().toString());
    	bundle.putString("auto license state", autoLicenseStateEdit.getText().toString());
    	bundle.putString("safe word", safeWordEdit.getText().toString());
    	bundle.putString("medic alert info", medicAlertEdit.getText().toString());
    	bundle.putString("ada considerations", adaConsiderationsEdit.getText().toString());
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	// The bundle is kept because the framework calls this before the asynchronous fetch has
    	// returned; showProfile then overwrites every field with server values and calls this
    	// method again so the user's edits win.
    	restoredEdits = savedInstanceState;
    	firstNameEdit.setText(savedInstanceState.getString("first"));
    	lastNameEdit.setText(savedInstanceState.getString("last"));
    	phoneEdit.setText(savedInstanceState.getString("phone"));
    	emailEdit.setText(savedInstanceState.getString("email"));
    	confirmEmailEdit.setText(savedInstanceState.getString("confirm email"));
    	dobEdit.setText(savedInstanceState.getString("date of birth"));
    	genderEdit.setText(savedInstanceState.getString("gender"));
    	weightEdit.setText(savedInstanceState.getString("weight"));
    	heightEdit.setText(savedInstanceState.getString("height"));
    	hairEdit.setText(savedInstanceState.getString("hair"));
    	eyesEdit.setText(savedInstanceState.getString("eyes"));
    	addressEdit.setText(savedInstanceState.getString("address"));
    	cityEdit.setText(savedInstanceState.getString("city"));
    	stateEdit.setText(savedInstanceState.getString("state"));
    	zipEdit.setText(savedInstanceState.getString("zip"));
    	countryEdit.setText(savedInstanceState.getString("country"));
    	autoMakeEdit.setText(savedInstanceState.getString("auto make"));
    	autoModelEdit.setText(savedInstanceState.getString("auto model"));
    	autoColorEdit.setText(savedInstanceState.getString("auto color"));
    	autoYearEdit.setText(savedInstanceState.getString("auto year"));
    	autoLicenseEdit.setText(savedInstanceState.getString("auto license"));
    	autoLicenseStateEdit.setText(savedInstanceState.getString("auto license state"));
    	safeWordEdit.setText(savedInstanceState.getString("safe word"));
    	medicAlertEdit.setText(savedInstanceState.getString("medic alert info"));
    	adaConsiderationsEdit.setText(savedInstanceState.getString("ada considerations"));
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Confirm starts hidden so saveProfile cannot run before a profile is held to write into.
        getSupportMenuInflater().inflate(R.menu.confirm, menu);
        menu.findItem(R.id.confirm).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
        case android.R.id.home:
            onBackPressed();
            break;
        case R.id.confirm:
    		saveProfile();
    		break;
        default:
        	break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// supportInvalidateOptionsMenu in showProfile makes this run again once the profile is
    	// loaded; nothing hides the item afterwards.
    	if (profileLoaded)
    		menu.findItem(R.id.confirm).setVisible(true);
    	return super.onPrepareOptionsMenu(menu);
    }
    
    private void openChangePassword() {
    	Intent intent = new Intent(this, ChangePasswordActivity.class);
    	startActivity(intent);
    }
    	
	@Override
	public String getScreenName() {
		return screenName;
	}
    
	/**
	 * Item 0 starts the camera with request code 0 and item 1 the gallery with request code 1;
	 * onActivityResult tells the two apart by these codes, so they must stay in step.
	 */
	public void showPhotoChooser() {
		ContextThemeWrapper cw = new ContextThemeWrapper( this, R.style.ValmetixAlert);
		AlertDialog.Builder builder = new AlertDialog.Builder(cw);
		
		builder.setItems(R.array.register_dialog_choices, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	
		        switch (which){
		        case 0:	//user chose take photo
		        	
		        	Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		        	File imageFile = null;
		        	// Saved before createImageFile overwrites profilePhotoPath, so cancelling the
		        	// camera can put the earlier choice back.
		        	previousPhotoPath = profilePhotoPath;
		        	try {
		        		imageFile = createImageFile();
		        	}
		        	catch (IOException e) {
		        		e.printStackTrace();
		        		showError("Unable to create a file for the photo");
		        		// Leaves the switch without starting the camera; profilePhotoPath is
		        		// unchanged because createImageFile threw before assigning it.
		        		break;
		        	}
		        	
		        	// The camera writes the full image into this file, so the result carries no
		        	// data and onActivityResult loads the path already held.
		        	takePicture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
		        	
		        	startActivityForResult(takePicture, 0);
		        	break;
		        case 1:	//user chose choose from gallery
		        	Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		        	startActivityForResult(pickPhoto, 1);
		        	break;
		        }
		    }
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) { 
	    super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 

	    // Code 0 is the camera: on success the file at profilePhotoPath now holds the picture,
	    // otherwise the path reverts to previousPhotoPath. Code 1 is the gallery, whose content
	    // URI is resolved to a file path; a cancelled pick changes nothing.
	    switch(requestCode) { 
	    case 0:
	        if(resultCode == RESULT_OK){  
	        	profileImage.setImageBitmap(BitmapUtils.loadScaledBitmap(profilePhotoPath, 100, 100));
	        	
	        	//don't load the profile's image when the profile is reloaded - we've set it already
	        	shouldLoadPhoto = false;
	        } else {
	        	profilePhotoPath = previousPhotoPath;
	        }
	        break; 
	    case 1:
	        if(resultCode == RESULT_OK){  
	            Uri selectedImage = imageReturnedIntent.getData();
	            profilePhotoPath = getPathFromUri(selectedImage);
	            profileImage.setImageBitmap(BitmapUtils.loadScaledBitmap(profilePhotoPath, 100, 100));//just hold the path for now, we will save it when we save the info
	            
	        	//don't load the profile's image when the profile is reloaded - we've set it already
	            shouldLoadPhoto = false;
	        }
	        break;
	    }
	}
	
	/**
	 * Reads the MediaStore DATA column of the first row the content resolver returns for the URI,
	 * which holds the image's file path.
	 */
	private String getPathFromUri(Uri uri) {
		String[] filePathColumn = { MediaStore.Images.Media.DATA };

		Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
		cursor.moveToFirst();

		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		String ret =  cursor.getString(columnIndex);
		cursor.close();
		
		return ret;
	}
	
	/**
	 * The name is the prefix, a yyyyMMdd_HHmmss timestamp and an underscore; File.createTempFile
	 * adds unique characters and the .jpg suffix and creates the file in the external storage
	 * root. Setting profilePhotoPath here is a side effect the camera result depends on.
	 */
	private File createImageFile() throws IOException {
		String JPEG_FILE_PREFIX = "user_portrait_";
		String JPEG_FILE_SUFFIX = ".jpg";
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
		
		File image = File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, android.os.Environment.getExternalStorageDirectory());
		
		profilePhotoPath = image.getAbsolutePath();
		return image;
	}
    
    /**
     * Uses the stored user uuid and session cookie; the result reaches showProfile through
     * GetProfileListener.
     */
    private void loadProfile() {
    	ProfileDetailGet request = new ProfileDetailGet(mDatastore.getUserUuid(), mDatastore.getCookie());
    	getSpiceManager().execute(request, new GetProfileListener());
    }
    
	/**
	 * Collects every failing rule before showing them together in one error. It also replaces
	 * safe_word on the passed profile with the DateFormatter.sanitize result, so the sanitized
	 * value is what gets sent.
	 */
	private boolean isValidProfile(ProfileDetail profileDetail) {
		Boolean isValid = true;
		StringBuilder sb = new StringBuilder();
		
		profileDetail.safe_word = DateFormatter.sanitize(profileDetail.safe_word);
		if (profileDetail.safe_word == null || profileDetail.safe_word.length() < 1) {
			isValid = false;
			sb.append("Safe word is required. \n");		
		}
		String email = profileDetail.email;
 				
		String confirmEmail = confirmEmailEdit.getText().toString();
		// Compares profile.email, already copied from emailEdit, with the confirm field; addresses
		// that differ only in letter case pass.
		if (!email.equalsIgnoreCase(confirmEmail)) {									
			isValid = false;
			sb.append("Emails must match. \n");
		}
		
		if (!isValid) {
			String errors = sb.toString();
			// Cuts at the last newline: with both errors the text "Safe word is required. \nEmails
			// must match. \n" is shown as "Safe word is required. \nEmails must match. ", the
			// trailing space kept.
			showError(errors.substring(0, errors.lastIndexOf('\n')));
		}
		
		return isValid;
	}    
	
    /**
     * Only reachable from confirm, which appears only once profile holds a fetched object. Values
     * are written straight into that object, so they persist on it even if the save is not sent.
     */
    private void saveProfile() {
    	profile.first_name = firstNameEdit.getText().toString();
    	profile.last_name = lastNameEdit.getText().toString();
    	profile.email = emailEdit.getText().toString();
    	profile.phone = phoneEdit.getText().toString();
    	profile.safe_word = safeWordEdit.getText().toString().trim();
    	String dobString = dobEdit.getText().toString().trim();
    	DateTime dateParsed = DateFormatter.parseDate(dobString, "MM/dd/yyyy");
    	// A non-empty date that fails validation shows an error and stops here: the remaining
    	// fields are not copied and nothing is sent, though the five fields above are already
    	// written into profile.
    	if ( !dobString.isEmpty() && !DateFormatter.isValidDate(dateParsed) ) {
    		showError("Please enter valid date in mm/dd/yyyy format, or leave empty.");
    	}
    	else {
    		// An empty field, or a date parseDate returns null for, stores null as the birth date.
    		profile.date_of_birth = dateParsed != null ? dateParsed.toDate() : null;
    		profile.gender = genderEdit.getText().toString().trim();
    		profile.weight = weightEdit.getText().toString().trim();
    		profile.height = heightEdit.getText().toString().trim();
    		profile.hair_color = hairEdit.getText().toString().trim();
    		profile.eye_color = eyesEdit.getText().toString().trim();
    		profile.home_address = addressEdit.getText().toString().trim();
    		profile.home_city = cityEdit.getText().toString().trim();
    		profile.home_state = stateEdit.getText().toString().trim();
    		profile.home_postal_code = zipEdit.getText().toString().trim();
    		profile.home_country_code = countryEdit.getText().toString().trim();
    		profile.auto_make = autoMakeEdit.getText().toString().trim();
    		profile.auto_model = autoModelEdit.getText().toString().trim();
    		profile.auto_color = autoColorEdit.getText().toString().trim();
    		profile.auto_year = autoYearEdit.getText().toString().trim();
    		profile.auto_license_number = autoLicenseEdit.getText().toString().trim();
    		profile.auto_license_state = autoLicenseStateEdit.getText().toString().trim();
    		profile.medic_alert_info = medicAlertEdit.getText().toString().trim();
    		profile.ada_considerations = adaConsiderationsEdit.getText().toString().trim();
    		
    		// The request carries profilePhotoPath, null when no picture was chosen. It runs under
    		// putProfileKey so a recreated screen reattaches through addListenerIfPending.
    		if (isValidProfile(profile)) {
    			ProfileDetailPut request = new ProfileDetailPut(mDatastore.getUserUuid(), mDatastore.getCookie(), profile, profilePhotoPath);
    			getSpiceManager().execute(request, putProfileKey, -1L, new PutProfileListener());
    		}
    	}
    }
    
    /**
     * Receives the save result; a transport failure is shown as an error and the screen stays
     * open.
     */
    public final class PutProfileListener implements RequestListener<ProfileDetail> {

    	@Override
    	public void onRequestSuccess(ProfileDetail result) {
    		handlePutResult(result);
    	}

    	@Override
    	public void onRequestFailure(SpiceException spiceException) {
    		showError(getErrorMessage(spiceException));
    	}
    	
    	/**
    	 * A null result is ignored; a result with errors shows them and keeps the screen open for
    	 * correction; otherwise the screen closes.
    	 */
    	public void handlePutResult(ProfileDetail result) {
    		if (result != null) {
    			if (result.errors == null)
    				finishActivity(result);
    			else
    				showError(formatErrors(result.errors));
    		}
    	}
    }

	/**
	 * Receives the fetched profile; a null result is ignored, which leaves confirm hidden and the
	 * fields as they were.
	 */
	public final class GetProfileListener implements RequestListener<ProfileDetail> {

		@Override
		public void onRequestSuccess(ProfileDetail result) {
			handleGetResult(result);
		}

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			showError(getErrorMessage(spiceException));
		}
    	
		public void handleGetResult(ProfileDetail result) {
			if (result != null) 
				showProfile(result);
		}
    }
    
	/**
	 * This replaces the held profile with the server copy, then marks it loaded and refreshes the
	 * menu so confirm appears. Edits restored after recreation are put back over the server values.
	 */
	private void showProfile(ProfileDetail result) {
		profile = result;
		profileLoaded = true;
		supportInvalidateOptionsMenu();
		
		firstNameEdit.setText(profile.first_name);
		lastNameEdit.setText(profile.last_name);
		emailEdit.setText(profile.email);
		// Seeded with the same value so an unchanged email passes the match check in
		// isValidProfile.
		confirmEmailEdit.setText(profile.email);
		phoneEdit.setText(profile.phone);
		safeWordEdit.setText(profile.safe_word);
		
		//don't load the image if the user has already picked one
		if (shouldLoadPhoto && profile.photo_url != null) {
			ImageLoader.getInstance().displayImage(profile.photo_url, profileImage);
		}
		
		// Uses the same MM/dd/yyyy pattern that saveProfile parses, so an untouched date goes back
		// in the same form.
		String formattedDate = DateFormatter.formatDate(profile.date_of_birth, "MM/dd/yyyy");
		dobEdit.setText(formattedDate);
		genderEdit.setText(profile.gender);
		weightEdit.setText(profile.weight);
		heightEdit.setText(profile.height);
		hairEdit.setText(profile.hair_color);
		eyesEdit.setText(profile.eye_color);
		addressEdit.setText(profile.home_address);
		cityEdit.setText(profile.home_city);
		stateEdit.setText(profile.home_state);
		zipEdit.setText(profile.home_postal_code);
		countryEdit.setText(profile.home_country_code);
		autoMakeEdit.setText(profile.auto_make);
		autoModelEdit.setText(profile.auto_model);
		autoColorEdit.setText(profile.auto_color);
		autoYearEdit.setText(profile.auto_year);
		autoLicenseEdit.setText(profile.auto_license_number);
		autoLicenseStateEdit.setText(profile.auto_license_state);		
		medicAlertEdit.setText(profile.medic_alert_info);
		adaConsiderationsEdit.setText(profile.ada_considerations);
		
		if (restoredEdits != null)
			onRestoreInstanceState(restoredEdits);
	}
	
	/**
	 * The result argument is not used; the screen just closes.
	 */
	private void finishActivity(ProfileDetail result) {
		finish();
	}
	
    /**
     * Each listener records a trackEvent with screenName first and then performs its action.
     */
    private void setupClickListeners() {
    	addPicLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trackEvent("Edit Picture", screenName, "Click", null);
				showPhotoChooser();
			}
		});
		
    	changePasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label is taken from the button's displayed text, so the tracked name follows
				// that text.
				trackEvent(changePasswordButton.getText().toString(), screenName, "Click", null);
				openChangePassword();			
			}
		});
		
		expandHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trackEvent("Expand Additional Info", screenName, "Click", null);
				toggleExtraInfo();
				
			}
		});
    }
	
}
