/*
 * Lets the user create a new contact or edit an existing one in the Android contacts provider:
 * first and last name, company, photo and a list of phone numbers. Most edits are not written at
 * once; they become ContentProviderOperations in the shared ops list, and the ok listener applies
 * that list as one batch. Row delete buttons can queue deletes into the same list before that.
 * Each number row is backed by a NewOrUpdatedNumberOrAddress that keeps the stored value and the
 * edited value; save() turns it into an insert or an update. A new photo comes from a gallery pick
 * or a camera capture, passes through the system crop activity and ends up as PNG bytes in
 * updateImage. The number-type picker hides the form, shows a radio group in its place and rebinds
 * the ok button until the choice is confirmed.
 */
package org.linphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.pelterel.common.Common;
import com.pelterel.domain.PhoneNumberType;
import com.pelterel.wificalling.R;
import com.pelterel.wificalling.compatibility.Compatibility;
import com.pelterel.wificalling.ui.AvatarWithShadow;
import com.pelterel.wificalling.ui.UIHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EditContactFragment extends Fragment {
	
	/**
	 * Root of the inflated layout; initNumbersFields reaches it as this.view to find the
	 * delete-contact button, because its own local named view hides this field.
	 */
	private View view;
	private RelativeLayout  addNewContactBtn;
	private LayoutInflater inflater;
	private TableLayout controls;
	private ScrollView newContactView;
	private LinearLayout numTypeView;
	private Context context;
	/**
	 * Holds one model entry per visible number row. initNumbersFields rebuilds it, row builders
	 * append to it, row delete buttons remove from it, and the ok listener saves every entry that
	 * is left.
	 */
	private List<NewOrUpdatedNumberOrAddress> numbersAndAddresses;
	/**
	 * Stays true unless the arguments carry a "Contact". It chooses between createNewContact and
	 * updateExistingContact, and it decides whether addNewNumber links a number by back-reference
	 * or by a looked-up raw contact id.
	 */
	private boolean isNewContact = true;
	/**
	 * Child index of the first "sip:" row shown; it is set only once, while it still holds -1.
	 */
	private int firstSipAddressIndex = -1;
	private String newSipOrNumberToAdd;
	/**
	 * Contact id in the contacts provider, parsed from contact.getID(). createNewContact sets it
	 * to 0 and then uses it as a back-reference index into ops.
	 */
	private int contactID;
	private Contact contact;
	private boolean isFromHistory = false;
	private AvatarWithShadow contactPicture;
	private EditText firstName;
	private EditText lastName;
	private EditText company;
	/**
	 * True when the contact already had an Organization row at load time, so updateExistingContact
	 * updates that row instead of inserting a new one.
	 */
	private boolean hasCompanyPre = false;
	/**
	 * True only when the stored photo decoded to a bitmap; it chooses between a batched Photo
	 * update and the immediate write in setContactPhoto.
	 */
	private boolean hasImagePre = false;
	/**
	 * PNG bytes of a newly chosen photo; null means the photo is left unchanged on save.
	 */
	private byte[] updateImage = null;
	private View deleteContact;
	private RadioGroup numtype_rg;
	/**
	 * Batch shared by the save path, the contact delete, the row delete buttons,
	 * NewOrUpdatedNumberOrAddress and the Compatibility helpers. It is created at the end of
	 * onCreateView and grows until a batch is applied.
	 */
	private ArrayList<ContentProviderOperation> ops;
	private boolean isDebug = true;
	private String searchStr="";
	/**
	 * Type last chosen in the number-type picker. The radio listener and the custom-label dialog
	 * write it; the picker's ok handler copies it into the row.
	 */
	public int type = Phone.TYPE_HOME;
	public String customLabel = "unknown";
	private TextView customType;
	/**
	 * Text colour and tick drawable that setSelectView gives to the checked radio button.
	 */
	private ColorStateList csl;
	/**
	 * Its listener is swapped: okOnClickListener saves the contact, and while the type picker is
	 * open it confirms the chosen type instead.
	 */
	private TextView ok;
	private Drawable tick;
	private File sdDir = Environment.getExternalStorageDirectory();
    public String picture_path; //照片路径
    /**
     * On API 30 and above this is a MediaStore relative path; below that it is an absolute
     * directory used through File.
     */
    public String picture_folder; //照片文件夹
    /**
     * PHOTO_REQUEST_CAMERA and PHOTO_REQUEST_ALBUMS are only passed to startCropPhoto as a mode.
     * PHOTO_REQUEST_CROP, CHOOSE_PHOTO_REQUEST, IMAGE_CAMERA_REQUEST_CODE and
     * IMAGE_REQUST_RESULT_CODE are the request codes that onActivityResult dispatches on.
     */
    private static final int PHOTO_REQUEST_CAMERA = 1;// 拍照
    private static final int PHOTO_REQUEST_ALBUMS = 2;// 相册
    private static final int PHOTO_REQUEST_CROP = 3;// 结果
    private static final int CHOOSE_PHOTO_REQUEST = 4;
    public static final int IMAGE_GALLERY_REQUEST_CODE = 5; 
    public static final int IMAGE_CAMERA_REQUEST_CODE = 6; 
    public static final int IMAGE_REQUST_RESULT_CODE = 7;
    /**
     * MediaStore row created on API 30 and above for a capture or a copied gallery image; the crop
     * result handler deletes it and sets this back to null.
     */
    private Uri picture_uri = null;
	
	
	/**
	 * Picks the picture folder, reads the arguments, inflates a layout chosen by device model or
	 * resolution, wires cancel, ok and the photo, loads the stored names and company for an
	 * existing contact, and builds the number rows.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		this.inflater = inflater;
		context = inflater.getContext();
		// On API 30 and above the folder is relative to the shared Pictures collection, as
		// RELATIVE_PATH expects. Below that it is a full path under external storage, which File
		// and Uri.fromFile need.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			picture_folder = Environment.DIRECTORY_PICTURES + File.separator + "STWiFiCalling";
		}
		else {
			picture_folder = sdDir + File.separator + "Android" + File.separator + "data" + File.separator + "com.pelterel.STWiFiCalling" + File.separator + "picture";
		}
		// Both are cleared here so that rebuilding the view on the same fragment instance does not
		// carry over a previous contact or a pending photo.
		contact = null;
		updateImage=null;
		if (getArguments() != null) {
			if (getArguments().getSerializable("Contact") != null) {
				contact = (Contact) getArguments().getSerializable("Contact");
				isNewContact = false;
				// A contact id that is not numeric makes parseInt throw, so the view is never
				// built.
				contactID = Integer.parseInt(contact.getID());
				contact.refresh(getActivity().getContentResolver());
			}
			if (getArguments().getString("NewSipAdress") != null) {
				newSipOrNumberToAdd = getArguments().getString("NewSipAdress");
			}
			// Read by the ok listener to decide whether a successful save returns to the contacts
			// screen or only pops the back stack.
			isFromHistory = getArguments().getBoolean("fromHistory", false);
		}

		csl = getResources().getColorStateList(R.color.add_photo_text);
		tick = getResources().getDrawable(R.drawable.tick);

		// Uses the tablet layout when the model equals either of two Common constants; otherwise
		// the choice rests on the resolution string.
		if(UIHelper.getModel().equals(Common.SM_P605)||UIHelper.getModel().equals(Common.SM_T705)){
			view = inflater.inflate(R.layout.edit_contact_tablet, container, false);
		}else{
			if(UIHelper.getResolution(LinphoneActivity.instance()).equals("800*480")){
	        		view = inflater.inflate(R.layout.edit_contact_800,container,false);
			}else{
	        		view = inflater.inflate(R.layout.edit_contact, container, false);
			}
		}

		controls = (TableLayout) view.findViewById(R.id.controls);
		newContactView = (ScrollView) view.findViewById(R.id.new_contact_view);
		numTypeView = (LinearLayout)view.findViewById(R.id.numtype_view);
		addNewContactBtn = (RelativeLayout)view.findViewById(R.id.add_new_contact_btn);
	        addNewContactBtn.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					addEmptyRowToAllowNewNumberOrAddress(controls, false);
				}
	        });

		TextView cancel = (TextView) view.findViewById(R.id.cancel);
		// Hides the keyboard and pops the fragment without applying ops, so nothing queued on this
		// screen is written.
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				InputMethodManager inputMethodManager=(InputMethodManager) LinphoneActivity.instance().getSystemService(Context.INPUT_METHOD_SERVICE);
			    inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				getFragmentManager().popBackStackImmediate();
			}
		});

		ok= (TextView) view.findViewById(R.id.ok);
		ok.setOnClickListener(okOnClickListener());
		
		firstName = (EditText) view.findViewById(R.id.contactFirstName);
		lastName = (EditText) view.findViewById(R.id.contactLastName);
		company = (EditText) view.findViewById(R.id.contactCompany);
		
		// The names are read from the StructuredName data row rather than from the Contact object,
		// so the fields show what the provider currently stores.
		if (!isNewContact) {
			String firstNameString = findContactFirstName(String.valueOf(contactID));
			String lastNameString = findContactLastName(String.valueOf(contactID));
			String companyString = findContactCompany(String.valueOf(contactID));
			
			if (companyString != null) {
				hasCompanyPre = true;
				company.setText(companyString);
			}else{
				company.setText("");
			}
			
			// Fills both fields only when at least one name part is stored; one of the two values
			// can still be null when passed to setText.
			if (firstNameString == null && lastNameString == null) {
				firstName.setText("");
				lastName.setText("");
			}else{
				firstName.setText(firstNameString);
				lastName.setText(lastNameString);
			}
			
		}else{
			
			((TextView)view.findViewById(R.id.history)).setVisibility(View.VISIBLE);
		}

		contactPicture = (AvatarWithShadow) view.findViewById(R.id.contactPicture);
		if (contact != null && contact.getPhotoUri() != null) {
			if (isDebug)
				Log.i("VoIP_Phone", "EditContact: displayContact contact.photouri="+contact.getPhotoUri().toString());
			Bitmap bm = null;
			// try-with-resources closes the photo stream; if decoding fails, bm stays null and the
			// default picture is shown.
			try (InputStream photo = Compatibility.getContactPictureInputStream(LinphoneActivity.instance().getContentResolver(), contact.getID())) {
				bm = BitmapFactory.decodeStream(photo);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (bm!=null){
				if (isDebug)
					Log.i("VoIP_Phone", "EditContact: displayContact contact.photouri != null,set image to view");
				contactPicture.setImageBitmap(bm);
				// Set only after a successful decode, so a photo row that does not decode leads
				// updateExistingContact to setContactPhoto instead of a batched update.
				hasImagePre=true;
			}else{
				if (isDebug)
					Log.i("VoIP_Phone", "EditContact: displayContact contact.photouri != null, but image is null");
				contactPicture.setImageResource(R.drawable.profilepic);
			}
			
		}else{
			if (isDebug)
				Log.i("VoIP_Phone", "EditContact: displayContact contact.photouri = null");
			contactPicture.setImageResource(R.drawable.profilepic);
		}
		contactPicture.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showImageDialog();
			}
		});

		// The rows are built before ops exists; that is fine because ops receives nothing until
		// the user presses a delete button or ok.
		initNumbersFields(controls, contact);
		ops = new ArrayList<ContentProviderOperation>();
		
		
		return view;
	}
	
	
	/**
	 * Hides the status bar each time the fragment resumes, including the return from the camera or
	 * crop activities.
	 */
	@Override
	public void onResume() {
		super.onResume();
		LinphoneActivity.instance().hideStatusBar();
	}



	/**
	 * Inflates the type picker into numTypeView for one row. A row whose type is TYPE_CUSTOM gets
	 * the layout with an extra custom_label button. Radio changes update the type field only; the
	 * row itself changes when ok is pressed, and ok then gets its save listener back.
	 */
	private void initNumtypeView(int numberType,final NewOrUpdatedNumberOrAddress nounoa,final TextView selectView){
    		
    		LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		boolean custom;
    		// The layout choice depends on the row's own type, not on the numberType argument,
    		// though both callers pass that same value.
    		if(nounoa.getNumberType()==Phone.TYPE_CUSTOM){
    			custom = true;
    		}else{
    			custom = false;
    		}
        	View layout = null;
        	if(!custom){
			if(UIHelper.getResolution(LinphoneActivity.instance()).equals("800*480")){
				layout = inflate.inflate(R.layout.select_numtype_800,null);
			}else{
				layout = inflate.inflate(R.layout.select_numtype,null);
			}
        	}else{
			if(UIHelper.getResolution(LinphoneActivity.instance()).equals("800*480")){
				layout = inflate.inflate(R.layout.select_numtype_custom_800,null);
			}else{
				layout = inflate.inflate(R.layout.select_numtype_custom,null);
			}
        	}
        	
        	numtype_rg = (RadioGroup)layout.findViewById(R.id.numtype_rg);//手机类型
        	// customType is a view inside the picker layout; clicking it opens the dialog for
        	// typing a custom label.
        	customType = (TextView)layout.findViewById(com.pelterel.sipsdk.R.id.custom);
		final RadioButton home =  (RadioButton) layout.findViewById(com.pelterel.sipsdk.R.id.home);
		home.setText(Phone.getTypeLabel(getResources(), Phone.TYPE_HOME, ""));
		final RadioButton work =  (RadioButton) layout.findViewById(R.id.work);
		work.setText(Phone.getTypeLabel(getResources(), Phone.TYPE_WORK, ""));
		final RadioButton mobile = (RadioButton) layout.findViewById(R.id.mobile);
		mobile.setText(Phone.getTypeLabel(getResources(), Phone.TYPE_MOBILE, ""));
		final RadioButton main = (RadioButton) layout.findViewById(R.id.main);
		main.setText(Phone.getTypeLabel(getResources(), Phone.TYPE_MAIN, ""));
		final RadioButton home_fax = (RadioButton) layout.findViewById(R.id.home_fax);
		home_fax.setText(Phone.getTypeLabel(getResources(), Phone.TYPE_FAX_HOME, ""));
		final RadioButton work_fax = (RadioButton) layout.findViewById(R.id.work_fax);
		work_fax.setText(Phone.getTypeLabel(getResources(), Phone.TYPE_FAX_WORK, ""));
		final RadioButton other = (RadioButton) layout.findViewById(R.id.other);
		other.setText(Phone.getTypeLabel(getResources(), Phone.TYPE_OTHER, ""));
		// The button labels come from Phone.getTypeLabel, so they follow the device language;
		// returnNumberType later compares against the same strings.
		Log.v("Contact test", "other is == "+Phone.getTypeLabel(getResources(), Phone.TYPE_OTHER, ""));
		Log.v("Contact test", "nounoa.getNumberType() = "+nounoa.getNumberType());
		if(nounoa.getNumberType()==Phone.TYPE_CUSTOM){
		final RadioButton custom_label = (RadioButton) layout.findViewById(R.id.custom_label);
		custom_label.setText(nounoa.getNumberCustomType());
		}
		
		
		
		// Only even-indexed children are cast to RadioButton; this loop and setSelectView both
		// rely on the buttons sitting at even positions in the group.
		for(int i =0;i<numtype_rg.getChildCount();i+=2){
			((RadioButton)numtype_rg.getChildAt(i)).setTypeface(UIHelper.getFont(UIHelper.REPLICALIGHT, context));
		}
		
		// A final copy of custom, so that the anonymous listener below can capture it.
		final boolean custom1 = custom;//避免匿名内部类，触发编译问题，必须做如此转换
        	numtype_rg.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
		        	int checkedType;
		        	// In the custom layout the custom_label button takes index 0, so each standard
		        	// button sits two places later than in the plain layout: home is at 2 here and
		        	// at 0 there, other is at 14 here and at 12 there.
		        	if(custom1){
					switch(checkedId){
					case com.pelterel.sipsdk.R.id.home:
						checkedType = setSelectView(group,2);
						break;
					case R.id.work:
						checkedType = setSelectView(group,4);
						break;
					case R.id.mobile:
						checkedType = setSelectView(group,6);
						break;
					case R.id.main:
						checkedType = setSelectView(group,8);
						break;
					case R.id.home_fax:
						checkedType = setSelectView(group,10);
						break;
					case R.id.work_fax:
						checkedType = setSelectView(group,12);
						break;
					case R.id.other:
						checkedType = setSelectView(group,14);
						break;
					// setSelectView's result is not used for the custom button, because
					// returnNumberType would map the user's own label to TYPE_HOME.
					case R.id.custom_label:
						checkedType = Phone.TYPE_CUSTOM;
						setSelectView(group,0);
						break;
					default:
						checkedType = Phone.TYPE_HOME;
					}
		        	}else{
				switch(checkedId){
				case com.pelterel.sipsdk.R.id.home:
					checkedType = setSelectView(group,0);
					break;
				case R.id.work:
					checkedType = setSelectView(group,2);
					break;
				case R.id.mobile:
					checkedType = setSelectView(group,4);
					break;
				case R.id.main:
					checkedType = setSelectView(group,6);
					break;
				case R.id.home_fax:
					checkedType = setSelectView(group,8);
					break;
				case R.id.work_fax:
					checkedType = setSelectView(group,10);
					break;
				case R.id.other:
					checkedType = setSelectView(group,12);
					break;
				default:
					checkedType = Phone.TYPE_HOME;
				}
		        	}
		        	// Only the fragment-level type changes here; the row keeps its old type if the
		        	// user leaves through the label dialog or never presses ok.
		        	type = checkedType;
		}
        });
		
        	customType.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showInputCustomDialog(selectView, nounoa);
			}
		});
         
        // Home is checked first, so a type that matches none of the branches below still leaves a
        // highlighted button. Each check fires the listener, which sets type and the tick for the
        // row's current type.
        numtype_rg.check(com.pelterel.sipsdk.R.id.home);
        if(numberType==Phone.TYPE_HOME){
        		numtype_rg.check(com.pelterel.sipsdk.R.id.home);
        }else if(numberType==Phone.TYPE_WORK){
        		numtype_rg.check(R.id.work);
        }else if(numberType==Phone.TYPE_MOBILE){
        		numtype_rg.check(R.id.mobile);
        }else if(numberType==Phone.TYPE_MAIN){
        		numtype_rg.check(R.id.main);
        }else if(numberType==Phone.TYPE_FAX_HOME){
        		numtype_rg.check(R.id.home_fax);
        }else if(numberType==Phone.TYPE_FAX_WORK){
        		numtype_rg.check(R.id.work_fax);
        }else if(numberType==Phone.TYPE_OTHER){
        		numtype_rg.check(R.id.other);
        }else if(numberType==Phone.TYPE_CUSTOM){
        		numtype_rg.check(R.id.custom_label);
        }
            
         // The shared ok button is rebound while the picker is shown, so pressing it confirms the
         // type instead of saving the contact.
         ok.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(type!=Phone.TYPE_CUSTOM){
				selectView.setText(Phone.getTypeLabel(getResources(), type, ""));
				Log.v("Contact test", "type========"+Phone.getTypeLabel(getResources(), type, ""));
			}else{
				// For a custom type the label comes from the row, where showInputCustomDialog
				// stored it.
				selectView.setText(nounoa.getNumberCustomType());
			}
			
			newContactView.setVisibility(View.VISIBLE);
			// Removing the picker and showing the form again returns the screen to the row list.
			numTypeView.removeAllViews();
			nounoa.setNumberType(type);
			Log.v("Contact test", "complete set type:nounoa custom =="+nounoa.custom_Type);
			// Restores the save listener; without this, later presses would keep running this
			// picker handler on a picker that has been removed.
			ok.setOnClickListener(okOnClickListener());
		}
        });
         
         numTypeView.addView(layout);
    		
    	 }
    
    	/**
    	 * Dialog for typing a custom type label. On ok with text, it sets TYPE_CUSTOM on the
    	 * fragment and on the row, stores the label, updates the row's type text, closes the
    	 * picker and restores the save listener. With empty text the dialog stays open and nothing
    	 * changes.
    	 */
    	protected void showInputCustomDialog(final TextView selectView, final NewOrUpdatedNumberOrAddress nounoa) {
		final LinphoneActivity activity = LinphoneActivity.instance();
		final Dialog inputCustomDialog = new Dialog(activity,R.style.RegisteredWifiDialog);
		LayoutInflater lay = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = lay.inflate(R.layout.input_custom_contacttype, null);
		inputCustomDialog.setContentView(v);
		final EditText input_value = (EditText)v.findViewById(R.id.input_type_value);
		TextView cancel_Button = (TextView)v.findViewById(R.id.cancel_button);
		TextView ok_Button = (TextView)v.findViewById(R.id.inputh_type_ok_btn);
		cancel_Button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				inputCustomDialog.dismiss();
			}
		});
		ok_Button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String input_str = input_value.getText().toString();
				String last_str = "";
				if(!input_str.equals(last_str)){
				EditContactFragment.this.type = Phone.TYPE_CUSTOM;
				customLabel = input_str;
				inputCustomDialog.dismiss();
				selectView.setText(customLabel);
				nounoa.setNumberType(type);
				nounoa.setNumberCustomType(customLabel);
				ok.setOnClickListener(okOnClickListener());
				newContactView.setVisibility(View.VISIBLE);
				numTypeView.removeAllViews();
				}
			}
		});
		
        final Window window=inputCustomDialog.getWindow();
    	window.getAttributes();
    	// Centers the dialog in its window.
    	window.setGravity(Gravity.CENTER);
    	inputCustomDialog.show();
    	
					
	}
	/**
	 * Walks the even-indexed buttons. The one at index num gets the csl colour and the tick on its
	 * right; all others become white with no drawable. It returns the type parsed from that
	 * button's label, or TYPE_HOME if no child sits at num. Example: in the plain layout num 4 is
	 * the mobile button, so TYPE_MOBILE comes back.
	 */
	private int setSelectView(RadioGroup group,int num){
    	
    	int type = Phone.TYPE_HOME;
    	for(int j=0;j<group.getChildCount();j+=2){
    		RadioButton rb = (RadioButton)group.getChildAt(j);
    		if(j!=num){
    			rb.setTextColor(Color.WHITE);
    			rb.setCompoundDrawables(null, null, null, null);
    		}else{
    			type = returnNumberType(rb.getText().toString());
    			Log.v("Contact test", "type=="+type);
    			rb.setTextColor(csl);
    			// setCompoundDrawables does not size the drawable, so its bounds are set here from
    			// its minimum size; otherwise the tick would not show.
    			tick.setBounds(0, 0, tick.getMinimumWidth(), tick.getMinimumHeight());
    			rb.setCompoundDrawables(null, null, tick, null);
    		}
    	}

    	return type;
    }
    
    /**
     * Maps a button label back to a Phone type by comparing it with the platform labels. Any text
     * that matches none of them, a custom label included, gives TYPE_HOME.
     */
    public int returnNumberType(String str){
    	int type = Phone.TYPE_HOME;
    	if(str.equals(Phone.getTypeLabel(getResources(), Phone.TYPE_HOME, ""))){
    		type =  Phone.TYPE_HOME;
    	}else if(str.equals(Phone.getTypeLabel(getResources(), Phone.TYPE_WORK, ""))){
    		type = Phone.TYPE_WORK;
    	}else if(str.equals(Phone.getTypeLabel(getResources(), Phone.TYPE_MOBILE, ""))){
    		type = Phone.TYPE_MOBILE;
    	}else if(str.equals(Phone.getTypeLabel(getResources(), Phone.TYPE_MAIN, ""))){
    		type = Phone.TYPE_MAIN;
    	}else if(str.equals(Phone.getTypeLabel(getResources(), Phone.TYPE_FAX_HOME, ""))){
    		type = Phone.TYPE_FAX_HOME;
    	}else if(str.equals(Phone.getTypeLabel(getResources(), Phone.TYPE_FAX_WORK, ""))){
    		type = Phone.TYPE_FAX_WORK;
    	}else if(str.equals(Phone.getTypeLabel(getResources(), Phone.TYPE_OTHER, ""))){
    		type = Phone.TYPE_OTHER;
    	}
    	return type;
    }
    
    //判断sdcard是否存在
    private boolean hasSDCard() {
        // Only MEDIA_MOUNTED counts as usable; read-only and other states return false.
        String status = Environment.getExternalStorageState();//获取当前外部存储设备的状态
        //判断当前手机状态是否可用sdcard
        if (status.equals(Environment.MEDIA_MOUNTED)) {// 判断sdcard是否存在
            return true;
        }
        return false;
    }
    
	/**
	 * The quoted IMG is literal text, and the rest follows the clock down to the second, giving a
	 * name shaped like IMG_yyyyMMdd_HHmmss.png. Two calls within the same second produce the same
	 * name.
	 */
	private String getPictureFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		String fileName = simpleDateFormat.format(date) + ".png";
		return fileName;
	}
	
	/**
	 * Builds one chooser listing every activity that can pick from the gallery and every activity
	 * that can capture into picture_path. The first candidate becomes the chooser's target and the
	 * rest become initial intents. With no candidates at all, remove(0) throws
	 * IndexOutOfBoundsException.
	 */
	private void showImageDialog1() {
		final List<Intent> cameraIntents = new ArrayList<Intent>();
		final Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		galleryIntent.putExtra("return-data", true);
		galleryIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File folder = new File(picture_folder);
        if (!folder.exists()) {  //指定文件夹不存在，则创建文件夹
            folder.mkdirs();
        }
        //得到图片路径
        picture_path = folder + File.separator + getPictureFileName();
        
        // The camera is told to write into picture_path, so its result intent is not needed to
        // find the image.
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(picture_path)));
        captureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        
		final PackageManager packageManager = context.getPackageManager();
		final List<ResolveInfo> listCam = packageManager.queryIntentActivities(galleryIntent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo res : listCam) {
			final ActivityInfo activityInfo = res.activityInfo;
			final Intent intent = new Intent(galleryIntent);
			intent.setPackage(activityInfo.packageName);
			intent.setClassName(activityInfo.packageName, activityInfo.name);
			cameraIntents.add(intent);
		}

		final List<ResolveInfo> listCaptrue = packageManager.queryIntentActivities(captureIntent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo res : listCaptrue) {
			final ActivityInfo activityInfo = res.activityInfo;
			final Intent intent = new Intent(captureIntent);
			intent.setPackage(activityInfo.packageName);
			intent.setClassName(activityInfo.packageName, activityInfo.name);
			cameraIntents.add(intent);
		}
		final Intent chooserIntent = Intent.createChooser(cameraIntents.remove(0),"Complete action using");
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,cameraIntents.toArray(new Parcelable[0]));

		startActivityForResult(chooserIntent, CHOOSE_PHOTO_REQUEST);
		
	}
	

	/**
	 * Photo source menu. Item 0 opens a chooser of gallery pickers. Item 1 opens the camera, and
	 * every path ends in onActivityResult under CHOOSE_PHOTO_REQUEST or IMAGE_CAMERA_REQUEST_CODE.
	 */
	private void showImageDialog() {
		new AlertDialog.Builder(context)
		.setTitle(context.getResources().getString(com.pelterel.sipsdk.R.string.select_contact_photo))
		.setItems(context.getResources().getStringArray(com.pelterel.sipsdk.R.array.contact_photo_array),
		           new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int which) {
		                   // The 'which' argument contains the index position
		                   // of the selected item
		            	   switch(which){
		            	   	   case 0: {
		            	   		   final Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				            	   galleryIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				            	   galleryIntent.putExtra("return-data",true);
				            	   galleryIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				            	   List<Intent> cameraIntents = new ArrayList<Intent>();
				            	   final PackageManager packageManager = context.getPackageManager();
				            	   // Each matching gallery activity gets an explicit copy of the
				            	   // intent; the first copy becomes the chooser target, and with
				            	   // none, remove(0) throws.
				            	   final List<ResolveInfo> listCam = packageManager.queryIntentActivities(galleryIntent, PackageManager.MATCH_DEFAULT_ONLY);
				        		   for (ResolveInfo res : listCam) {
				        				final ActivityInfo activityInfo = res.activityInfo;
				        				final Intent intent = new Intent(galleryIntent);
				        				intent.setPackage(activityInfo.packageName);
				        				intent.setClassName(activityInfo.packageName, activityInfo.name);
				        				cameraIntents.add(intent);
				        		   }
				        		   
				        		   final Intent chooserIntent = Intent.createChooser(cameraIntents.remove(0), "Complete action using");
				        		   chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[0]));
				        		   
				        		   startActivityForResult(chooserIntent, CHOOSE_PHOTO_REQUEST);
		            	   }
		            	   break;
		            	   case 1:
		            	   {
		            		   // On a model equal to one Common constant the camera writes a fixed
		            		   // DCIM file, and the result goes through startPhotoZoom instead of
		            		   // startCropPhoto.
		            		   if (Build.MODEL.equals(Common.SM_N9005)) {
		            			   Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		            			   if(hasSDCard()) {
		                           	 	//拍照图片存放位置
		                         	 	File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		                         	 	intent.putExtra(MediaStore.EXTRA_OUTPUT,  Uri.fromFile(new File(file,"xx.jpg")));
		                         	 	startActivityForResult(intent, IMAGE_CAMERA_REQUEST_CODE);
		            				}else {
		                           		UIHelper.showErrorDialog(com.pelterel.sipsdk.R.string.sdcard_not_found, context);
		                          	}
		            		   }else {
		            			
		            			   final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		            			   // On API 30 and above an empty MediaStore row is created first
		            			   // and its uri is given to the camera, which can then write the
		            			   // image without direct file access.
		            			   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
		    		        		   String fileName = getPictureFileName();
		    		        		   
		    		        		   ContentValues values = new ContentValues();
		    		        		   values.put(MediaStore.MediaColumns.RELATIVE_PATH, picture_folder);
		    		        		   values.put(MediaStore.MediaColumns.DISPLAY_NAME,fileName);
		    		        		   values.put(MediaStore.MediaColumns.MIME_TYPE,"image/png");
		    		        		   ContentResolver resolver = context.getContentResolver();

		    		        		   picture_uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
		    		        		   cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, picture_uri);
		    		        		   
		    		        		   // The DATA column gives the row's file path, which
		    		        		   // CHOOSE_PHOTO_REQUEST handling later checks with
		    		        		   // isFileExists and reads for its EXIF rotation.
		    		        		   String[] proj = {MediaStore.Images.Media.DATA};
		    		        		   Cursor cursor = resolver.query(picture_uri,proj,null,null,null);
		    		        		   cursor.moveToFirst();
		    		        		   int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		    		        		   picture_path = cursor.getString(column_index);
		    		        		   cursor.close();
		    		        	   }else {
		    		        		   	// Below API 30 the camera writes to a time-named file in
		    		        		   	// the picture folder through a file uri.
		    		        		   	File folder = new File(picture_folder);
		    		                	if (!folder.exists()) {
		    		                    	folder.mkdirs();
		    		                	}
		    		                	picture_path = folder + File.separator + getPictureFileName();
		    		                	cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(picture_path)));
		            			   }
		            			   cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		            			  
		            			   List<Intent> cameraIntents = new ArrayList<Intent>();
		                     	   final PackageManager packageManager = context.getPackageManager();
		                     	   final List<ResolveInfo> listCaptrue = packageManager.queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
		                     	   for (ResolveInfo res : listCaptrue) {
		                     			final ActivityInfo activityInfo = res.activityInfo;
		                     			final Intent intent = new Intent(cameraIntent);
		                     			intent.setPackage(activityInfo.packageName);
		                     			intent.setClassName(activityInfo.packageName, activityInfo.name);
		                     			cameraIntents.add(intent);
		                     	   }
		                     	   //camera
		                     	   final Intent chooserIntent_c = Intent.createChooser(cameraIntents.remove(0), "Complete action using");
		                     	   chooserIntent_c.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[0]));

		                     	   // A new empty VM policy replaces the current one, so handing a
		                     	   // file uri to another app does not trip StrictMode's file-uri
		                     	   // check when the chooser starts.
		                     	   StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder().build();
		                     	   StrictMode.setVmPolicy(vmPolicy);
		                   		
		                     	   startActivityForResult(chooserIntent_c, CHOOSE_PHOTO_REQUEST);
		
		            		   }
		            	   }
		            	   break;
		            	   
		            	   default:break;
                   }
               }
		})
		.setNegativeButton(context.getResources().getString(com.pelterel.sipsdk.R.string.CancelButtonText), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
            	   	   dialog.dismiss();
		       }
           }).show();
	}
	
	/**
	 * Dispatches on requestCode only. The usual path is chooser or camera result, then crop, then
	 * PNG bytes in updateImage and the bitmap on the avatar.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {

			case PHOTO_REQUEST_CROP:// 当拍照或相册作为结果返回时调用
				// On API 30 and above the crop activity wrote its output into picture_uri. A 200
				// by 200 thumbnail of it is shown and encoded as PNG. The temporary row is then
				// deleted whether or not loading worked, and if it failed updateImage keeps its
				// earlier value.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && picture_uri!=null){
					ContentResolver resolver = context.getContentResolver();
					try {
						Bitmap b = resolver.loadThumbnail(picture_uri, new Size(200, 200), null);
						contactPicture.setImageBitmap(b);

						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						b.compress(Bitmap.CompressFormat.PNG, 100, baos);
						updateImage = baos.toByteArray();
					} catch (Exception e){

					}

					resolver.delete(picture_uri,null,null);
					picture_uri = null;
				} else if (data!=null){
					saveImageToView(data);
				}
				break;

			case CHOOSE_PHOTO_REQUEST:
				// Before cropping, the file is rotated upright by its EXIF tag and overwritten as
				// PNG, so the crop activity and the saved photo show the right orientation.
				if (data == null) {
					// camera result: the picture was written to picture_path
					if (!TextUtils.isEmpty(picture_path) && isFileExists(picture_path)) {
						int degree = getPictureDegree(picture_path);
						if (degree != 0) {
							savePicture(rotatePicture(picture_path, degree), picture_path);
						}
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
							startCropPhoto(PHOTO_REQUEST_CAMERA, picture_uri);
						} else {
							startCropPhoto(PHOTO_REQUEST_CAMERA, Uri.fromFile(new File(picture_path)));
						}
					}
				} else if (data.getData() != null) {
					// On API 30 and above the picked image is copied into a new MediaStore row in
					// the picture folder, so the crop activity can read it and write its result
					// into the same uri.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){ //android11
						byte[] bytes = null;
						try {
							ContentResolver resolver = context.getContentResolver();
							try (InputStream is = resolver.openInputStream(data.getData())) {
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								byte[] buf = new byte[8192];
								int n;
								// Reads 8192-byte chunks until end of stream; read returns -1
								// there, and each chunk is appended at its actual length n.
								while ((n = is.read(buf)) != -1) {
									baos.write(buf, 0, n);
								}
								bytes = baos.toByteArray();
							}

							String fileName = getPictureFileName();
							ContentValues values = new ContentValues();
							values.put(MediaStore.MediaColumns.RELATIVE_PATH, picture_folder);
							values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
							values.put(MediaStore.MediaColumns.MIME_TYPE, "image/*");

							picture_uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
							OutputStream os = resolver.openOutputStream(picture_uri);
							os.write(bytes);
							os.close();

							// Albums mode; on API 30 and above startCropPhoto uses picuri both as
							// input and as output.
							startCropPhoto(PHOTO_REQUEST_ALBUMS,picture_uri);
						}catch (Exception e){
							// A row that was inserted but not fully written is removed again.
							e.printStackTrace();
							if (picture_uri != null) {
								context.getContentResolver().delete(picture_uri, null, null);
								picture_uri = null;
							}
							UIHelper.showErrorDialog(R.string.error, context);
						}
					}else{
						// Below API 30 the picked uri goes straight to crop, and startCropPhoto
						// chooses a new output file.
						startCropPhoto(PHOTO_REQUEST_ALBUMS, data.getData());
					}
				}
				break;

			// Result of the model-specific capture; the fixed DCIM file goes to the square crop.
			case IMAGE_CAMERA_REQUEST_CODE:
				File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
				startPhotoZoom(Uri.fromFile(new File(file,"xx.jpg")));
				break;
				
			case IMAGE_REQUST_RESULT_CODE:
				if (data != null) {
					saveImageToView(data);
				}
				break;
			
			default:break;
		}
		
		// The parent handler runs last, after this fragment has acted on the result.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 保存bitmap到路径
	 * @param bitmap
	 * @param imagePath
	 */
	private void savePicture(Bitmap bitmap,String imagePath) {
		// Creates the file if it is missing, then overwrites it with the bitmap as PNG; PNG is
		// lossless, so the quality value 100 has no effect. The bitmap must be non-null, or
		// compress throws.
		File file = new File(imagePath);
		if (!file.exists()) {
		    try {
		        file.createNewFile();
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		}

		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
		FileOutputStream fos=null;
		try {
		    fos=new FileOutputStream(file);
		    fos.write(bos.toByteArray(), 0, bos.toByteArray().length);
		    fos.flush();
		} catch (Exception e) {
		    e.printStackTrace();
		} finally {
		    try {
		        if (fos != null) {
		            fos.close();
		        }
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		}
	}


	/**
	 * 获得旋转角度
	 * @param path
	 * @return
	 */
	private int getPictureDegree(String path) {
		int degree = 0;
		try {
		    // 从指定路径下读取图片，并获取其EXIF信息
		    ExifInterface exifInterface = new ExifInterface(path);
		    // 获取图片的旋转信息
		    int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
		            ExifInterface.ORIENTATION_NORMAL);
		    // Only the 90, 180 and 270 degree tags map to a rotation. A flipped orientation, a
		    // missing tag or a failed read all give 0, and then no rotation happens.
		    switch (orientation) {
		        case ExifInterface.ORIENTATION_ROTATE_90:
		            degree = 90;
		            break;
		        case ExifInterface.ORIENTATION_ROTATE_180:
		            degree = 180;
		            break;
		        case ExifInterface.ORIENTATION_ROTATE_270:
		            degree = 270;
		            break;
		    }
		} catch (IOException e) {
		    e.printStackTrace();
		}
		return degree;
	}

	/**
	 * 将图片按照某个角度进行旋转
	 * @param path
	 * @param degree
	 * @return
	 */
	private Bitmap rotatePicture(String path, int degree) {
		// Decodes at a size scaled to the screen and then rotates it with filtering. It returns
		// null when decoding fails, which savePicture does not accept.
		Bitmap bm = getSuitableBitmap(path);
		if (bm != null) {
		    Matrix matrix = new Matrix();
		    matrix.postRotate(degree);
		    bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
		}
		return bm;
	}

	/**
	 * 使用BitmapFactory.Options的inSampleSize参数来缩放
	 * @param path
	 * @return
	 */
	private Bitmap getSuitableBitmap(String path) {
		// Decodes in two passes: the first reads only the dimensions, and the second decodes
		// pixels at the sample size worked out from them, so very large photos are not loaded at
		// full size.
		Bitmap bitmap = null;
		try {
		    BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inJustDecodeBounds = true;
		    // 仅仅解码边界
		    try (FileInputStream in = new FileInputStream(path)) {
		        BitmapFactory.decodeFileDescriptor(in.getFD(), null, options);
		    }
		    // The screen's pixel size is the limit, so the decoded image is about screen size
		    // rather than camera size.
		    options.inSampleSize = getInSampleSize(options, getResources().getDisplayMetrics().widthPixels,
		            getResources().getDisplayMetrics().heightPixels);
		    // inPreferredConfig主要设置了色彩模式，ARGB_8888/RGB_565/ARGB_4444/ALPHA_8
		    options.inPreferredConfig = Bitmap.Config.RGB_565;
		    options.inPurgeable = true;
		    options.inInputShareable = true;
		    // 解码完整图片
		    options.inJustDecodeBounds = false;
		    try (FileInputStream in = new FileInputStream(path)) {
		        bitmap = BitmapFactory.decodeFileDescriptor(in.getFD(), null, options);
		    }
		} catch (FileNotFoundException e) {
		    e.printStackTrace();
		} catch (IOException e) {
		    e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * 根据图片最大的宽和高计算合适的inSampleSize
	 * @param options
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	private int getInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// The sample size is the larger rounded ratio of image size to limit. Example: a 4000 by
		// 3000 image against a 1080 by 1920 screen gives round(3.70)=4 and round(1.56)=2, so 4. An
		// image within both limits gives 1. BitmapFactory rounds sizes that are not powers of two
		// down, so 3 acts as 2.
		int width = options.outWidth;
		int height = options.outHeight;
		int inSampleSize = 1;

		if (width > reqWidth || height > reqHeight) {
		    int widthRatio = Math.round((float) width / (float) reqWidth);
		    int heightRatio = Math.round((float) height / (float) reqHeight);
		    inSampleSize = widthRatio > heightRatio ? widthRatio : heightRatio;
		}
		return inSampleSize;
	}
	
	
	/**
     * 判断文件是否存在
     * @param filePath
     * @return 文件是否存在
     */
    private boolean isFileExists(String filePath) {
        // False for a missing path and also for a directory.
        File file = new File(filePath);
        return file.exists() && file.isFile();
    }

	
	//调用系统的裁剪功能
	private void startCropPhoto(int mode, Uri picuri) {
		// Starts the crop activity by its action string, with a 1:1 ratio (120:120) and a 240 by
		// 240 output; the result comes back under PHOTO_REQUEST_CROP.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(picuri, "image/*");
		intent.putExtra("scale", true);//黑边
		// 设置裁剪
		intent.putExtra("crop", true);
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 120);
		intent.putExtra("aspectY", 120);
		// outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", 240);
		intent.putExtra("outputY", 240);
		intent.putExtra("return-data", true);

		// On API 30 and above return-data is turned off again and the crop writes into picuri; the
		// grant flags let the crop activity read and write that MediaStore uri.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { //android11
			intent.putExtra("return-data",false);
			intent.putExtra("outputFormat",Bitmap.CompressFormat.PNG.toString());
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			intent.putExtra(MediaStore.EXTRA_OUTPUT,picuri);
		}  else {
			// Below API 30 a camera crop writes over the captured file. A gallery crop writes to a
			// new time-named file, and picture_path is updated so that saveImageToView can fall
			// back to it.
			if (mode == PHOTO_REQUEST_CAMERA){
				intent.putExtra(MediaStore.EXTRA_OUTPUT, picuri);
			}else if (mode == PHOTO_REQUEST_ALBUMS){
				File folder = new File(picture_folder);
				if (!folder.exists()) {
					folder.mkdirs();
				}
				//得到图片路径
				picture_path = folder + File.separator + getPictureFileName();
				File file2 = new File(picture_path);

				// setFlags replaces every flag set on this intent so far.
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(file2));
			}
		}

		startActivityForResult(intent, PHOTO_REQUEST_CROP);
	}
	
	//调用系统的裁剪功能
    public void startPhotoZoom(Uri uri) {   
        // Square crop whose output side is the provider's maximum display-photo size, with the
        // bitmap returned in the result intent under IMAGE_REQUST_RESULT_CODE.
        Intent intent = new Intent("com.android.camera.action.CROP");   
        intent.setDataAndType(uri, "image/*");   
        intent.putExtra("scale", true);//黑边   
        // 设置裁剪   
        intent.putExtra("crop", true);   
        // aspectX aspectY 是宽高的比例   
        intent.putExtra("aspectX", 1);   
        intent.putExtra("aspectY", 1);   
        // outputX,outputY 是剪裁图片的宽高   
        intent.putExtra("outputX", getMaxContactPhotoSize());   
        intent.putExtra("outputY", getMaxContactPhotoSize());   
        intent.putExtra("return-data", true);		//切图
        Log.v("check photo", "startphoto zoom");
        startActivityForResult(intent, IMAGE_REQUST_RESULT_CODE);   
    } 
    
    /** 
     * 获取联系人头像最大尺寸。 
     *  
     * @return 联系人头像最大尺寸 
     */  
    public int getMaxContactPhotoSize() {   
        // Reads DISPLAY_MAX_DIM from the DisplayPhoto dimensions uri; the cursor is closed in
        // finally. Below Ice Cream Sandwich it returns a fixed 96.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {   
            final Uri uri = ContactsContract.DisplayPhoto.CONTENT_MAX_DIMENSIONS_URI;   
            final String[] projection = new String[] { ContactsContract.DisplayPhoto.DISPLAY_MAX_DIM };   
            final Cursor c = getActivity().getContentResolver().query(uri, projection, null, null, null);   
            try {   
                c.moveToFirst();   
                return c.getInt(0);   
            } finally {   
                c.close();   
            }   
        } else {   
            return 96;   
        }   
    } 
    
    
    
    @SuppressWarnings("deprecation")    
    private void saveImageToView(Intent data) {    
        // Prefers the bitmap in the "data" extra. Without that bitmap it decodes picture_path scaled
        // to the screen. The PNG bytes go to updateImage, which is written only when the contact is
        // saved.
        Bundle extras = data.getExtras();    
        // On a model equal to one Common constant the status bar is hidden again after the crop
        // returns.
        if(Build.MODEL.equals(Common.SM_N9005)){
        		LinphoneActivity.instance().hideStatusBar();
        }
        if(extras != null && extras.getParcelable("data") != null)
	        {
	        	Bitmap mBitmap = (Bitmap)extras.getParcelable("data");    
	            ByteArrayOutputStream baos = new ByteArrayOutputStream();   
	            		            
	            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);   
	            updateImage = baos.toByteArray();   
	            contactPicture.setImageBitmap(mBitmap);
	        }   
	        else 
	        {
	        	// The fallback decodes picture_path scaled to the screen; if decoding yields null,
	        	// compress throws.
	        	if (!TextUtils.isEmpty(picture_path) && isFileExists(picture_path)){
		        		Bitmap bm = null;
			        	bm = getSuitableBitmap(picture_path);
		    		   	ByteArrayOutputStream baos = new ByteArrayOutputStream();   
		    		   	bm.compress(Bitmap.CompressFormat.PNG, 100, baos);   
		    		   	updateImage = baos.toByteArray();   
		    		   	contactPicture.setImageBitmap(bm);
	        	}
	        	
	        }
        	
    }    
	
	/**
	 * Clears the table and the model list, adds one row per stored number, then appends the number
	 * passed in the arguments if there is one. For an existing contact it also shows the delete
	 * button.
	 */
	private void initNumbersFields(TableLayout resourceTableView, Contact contact) {
		resourceTableView.removeAllViews();
		numbersAndAddresses = new ArrayList<NewOrUpdatedNumberOrAddress>();

		View view = null;
		// After the loop this holds the type of the contact's last stored number, or TYPE_HOME
		// with no stored numbers, and the argument row gets that type.
		int type = Phone.TYPE_HOME;
		if (contact != null) {
			for (PhoneNumberType pnt : contact.getNumerosOrAddresses()) {
				String noa = pnt.getNumberOrAddress();
				if(noa == null )
					noa = "";
				type = pnt.getType();
					view = displayNumberOrAddress(resourceTableView, noa,type,pnt.getCustomLabel());
					if (view != null) {
						resourceTableView.addView(view);
					}
			}
		}

		if (newSipOrNumberToAdd != null && !newSipOrNumberToAdd.trim().equals("")) {
			
			// true marks the row as having no stored value, so save inserts it rather than
			// updating.
			view = displayNumberOrAddress(resourceTableView, newSipOrNumberToAdd, true, type,"Home");
			if (view != null) {
				TextView numberType = (TextView)view.findViewById(R.id.numberType);
				// The row text is reset from the platform label for type, with "unknown" as the
				// label passed for a custom type.
				numberType.setText(Phone.getTypeLabel(inflater.getContext().getResources(), type, "unknown").toString());
				resourceTableView.addView(view);
			}
		}

		if (!isNewContact) {
			// Uses this.view because the local variable named view hides the field.
			deleteContact = this.view.findViewById(R.id.delete_contact_btn);
			deleteContact.setVisibility(View.VISIBLE);
			deleteContact.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showDialog(getString(com.pelterel.sipsdk.R.string.delete_contact_confirm));
				}
			});
		}

		reloadViewBackground(resourceTableView);
	}

	/**
	 * Reads the child count and logs it when isDebug is set; callers use it after rows are added
	 * or removed.
	 */
	private void reloadViewBackground(TableLayout resourceTableView) {
		
		int size = resourceTableView.getChildCount();
		if (isDebug)
			Log.i("reloadViewBackground", "size=" + size);

	}
	
	/**
	 * Confirmation dialog on the shared activity instance. Ok dismisses the dialog and then
	 * deletes the loaded contact; cancel only dismisses.
	 */
	public void showDialog(String msg) {
		final Dialog deleteContactDialog = new Dialog(LinphoneActivity.instance(),R.style.RegisteredWifiDialog);
		
		LayoutInflater lay = (LayoutInflater) LinphoneActivity.instance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = lay.inflate(R.layout.delete_contact_dialog, null);
		deleteContactDialog.setContentView(v);
		TextView contact_message=(TextView) v.findViewById(R.id.contact_message);
		TextView contact_ok_btn=(TextView) v.findViewById(R.id.contact_ok_btn);
		TextView contact_cancel_btn=(TextView) v.findViewById(R.id.contact_cancel_btn);
		contact_message.setText(msg);
		contact_ok_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deleteContactDialog.dismiss();
				deleteContact(contact);
			}
		});
		contact_cancel_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deleteContactDialog.dismiss();
			}
		});
        final Window window=deleteContactDialog.getWindow();
    	window.getAttributes();
    	window.setGravity(Gravity.CENTER);
    	deleteContactDialog.show();
	}
	
	/**
	 * Applies the contact delete together with anything already queued in ops, then removes the
	 * contact from the in-memory lists and shows the contact list. Those last two steps run even
	 * when the batch throws, since deleteExistingContact catches the exception.
	 */
	private void deleteContact(Contact contact) {
		deleteExistingContact();

		LinphoneActivity.instance().removeContactFromLists(contact);
		LinphoneActivity.instance().displayContacts(false);
	}

	/**
	 * Stored numbers use this overload, so they keep their text as the old value and save updates
	 * them.
	 */
	private View displayNumberOrAddress(TableLayout resourceTableView, String noa,int type,String customLabel) {
		return displayNumberOrAddress(resourceTableView, noa, false,type,customLabel);
	}

	private View displayNumberOrAddress(final TableLayout resourceTableView, String noa, final boolean isNewSipAdressToDisplay,final int type,String customLabel) {
		boolean isSipAddress = noa.startsWith("sip:");
		if (isSipAddress) {
			if (firstSipAddressIndex == -1) {
				firstSipAddressIndex = resourceTableView.getChildCount();
			}
			noa = noa.substring(noa.indexOf(":") + 1, noa.indexOf("@"));
		}

		// Two resource flags can hide phone numbers or SIP addresses; a hidden row gets no model
		// entry, so save leaves it alone.
		if (getResources().getBoolean(com.pelterel.sipsdk.R.bool.hide_phone_numbers_in_editor) && !isSipAddress) {
			return null;
		}
		if (getResources().getBoolean(com.pelterel.sipsdk.R.bool.hide_sip_addresses_in_editor) && isSipAddress) {
			return null;
		}
		
		// Both constructors pass false as the SIP flag, so save and delete handle every row from
		// here as a phone number. A stored row keeps the shown text, after any "sip:" cut, as the
		// value its update and delete match on.
		final NewOrUpdatedNumberOrAddress nounoa = isNewSipAdressToDisplay ? 
				new NewOrUpdatedNumberOrAddress(false) 
				: new NewOrUpdatedNumberOrAddress(noa, false);
		// The edited value starts equal to the shown text, so saving an untouched row writes the
		// same number back.
		nounoa.setNewNumberOrAddress(noa);	
		nounoa.setNumberType(type);
		nounoa.setNumberCustomType(customLabel);
		numbersAndAddresses.add(nounoa);//添加数字到number type列表
		final View numbersView = inflater.inflate(R.layout.contact_edit_row, null);
		LinearLayout numberType_select = (LinearLayout)numbersView.findViewById(R.id.numbertype_select);
		final TextView numberType = (TextView)numbersView.findViewById(R.id.numberType);
		if (type!=Phone.TYPE_CUSTOM){
			numberType.setText(Phone.getTypeLabel(getResources(), type,""));
			
		}else{
			numberType.setText(customLabel);
		}
		// Hides the form and opens the type picker for this row; the picker writes the chosen
		// label back into numberType.
		numberType_select.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				newContactView.setVisibility(View.GONE);
				initNumtypeView(nounoa.getNumberType(),nounoa,numberType);

			}
		});
		
		final EditText numTv = (EditText) numbersView.findViewById(R.id.numoraddr);
		
		numTv.setInputType(InputType.TYPE_CLASS_PHONE);
		numTv.setText(noa);
		// Keeps the model's edited value in step with every change to the text field.
		numTv.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				nounoa.setNewNumberOrAddress(numTv.getText().toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		numbersView.findViewById(R.id.num_del).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				 numTv.setText("");
				 nounoa.setNewNumberOrAddress("");
			}
		});

		// For a stored row the delete is queued in ops at once but written only when ok or the
		// contact delete applies the batch; an argument row is only removed from the list and the
		// view.
		numbersView.findViewById(R.id.delete).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!isNewSipAdressToDisplay) {
					nounoa.delete();
				}
				numbersAndAddresses.remove(nounoa);
				numbersView.setVisibility(View.GONE);
				resourceTableView.removeView(numbersView);
				reloadViewBackground(resourceTableView);

			}
		});
		
		// The argument row takes its edited value from the field, so save inserts the number
		// shown.
		if(isNewSipAdressToDisplay){
			nounoa.setNewNumberOrAddress(numTv.getText().toString());
		}
		return numbersView;
	}

	/**
	 * Appends an empty row with no stored value, so its save queues an insert. The type shown
	 * defaults to the home label, which matches the model's default type.
	 */
	private void addEmptyRowToAllowNewNumberOrAddress(final TableLayout resourceTableView, boolean isAddingSipAddressSection) {
		final View controlsView = inflater.inflate(R.layout.contact_edit_row, null);
		final NewOrUpdatedNumberOrAddress nounoa = new NewOrUpdatedNumberOrAddress(isAddingSipAddressSection);
		final EditText numTv = (EditText) controlsView.findViewById(R.id.numoraddr);
		// The constructor used here leaves custom_Type at its field default, "unknown".
		Log.v("Contact test", "nounoa custom =="+nounoa.custom_Type);
		numbersAndAddresses.add(nounoa);

		numTv.setHint(getString(com.pelterel.sipsdk.R.string.phone_number));
		numTv.setInputType(InputType.TYPE_CLASS_PHONE);
		numTv.requestFocus();
		numTv.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				nounoa.setNewNumberOrAddress(numTv.getText().toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		
		
		 final TextView numberType = (TextView)controlsView.findViewById(R.id.numberType);
         LinearLayout numbertype_select = (LinearLayout)controlsView.findViewById(R.id.numbertype_select);
         numberType.setText(Phone.getTypeLabel(inflater.getContext().getResources(), Phone.TYPE_HOME, "unknown").toString());
         numbertype_select.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				newContactView.setVisibility(View.GONE);
				Log.v("Contact test", "nounoa custom now =="+nounoa.custom_Type);
				initNumtypeView(nounoa.getNumberType(),nounoa,numberType);
			}
		});
		
		controlsView.findViewById(R.id.num_del).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				 numTv.setText("");
				 nounoa.setNewNumberOrAddress("");
			}
		});

		// No provider delete is queued here because this row has no stored value.
		controlsView.findViewById(R.id.delete).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				numbersAndAddresses.remove(nounoa);
				controlsView.setVisibility(View.GONE);
				resourceTableView.removeView(controlsView);
				reloadViewBackground(resourceTableView);
			}
		});

		// For a SIP section the row goes at the end and the delete-contact view is moved after it.
		// The add button passes false, which takes the plain append branch.
		if (isAddingSipAddressSection) {
			resourceTableView.addView(controlsView, resourceTableView.getChildCount());
			if (deleteContact != null) {
				resourceTableView.removeView(deleteContact);
				resourceTableView.addView(deleteContact, resourceTableView.getChildCount());
			}
		} else {
			resourceTableView.addView(controlsView);
		}

	}

	/**
	 * Queues the raw contact insert and then the name, company and photo rows, each linked to it
	 * by back-reference index 0. That needs ops to be empty when this runs; for a new contact no
	 * row delete queues anything first. With no name at all nothing is queued and false is
	 * returned.
	 */
	private boolean createNewContact() {
		contactID = 0;
		String displayName = getDisplayName();
		boolean haveDisplayName = false;
		if (displayName != null) {
			// Null account type and name make a raw contact stored only on the device.
			ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null)
				.build());

			// contactID was just set to 0, so the back-reference points to the raw contact insert
			// at index 0.
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, contactID)
				.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName.getText().toString())
				.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName.getText().toString())
				.build());
			
			haveDisplayName = true;
		}
		if (haveDisplayName) {
			// An empty company field queues no Organization row.
			if (!company.getText().toString().equals("")) {
				ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, 0)
						.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, company.getText().toString())
						.build());
			}
		}
		
		Log.v("contact icon","add:updateImage is "+ updateImage+",result="+haveDisplayName);
		
		// The photo row is added only when a new image was chosen on this screen.
		if (haveDisplayName && updateImage!=null) {
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, updateImage)
				.build());
		}
		
		return haveDisplayName;
	}

	/**
	 * The name update matches every StructuredName row of the contact across all of its raw
	 * contacts. With both name fields empty the name is left as it is. An empty company field
	 * leaves any stored company untouched.
	 */
	private boolean updateExistingContact() {
		boolean updated = false;
		String newName = getDisplayName();

		if (newName != null ) {
			String[] args = new String[] { String.valueOf(contactID) };
			Builder builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
			builder.withSelection(Data.CONTACT_ID + "=? AND " + CommonDataKinds.StructuredName.MIMETYPE + "='" + CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'", args);
			builder.withValue(CommonDataKinds.StructuredName.GIVEN_NAME, firstName.getText().toString());
			builder.withValue(CommonDataKinds.StructuredName.FAMILY_NAME, lastName.getText().toString());
			ops.add(builder.build());
			updated = true;
		}
		

		
		if (!company.getText().toString().equals("")) {
			if (hasCompanyPre){
				String[] args = new String[] { String.valueOf(contactID) };
				Builder builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
				builder.withSelection(Data.CONTACT_ID + "=? AND " + CommonDataKinds.Organization.MIMETYPE + "='" + CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'", args);
				builder.withValue(CommonDataKinds.Organization.COMPANY, company.getText().toString());
				ops.add(builder.build());
				
			}else{
				// Without a previous company, the Organization row goes to the first raw contact
				// found for this contact.
				ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValue(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, findRawContactID(String.valueOf(contactID)))
						.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, company.getText().toString())
						.build());
			}
			updated = true;
		}
		
			if (updateImage!=null){
				if (hasImagePre){
					String[] args = new String[] { String.valueOf(contactID) };
					Builder builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
					builder.withSelection(CommonDataKinds.Photo.CONTACT_ID + "=? AND " + CommonDataKinds.Photo.MIMETYPE + "='" + CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", args);
					builder.withValue(CommonDataKinds.Photo.PHOTO, updateImage);
					ops.add(builder.build());
				}else{
					// Unlike the other changes, this writes the photo right away, outside ops, so
					// it stays even if the later batch fails.
					setContactPhoto(contactID,updateImage);
				}
				updated = true;
			}	
		return updated;
	}
	
	
	/**
	 * contactId is matched against RawContacts.CONTACT_ID. The
	 * first raw contact that already has a photo row gets that row updated. If none has one, a new
	 * row goes to the last raw contact iterated. Returns false when there is no raw contact or the
	 * write fails.
	 */
	public boolean setContactPhoto(long contactId, byte[] photo)
    {
        ContentResolver contectResolver = getActivity().getContentResolver();
        ContentValues values = new ContentValues();

        // Lists every raw contact of the contact; the id is formatted with %d, so the selection
        // takes the number inline.
        Cursor c = getActivity().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
                String.format("%s=%d", RawContacts.CONTACT_ID, contactId),
                null, null);
        // id ends as the raw contact that already has a photo row, or as the last one seen when
        // none has a photo; -1 means no raw contact was found.
        long id = -1;
        long primaryId = -1;
        while (c.moveToNext())
        {
            id = c.getLong(c.getColumnIndex(RawContacts._ID));
            String where = String.format("%s=%d AND %s=='%s'",
                    ContactsContract.Data.RAW_CONTACT_ID, id,
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);

            Cursor photoCursor = contectResolver.query(ContactsContract.Data.CONTENT_URI, new String[]{Data._ID}, where, null, null);

            if (photoCursor.moveToFirst())
            {
                primaryId = photoCursor.getLong(photoCursor.getColumnIndex(Data._ID));
                // 关闭游标
                photoCursor.close();
                break;
            }
            photoCursor.close();
        }

        c.close();

        if (id<0)
        {
            return false;
        }
        values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        // IS_SUPER_PRIMARY 1 makes this photo the contact's default over photos from other raw
        // contacts.
        values.put(Data.IS_SUPER_PRIMARY, 1);
        values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photo);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
        if (primaryId < 0)
        {
            Uri uri = contectResolver.insert(ContactsContract.Data.CONTENT_URI, values);
            if (uri != null)
            {
                return true;
            }
        }
        else
        {
            // The update targets the one photo row by its _ID, so success means exactly one row
            // changed.
            int res = contectResolver.update(ContactsContract.Data.CONTENT_URI, values, String.format("%s=%d", Data._ID, primaryId), null);
            if (res == 1)
            {
                return true;
            }
        }
        return false;
    }
	

	/**
	 * Queues deletes for every raw contact and every data row with this contact id, then applies
	 * the whole of ops, including earlier queued row deletes. A failure is only printed, and ops
	 * is not cleared afterwards.
	 */
	private void deleteExistingContact() {
		String[] args = new String[] { String.valueOf(contactID) };
		ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
			.withSelection(ContactsContract.Data.CONTACT_ID + "=?", args).build());

		ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
			.withSelection(ContactsContract.Data.CONTACT_ID + "=?", new String[]{String.valueOf(contactID)}).build());

		try {
			getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always true for a new contact. For an existing one it compares the fields with the stored
	 * names; when no first or last name is stored, an unchanged last-name field equal to the
	 * contact's display name with an empty first name also counts as unchanged.
	 */
	private boolean isNameChange(){
		boolean nameChanged = true;
		if (!isNewContact) {
			String firstNameString = findContactFirstName(String.valueOf(contactID));
			String lastNameString = findContactLastName(String.valueOf(contactID));
			
			if (firstNameString == null && lastNameString == null) {
				if (lastName.getText().toString().equals(contact.getName()) &&
						firstName.getText().length()<=0){
					nameChanged = false;
				}
			}else if (lastName.getText().toString().equals(lastNameString) &&
					firstName.getText().toString().equals(firstNameString)){
				nameChanged = false;
			}
			
		}
		
		return nameChanged ;
	}
	
	/**
	 * Joins the non-empty parts with one space: "Ann" and "Lee" give "Ann Lee", and "Lee" alone
	 * gives "Lee". Both empty gives null, which stops createNewContact and skips the name update.
	 * The text is not trimmed, so a single space counts as a name.
	 */
	private String getDisplayName(){
		if (firstName.getText().length() > 0 && lastName.getText().length() > 0){
			return firstName.getText().toString() + " " + lastName.getText().toString();
		}else if (firstName.getText().length() > 0){
			return firstName.getText().toString();
		}else if (lastName.getText().length() > 0){
			return lastName.getText().toString();
		}else{
			return null;
		}
	}
	
	/**
	 * DATA2 is the StructuredName given-name column. Only the first matching row is read, and null
	 * comes back when there is no row or no cursor.
	 */
	private String findContactFirstName(String  id){
		
		Cursor cursor = getActivity().getContentResolver().query(
				ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.Data.DATA2 },
				ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
				new String[] { id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE },
				null);
		if (cursor != null) {
			if(cursor.moveToFirst()) {
				String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA2));
				cursor.close();
				return name;
			}
			cursor.close();
		}
		return null;
	}
	
	/**
	 * DATA3 is the StructuredName family-name column; it behaves like findContactFirstName for
	 * missing rows.
	 */
	private String findContactLastName(String id){
		
		Cursor cursor = getActivity().getContentResolver().query(
				ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.Data.DATA3 },
				ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
				new String[] { id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE },
				null);
		if (cursor != null) {
			if(cursor.moveToFirst()) {
				String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA3));
				cursor.close();
				return name;
			}
			cursor.close();
		}
		return null;
	}
	
	/**
	 * Organization.DATA is the company column. Every column is queried, but only the first row's
	 * company is read.
	 */
	private String findContactCompany(String id){
		
		Cursor cursor = getActivity().getContentResolver().query(
				ContactsContract.Data.CONTENT_URI,
				null,
				ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
				new String[] { id, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE },
				null);
		if (cursor != null) {
			if(cursor.moveToFirst()) {
				String  name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
				cursor.close();
				return name;
			}
			cursor.close();
		}
		return null;
	}
	
	/**
	 * Returns the first raw contact id of the contact as a string, or null when there is none;
	 * callers use it as a RAW_CONTACT_ID value.
	 */
	private String findRawContactID(String contactId) {
		String rawContactId = null;
		Cursor cursor = getActivity().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, 
													new String[]{ContactsContract.RawContacts._ID}, 
													ContactsContract.RawContacts.CONTACT_ID + "=?", 
													new String[]{contactId}, 
													null);
		if (cursor != null) {
			if(cursor.moveToFirst()) {
				rawContactId = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts._ID));
			}
			cursor.close();
		}
		return rawContactId;
    }
	
	/**
	 * Save handler, bound to ok whenever the type picker is closed. It queues the contact-level
	 * ops, then one op per remaining row, and applies them all in one batch before leaving the
	 * screen.
	 */
	public OnClickListener okOnClickListener() {
		return new OnClickListener() {
			public void onClick(View v) {
				InputMethodManager inputMethodManager=(InputMethodManager) LinphoneActivity.instance().getSystemService(Context.INPUT_METHOD_SERVICE);
			    inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				boolean result = false;
				// Size of ops before this press, so a failed batch drops only what this press
				// added.
				int queued = ops.size();
				isNameChange();
				if (isNewContact) {
					// The row texts are joined to see whether any row has text. A new contact with
					// no number text at all is not created, and the screen stays open.
					if(numbersAndAddresses.size()!=0){
						String str = "";
						for(int i=0;i<numbersAndAddresses.size();i++){
							String str_ = numbersAndAddresses.get(i).getNewNumberOrAddress();
							Log.v("Contact test", "nounoa custom now =="+numbersAndAddresses.get(i).getNumberCustomType()+",type=="+numbersAndAddresses.get(i).getNumberType());
							if(str_!=null){
								str = str+str_;
							}
						}
						if(!str.equals("")){
							if (getResources().getBoolean(com.pelterel.sipsdk.R.bool.forbid_empty_new_contact_in_editor)) {
								boolean allEmpty =true;
								for (NewOrUpdatedNumberOrAddress nounoa : numbersAndAddresses) {
									if(nounoa.newNumberOrAddress==null || nounoa.newNumberOrAddress.equals("")){
										continue;
									}
									allEmpty = false;
									break;
								}
								if (allEmpty) {
									getFragmentManager().popBackStackImmediate();
									return;
								}
							}
							result = createNewContact();
						}
					}
				} else {
					// An existing contact always goes on to save its rows, even when
					// updateExistingContact queued nothing.
					updateExistingContact();
					result = true;
				}
				if (result) {
					// Every row still in the list queues its own insert or update; deleted rows
					// were removed from the list and queued their deletes earlier.
					for (NewOrUpdatedNumberOrAddress nounoa : numbersAndAddresses) {
						if (isDebug)
							Log.v("contact test","numberOrAddress type === "+ nounoa.getNumberType() );
						nounoa.save();
					}

					try {
							// Applies everything in ops as one batch: contact rows, each row's
							// number operations, and any deletes queued earlier by row delete
							// buttons. On failure nothing is applied: the error is shown and the
							// screen stays with the user's edits. What this press queued is dropped,
							// so pressing ok again queues it once; earlier row deletes stay queued.
							getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
					} catch (Exception e) {
						e.printStackTrace();
						ops.subList(queued, ops.size()).clear();
						UIHelper.showErrorDialog(R.string.error, context);
						return;
					}

					// Coming from history, the screen returns to the contacts list through the
					// activity; otherwise this fragment is popped.
					if (isFromHistory && LinphoneActivity.isInstanciated()) {
						LinphoneActivity.instance().backToContacts(null);
					} else {
						getFragmentManager().popBackStackImmediate();
					}
				}
			}
		};
	}

	/**
	 * Model of one number row; an inner class, so it writes straight into the fragment's ops and
	 * reads contactID and isNewContact. A null stored value means save inserts; otherwise save
	 * updates the row that matches the stored number. Type and label stay TYPE_HOME and "unknown"
	 * until set.
	 */
	class NewOrUpdatedNumberOrAddress {
		private int type = Phone.TYPE_HOME;
		private String custom_Type = "unknown";
		private String oldNumberOrAddress;
		private String newNumberOrAddress;
		private boolean isSipAddress;

		public NewOrUpdatedNumberOrAddress(){
			oldNumberOrAddress = null;
			newNumberOrAddress = null;
			isSipAddress = false;
			type = Phone.TYPE_HOME;
		}

		/**
		 * The stored value is the text shown when the row was built; type stays at its field
		 * default until setNumberType.
		 */
		public NewOrUpdatedNumberOrAddress(String old, boolean isSip) {
			oldNumberOrAddress = old;
			newNumberOrAddress = null;
			isSipAddress = isSip;
		}

		public NewOrUpdatedNumberOrAddress(boolean isSip) {
			oldNumberOrAddress = null;
			newNumberOrAddress = null;
			isSipAddress = isSip;
		}
		
		public void setNewNumberOrAddress(String newValue){
			newNumberOrAddress = newValue;
		}
		
		public String getNewNumberOrAddress(){
			return newNumberOrAddress;
		}
		
		public void setNumberType(int numberType){
			type = numberType;
		}
		
		public int getNumberType(){
			return type;
		}
		
		public void setNumberCustomType(String str){
			this.custom_Type = str;
		}
		
		public String getNumberCustomType(){
			return this.custom_Type;
		}

		/**
		 * Picks insert or update by whether a stored value exists; it returns true in both cases.
		 */
		public boolean save() {

			if (isDebug)
				Log.i("contact type test", "save;");

			if (oldNumberOrAddress == null) {
				if (isDebug)
					Log.i("****", "addNewNumber");

				if (isDebug)
					Log.i("contact type test", "add new;");

				addNewNumber(type);
			} else {
				if (isDebug)
					Log.i("****", "updateNumber");

				updateNumber(type);
				if (isDebug)
					Log.i("contact type test", "update;");
				
			}
			return true;
		}

		/**
		 * Queues an update only for rows that have a stored value; new rows are ignored.
		 */
		public void update(){
			if (oldNumberOrAddress != null) {
				updateNumber(type);
			}
		}
		
		/**
		 * The non-SIP branch deletes every Phone row of this contact whose number equals the
		 * stored value, so duplicates of that number go too.
		 */
		public void delete() {
			if (isSipAddress) {
				Compatibility.deleteSipAddressFromContact(ops, oldNumberOrAddress, String.valueOf(contactID));
			} else {
				String[] args = new String[] { String.valueOf(contactID), oldNumberOrAddress };
				ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
					.withSelection(ContactsContract.Data.CONTACT_ID + "=? AND " + CommonDataKinds.Phone.MIMETYPE + "='" + CommonDataKinds.Phone
							.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.Phone.NUMBER + "=?", args)
					.build());
				
			}
		}

		/**
		 * The label stays "unknown" unless the type is TYPE_CUSTOM, in which case the row's custom
		 * text is used.
		 */
		private void addNewNumber(int numberType){
			String label = "unknown";
			if(numberType==Phone.TYPE_CUSTOM){
				label = custom_Type;
			}
			if (isDebug)
				Log.i("Contact test", "addNewNumber:type==="+numberType);
			// For a new contact, numbers attach to the raw contact insert at index 0 that
			// createNewContact queued; this branch writes LABEL only for custom types.
			if (isNewContact) {

				if (isSipAddress) {
					if (newNumberOrAddress.startsWith("sip:")) {
						// Only the four-character "sip:" prefix is removed: "sip:100@host" becomes
						// "100@host".
						newNumberOrAddress = newNumberOrAddress.substring(4);
					}
					Compatibility.addSipAddressToContact(getActivity(), ops, newNumberOrAddress);
				} else {
					if(numberType==Phone.TYPE_CUSTOM){
						ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
								.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
								.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
								.withValue(CommonDataKinds.Phone.NUMBER, newNumberOrAddress)
								.withValue(CommonDataKinds.Phone.TYPE, numberType)
								.withValue(CommonDataKinds.Phone.LABEL, label)
								.build());
					}else{
						ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
							.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
							.withValue(CommonDataKinds.Phone.NUMBER, newNumberOrAddress)
							.withValue(CommonDataKinds.Phone.TYPE, numberType)
							.build());
					}
				}
			} else {
			
				// An existing contact gets the number on its first raw contact; here LABEL is
				// always written, "unknown" for standard types.
				String rawContactId =  findRawContactID(String.valueOf(contactID));
				
				if (isSipAddress) {
					if (newNumberOrAddress.startsWith("sip:")) {
						newNumberOrAddress = newNumberOrAddress.substring(4);
					}
					Compatibility.addSipAddressToContact(getActivity(), ops, newNumberOrAddress , rawContactId);
				} else {
					ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValue(ContactsContract.Data.RAW_CONTACT_ID,rawContactId)
							.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, newNumberOrAddress)
							.withValue(CommonDataKinds.Phone.TYPE, numberType)
							.withValue(CommonDataKinds.Phone.LABEL, label)
							.build());
				}
				
			}
		}
		
		/**
		 * Queues one update on the contact's Phone rows whose number equals the stored value,
		 * setting the new number, the type and the label. An edited row whose stored number is no
		 * longer in the provider changes nothing.
		 */
		private void updateNumber(int numberType) {
			String label = "unknown";
			if(numberType==Phone.TYPE_CUSTOM){
				label = custom_Type;
			}
			if (isDebug)
				Log.i("update number", "contactID="+contactID+","+isSipAddress+",old="+oldNumberOrAddress+",new="+newNumberOrAddress);
			
			if (isSipAddress) {
				if (newNumberOrAddress.startsWith("sip:")) {
					newNumberOrAddress = newNumberOrAddress.substring(4);
				}
				Compatibility.updateSipAddressForContact(ops, oldNumberOrAddress, newNumberOrAddress, String.valueOf(contactID));
				
			} else {
				String[] args = new String[] { String.valueOf(contactID), oldNumberOrAddress };
				ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
					.withSelection(ContactsContract.Data.CONTACT_ID + "=? AND " + CommonDataKinds.Phone.MIMETYPE + "='" + CommonDataKinds.Phone
								.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.Phone.NUMBER + "=? ", args)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,newNumberOrAddress)
					.withValue(CommonDataKinds.Phone.TYPE, numberType)
					.withValue(CommonDataKinds.Phone.LABEL, label)
					.build());
				
			}
		}
	}
}
