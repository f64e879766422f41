/*
 * Runs a registration screen that collects a full name, email and birth date, either typed by the
 * user or filled in from a Facebook profile, and submits them through RegisterApi. The start
 * button, the keyboard action key and the Facebook user-info callback all end in login. login
 * validates the fields and, while no progress dialog is showing, starts one request. The shared
 * myCalendar holds the chosen birth date: the date picker and the Facebook callback write it,
 * updateDateOfBirth shows it, and login turns it into the Date that is sent. The request's events
 * end in successfullyRegistered, which finishes with RESULT_OK, or in failedToRegister, which
 * clears the Facebook session and shows the reason, while a contacts loader feeds the owner's
 * profile emails into the email suggestions.
 */
package com.alronia.challenge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.facebook.internal.Utility;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.alronia.challenge.async.RegisterApi;
import com.alronia.challenge.common.Event;
import com.alronia.challenge.common.EventListenerSimple;
import com.alronia.challenge.common.ExceptionErrorFlags;
import com.alronia.challenge.common.GenericEventListener;
import com.alronia.challenge.common.NotConnectedException;
import com.alronia.challenge.common.TimeUtils;
import com.alronia.challenge.ui.BaseFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A registration screen that offers registration via the form or via Facebook.
 */
public class RegisterActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor> {

    private AutoCompleteTextView emailView;
    private Button btnStartChallenge;
    private ProgressDialog progressDialog;
    private Pattern emailPattern = Pattern.compile(
            "[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?", Pattern.CASE_INSENSITIVE);
    private EditText fullNameView;
    private EditText dateOfBirth;
    private LoginButton btnLoginFacebook;
    private CheckedTextView chk_opt_in;

    private UiLifecycleHelper uiHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
       
    	super.onCreate(savedInstanceState);
    	BaseFragment.SetActionBarTitle(this, getResources().getString(R.string.app_title));
    	
    	// Built with statusCallback before the layout is set. Each lifecycle override below
    	// forwards onResume, onPause, onDestroy, onActivityResult and onSaveInstanceState to it so
    	// the Facebook SDK can keep its session in step.
    	uiHelper = new UiLifecycleHelper(this, statusCallback);
    	uiHelper.onCreate(savedInstanceState);

    	// Set up the login form.
        setContentView(R.layout.activity_register);
        
        TextView tandc = (TextView)findViewById(R.id.register_terms_and_conditions);
        String label = tandc.getText().toString();
        final String hyperlinkLabel = getString(R.string.register_terms_and_conditions_hyperlink);
        // indexOf gives -1 when the label text does not contain the hyperlink string, and the
        // label is then left as plain text.
        final int index = label.indexOf(hyperlinkLabel); 
      
        if (index >= 0)
        {            
	        SpannableString newLabel = new SpannableString(label);
	        
	        ClickableSpan clickableSpan = new ClickableSpan() 
	        {         
	             @Override         
	             public void onClick(View textView) 
	             {
	            	 termsAndConditionsClicked();
	             }  
	        };
	   
	        newLabel.setSpan(clickableSpan, index, index + hyperlinkLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        
	        tandc.setText(newLabel);
	        // Without LinkMovementMethod the TextView does not pass touches to the ClickableSpan,
	        // so the link would not react.
	        tandc.setMovementMethod(LinkMovementMethod.getInstance());
        }

     // Set up for the Facebook button 
        btnLoginFacebook = (LoginButton) findViewById(R.id.login_facebook_button);
        String[] permission = {"public_profile", "email", "user_birthday"};
        // These permissions let the callback below read the name plus the email and birthday map
        // entries.
        btnLoginFacebook.setReadPermissions(Arrays.asList(permission));
        btnLoginFacebook.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
		
		@Override
		public void onUserInfoFetched(GraphUser user) {

				if (user != null) {					
					String userName = user.getName();
					// email and birthday come from the user's raw map and are null when the
					// profile returned no such field.
					String email = (String) user.asMap().get("email");
                    String birthday = (String) user.asMap().get("birthday");
                    String facebookId = user.getId();                    
                    
                    Date dob = TimeUtils.getFacebookDate(birthday);
                    
					// Name and email are required to register; without them the session is cleared
					// so the next attempt starts with no saved Facebook login.
					if (userName == null || userName.isEmpty() || email == null || email.isEmpty()) {
						
						Toast.makeText(RegisterActivity.this, getString(R.string.facebook_empty_details), Toast.LENGTH_LONG).show();
						clearFacebookSession();
					} else {				
						// Fill out the boxes and register automatically.
						fullNameView.setText(userName);
						emailView.setText(email);
						if (dob != null){														
							// Date.getYear counts from 1900 and getMonth is zero-based like
							// Calendar.MONTH, so a birthday in March 1990 gives 90 + 1900 = 1990
							// and month 2.
							myCalendar.set(Calendar.YEAR, dob.getYear() + 1900);
						    myCalendar.set(Calendar.MONTH, dob.getMonth());
						    myCalendar.set(Calendar.DAY_OF_MONTH, dob.getDate());
						    updateDateOfBirth();
						}
						else
						    dateOfBirth.setText("");
							
						// The Facebook id goes with the request; typed registrations pass null
						// instead.
						login(facebookId);
						
					}
				}
			
		}
	});
        
        btnStartChallenge = (Button) findViewById(R.id.register_start_challenge);
        btnStartChallenge.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View view) {
                login(null);
            }
        });

        // Fill out the email field with the phone owner's email address
        emailView = (AutoCompleteTextView) findViewById(R.id.email);
        emailView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
            	boolean handled = false;
                // IME_NULL covers the Enter key, and R.id.login is the custom action id the field
                // can report from the soft keyboard.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                	login(null);
                    handled = true;
                }
                return handled;
            }
        });

        // Starts the profile-email query, which onCreateLoader and onLoadFinished answer by
        // filling the suggestions.
        getLoaderManager().initLoader(0, null, this);
        
        
        fullNameView = (EditText) findViewById(R.id.registerFullName);
        dateOfBirth = (EditText) findViewById(R.id.dateOfBirth);
        
        dateOfBirth.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View view) {
               // The picker opens on myCalendar's date, which is today until the picker or the
               // Facebook profile has set a birth date.
               DatePickerDialog dpd = new DatePickerDialog(RegisterActivity.this, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
               dpd.show();
            }
        });
        
        chk_opt_in = (CheckedTextView) findViewById(R.id.chk_opt_in);
        chk_opt_in.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View view) {
               // Each click flips the checked state, and login sends that state as the opt-in
               // flag.
               chk_opt_in.toggle();
            }
        });
        
        LinearLayout actionBarInfo = (LinearLayout)findViewById(R.id.backButton);
    	// Info button
    	actionBarInfo.setVisibility(View.VISIBLE);
    	actionBarInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	
            	Intent intent = new Intent(RegisterActivity.this, InfoActivity.class);
				// The info screen, like the terms screen, uses request code 0, and its result is
				// only forwarded in onActivityResult.
				startActivityForResult(intent, 0);
               
            }
        });
        
        
    	LinearLayout layoutRoot = (LinearLayout)findViewById(R.id.layout_root);
    	DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
    	// Target size is 30 percent of the screen in density-independent units: a 1080 px wide
    	// screen at density 3.0 gives 0.3 * 1080 / 3 = 108.
    	int width = (int)(0.3 * displayMetrics.widthPixels / displayMetrics.density);
    	int height = (int)(0.3 * displayMetrics.heightPixels / displayMetrics.density);
    	Bitmap bitmapBackground = BaseFragment.decodeSampledBitmapFromResource(getResources(), R.drawable.background, width, height);
    	Drawable dBackground = new BitmapDrawable(getResources(), bitmapBackground);
    	layoutRoot.setBackgroundDrawable(dBackground);
    	
    }

    /**
     * The only source of the birth date that login sends; the dateOfBirth text only decides
     * whether a date has been chosen.
     */
    private Calendar myCalendar = Calendar.getInstance();

    private DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateDateOfBirth();
        }

    };
    
    private void updateDateOfBirth() {
        // Uses the device's short date format, so the field text depends on locale and is never
        // parsed back.
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(MyApplication.getAppContext());
        dateOfBirth.setText(dateFormat.format(myCalendar.getTime()));
    }
    
    
	/**
	 * Closes any active session, deletes its cached token and removes Facebook cookies, so the
	 * next Facebook attempt starts without a saved login.
	 */
	private void clearFacebookSession()
	{
		// On error, make sure facebook does not have a session
		Session session = Session.getActiveSession();
	    if (session != null) {
	        session.closeAndClearTokenInformation();
	    }
	    
	    Utility.clearFacebookCookies(this);		
	}
    
    @Override
    protected void onResume() {
        super.onResume();
        uiHelper.onResume();
        
        TextView txtAgree = (TextView) findViewById(R.id.txt_agree);
        
        // The opt-in checkbox is shown only for German; elsewhere it is hidden and unchecked so
        // login sends false. The agreement text is visible either way.
        if (MyApplication.isLanguageGerman() == true) { 
        	
        	chk_opt_in.setVisibility(View.VISIBLE);
        	txtAgree.setVisibility(View.VISIBLE);
        	
        } else {
        	
        	chk_opt_in.setVisibility(View.GONE);
        	txtAgree.setVisibility(View.VISIBLE);
        	chk_opt_in.setChecked(false);       	
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
        
        // Clearing progressDialog here is what tells failedToRegister that the screen is gone.
        if (progressDialog != null)
			progressDialog.dismiss();
		progressDialog = null;
    }
    
    
    @Override
	public void onBackPressed()	{
		
    	// The cancelled result is set before super finishes the activity, so the caller sees
    	// RESULT_CANCELED with no data.
    	setResult(RESULT_CANCELED, null);
		
		super.onBackPressed();
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	super.onActivityResult(requestCode, resultCode, data);
        // Lets the Facebook SDK complete a login that returns through this activity's result.
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        uiHelper.onSaveInstanceState(savedState);
    }

   
    /**
     * Attempts to register the account specified by the registration form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual registration attempt is made.
     */
    public void login(String facebookId) {
        // A non-null progressDialog means a request is in flight. It stays set until
        // successfullyRegistered or failedToRegister clears it, so repeated taps or a Facebook
        // callback during a request do nothing.
        if (progressDialog != null)
            return;
               

        // Reset errors.
        emailView.setError(null);
        fullNameView.setError(null);
        dateOfBirth.setError(null);

        // Store values at the time of the login attempt.
        String email = emailView.getText().toString();        
        String fullName = fullNameView.getText().toString();
        String strDateOfBirth = dateOfBirth.getText().toString();        
        
        // The sent date comes from myCalendar, not the text: 14 May 1990 gives Date(90, 4, 14),
        // since this constructor counts years from 1900 and months from zero.
        Date dob = new Date(this.myCalendar.get(Calendar.YEAR) - 1900, this.myCalendar.get(Calendar.MONTH), this.myCalendar.get(Calendar.DATE));   
        
        boolean cancel = false;
        // All checks run so every failing field shows its error. focusView ends on the last
        // failing field among name and email, so email wins, and a missing birth date alone
        // requests no focus.
        View focusView = null;
        
        // Check for a valid name.
        if (TextUtils.isEmpty(fullName)) {
            fullNameView.setError(getString(R.string.register_invalid_fullname));
            focusView = fullNameView;
            cancel = true;
        }
        else if (!isFullNameValid(fullName)) {
        	fullNameView.setError(getString(R.string.register_bad_words));
        	focusView = fullNameView;
            cancel = true;
		}
        
        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            emailView.setError(getString(R.string.register_invalid_email));
            focusView = emailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            emailView.setError(getString(R.string.error_invalid_email));
            focusView = emailView;
            cancel = true;
        }

        // make sure we get a DOB
        if (TextUtils.isEmpty(strDateOfBirth)) {
        	dateOfBirth.setError(getString(R.string.register_invalid_birthday));
        	cancel = true;
        }
        
        if (cancel) {
            // There was an error; don't attempt login and focus the
            // form field with an error.
            if (focusView != null) 
                focusView.requestFocus();
        } else {
        	
        	// Indeterminate and not cancelable, so the user cannot dismiss it and start a second
        	// request while this one runs.
        	progressDialog = ProgressDialog.show(this, null, getString(R.string.please_wait), true);
        	progressDialog.setCancelable(false);
        	
            // Lets kick the registration
        	final RegisterApi api = new RegisterApi();
        	
        	// Cancelled, failed and timed-out events all go to failedToRegister with flags telling
        	// them apart; completion goes to successfullyRegistered.
        	api.cancelledEvent = new EventListenerSimple(){
				@Override
				public void eventFired(EventObject e) {
					RegisterActivity.this.failedToRegister(api, true, false, null);
				}};
			
			api.failedEvent = new GenericEventListener<Exception>(){
				@Override
				public void eventFired(Event<Exception> e) {
					RegisterActivity.this.failedToRegister(api, false, false, e.getValue());
				}};
			
			api.timedOutEvent = new EventListenerSimple(){
				@Override
				public void eventFired(EventObject e) {
					RegisterActivity.this.failedToRegister(api, false, true, null);
				}};
			
			api.completedEvent = new EventListenerSimple(){
				@Override
				public void eventFired(EventObject e) {
					RegisterActivity.this.successfullyRegistered();
				}};
			
        	// facebookId is null for typed registrations, and the opt-in flag is false unless the
        	// German-only checkbox was ticked.
        	api.beginRegister(fullName, email, facebookId, dob, chk_opt_in.isChecked());
        	
        }
    }
    
    
    
    /**
     * Every failure path clears the Facebook session and, while the screen exists, ends with an
     * alert carrying the most specific message found.
     */
    private void failedToRegister(RegisterApi api, boolean cancelled, boolean timedout, Exception exc){
    	
    	// On error, make sure facebook does not have a session
    	clearFacebookSession();
    	
    	// Only onDestroy clears progressDialog while a request runs: the screen has gone and no
    	// window is left for the alert.
    	if (progressDialog == null)
    		return;

    	progressDialog.dismiss();
		
    	String message = this.getString(R.string.register_failed_general);
    	
    	// A timeout replaces the general message, and an exception cause below can replace either
    	// with a more specific one.
    	if (timedout == true)
    		message = this.getString(R.string.register_timedout);
    	
    	if (exc != null) {
    		
    		// Only the exception's cause is examined: a NotConnectedException cause means no
    		// network, and an ExceptionErrorFlags cause selects a field-specific message.
    		Throwable cause = exc.getCause();    		
    		if (cause instanceof NotConnectedException) {
    			message = this.getString(R.string.register_no_internet);
    		}
    		else if (cause instanceof ExceptionErrorFlags){
    			
    			ExceptionErrorFlags err = (ExceptionErrorFlags) cause;
    			// Flags are tested in this order and only the first one set is used; it also marks
    			// the matching field and moves focus there.
    			if (err.isEmailInvalid()) {
    				message = this.getString(R.string.register_invalid_email);
    				emailView.setError(getString(R.string.register_invalid_email));
		            emailView.requestFocus();
    			}
    			else if (err.isEmailRegistered()){
    				message = this.getString(R.string.register_duplicate);
    				emailView.setError(getString(R.string.register_duplicate));
    				emailView.requestFocus();
    			}
    			else if (err.isNameBadWord()){
    				message = this.getString(R.string.register_bad_words);
    				fullNameView.setError(getString(R.string.register_bad_words));
    				fullNameView.requestFocus();
    			}
    			else if (err.isNameEmpty()){
    				message = this.getString(R.string.register_invalid_fullname);
    				fullNameView.setError(getString(R.string.register_invalid_fullname));
    				fullNameView.requestFocus();
    			}
    		}
    			 
    	}
    	
    	// Clearing the dialog lets the next login call start a new attempt.
    	this.progressDialog = null;
    	
		// Show the failure reason to the user.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(message);
    	builder.setPositiveButton(android.R.string.ok, null);	
    	AlertDialog alert = builder.create();
    	alert.show();
    	
    }    

    private void successfullyRegistered(){

    	// The registration has gone ahead    	
    	if (progressDialog != null)
			progressDialog.dismiss();
		
    	this.progressDialog = null;
    	
    	// The caller gets RESULT_OK with no data, then the screen closes.
    	setResult(RESULT_OK, null);
    	
    	finish();
    }
    
    
    private boolean isEmailValid(String email) {

    	Matcher m = emailPattern.matcher(email);
    	
    	// The whole text must be one address, in any case.
    	return m.matches();
    }
    
    /**
     * Counts every character, spaces included: "Al" fails and "Al B" passes.
     */
    private boolean isFullNameValid(String fullName) {
    	
    	// Require at least three characters
    	
    	return (fullName.length() >= 3);
    }
    
    /**
     * ADDRESS is the index of Email.ADDRESS in PROJECTION, so the two must be reordered together.
     */
    private interface ProfileQuery {
        String[] PROJECTION = {                
        		Email.ADDRESS,
                Email.IS_PRIMARY,
        };

        
        int ADDRESS = 0;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Reads the data rows of the device owner's profile contact, keeps only email rows, and
        // sorts primary addresses first so they lead the suggestion list.
        return new CursorLoader(this,
                // Retrieve data rows for the device user's 'profile' contact.
                Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                        ContactsContract.Contacts.Data.CONTENT_DIRECTORY), ProfileQuery.PROJECTION,

                // Select only email addresses.
                ContactsContract.Contacts.Data.MIMETYPE + " = ?",
                new String[]{Email.CONTENT_ITEM_TYPE},

                        // Show primary email addresses first. Note that there won't be
                        // a primary email address if the user hasn't specified one.
                        Email.IS_PRIMARY + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        List<String> emails = new ArrayList<String>();
        // On an empty cursor moveToFirst fails and isAfterLast is true, so the loop adds nothing
        // and the suggestions are empty.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            emails.add(cursor.getString(ProfileQuery.ADDRESS));        
            cursor.moveToNext();
        }

        addEmailsToAutoComplete(emails);
    }

    /**
     * Nothing to release, because the addresses were copied into a list of strings and no cursor
     * is kept.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    	
    }


    private void addEmailsToAutoComplete(List<String> emailAddressCollection) {
        //Create adapter to tell the AutoCompleteTextView what to show in its dropdown list.
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(RegisterActivity.this,
                        android.R.layout.simple_dropdown_item_1line, emailAddressCollection);

        // Setting a new adapter replaces any earlier one, so each load result fully replaces the
        // suggestions.
        emailView.setAdapter(adapter);
    }
    
    /**
     * Handed to UiLifecycleHelper in onCreate. It only logs opened and closed session states,
     * because registration is driven by the login button's user-info callback.
     */
    private  final  com.facebook.Session.StatusCallback  statusCallback =
	        new  com .facebook.Session.StatusCallback() {
	    @Override
	    public  void  call(com.facebook.Session session,
	            com.facebook.SessionState state, Exception exception) {
	        if  (state.isOpened()) {
	            Log.d("FacebookSampleActivity", "Facebook session opened" );
	        }  else  if  (state.isClosed()) {	           
	        	 Log.d("FacebookSampleActivity", "Facebook session closed");
	        }
	    }
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    return super.onOptionsItemSelected(item);
	}
	
	private void termsAndConditionsClicked(){		
		
		Intent intent = new Intent(this, TermsAndConditionsActivity.class);
		// Request code 0 sends the result into onActivityResult, which only forwards it.
		startActivityForResult(intent, 0);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Reports this screen to the tracker each time the activity starts.
		MyApplication.SendTrackerScreen(this.getString(R.string.title_activity_register));
	}
	
	@Override
	protected void onStop() {
		super.onStop();		
	}
}
