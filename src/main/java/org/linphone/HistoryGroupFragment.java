/*
 * Shows the app's grouped call history as a list, with date title rows between days, and lets the
 * user delete groups of call logs. Rows come from LinphoneActivity.getAllCallLogsResort();
 * invalidate posts a reload that hands them to CallHistoryAdapter.refresh, which copies them into
 * mLogs. The right header button's label doubles as the mode state: Edit enters edit mode, Select
 * all picks every group, and Delete asks for confirmation. A long press offers to delete one
 * group, or every group with the same display name. Confirmed deletes remove logs from the core
 * and rebuild the activity's data, and a "CALL_LOG_UPDATE" broadcast triggers a reload too.
 */
package org.linphone;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelterel.common.Common;
import com.pelterel.domain.HistoryLogGroup;
import com.pelterel.wificalling.R;
import com.pelterel.wificalling.ui.AvatarWithShadow;
import com.pelterel.wificalling.ui.SmcApplication;
import com.pelterel.wificalling.ui.UIHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.Factory;

/**
 * Shows the grouped call history with a view mode and an edit mode for picking groups to delete.
 * mLogs holds exactly what the list shows, including date title rows, whose display name is the
 * marker "com.pelterel.wificalling.datetitle".
 */
public class HistoryGroupFragment extends Fragment implements OnClickListener, OnItemClickListener, OnItemLongClickListener {
    private ListView historyList;
    private TextView noCallHistory;
    private TextView noMissedCallHistory;
    private LayoutInflater mInflater;
    private CallHistoryAdapter adapter;
    /**
     * Only picks which empty-list message shows. The missed calls click sets it to true, and
     * onCreateView sets it back to false.
     */
    private boolean onlyDisplayMissedCalls;
    /**
     * Set only by the ok and edit clicks, and separate from recent_mode. While true, tapping a row
     * deletes that group's core call logs at once, with no confirmation dialog.
     */
    private boolean isEditMode;
    /**
     * Replaced wholesale by every refresh. The adapter and the click handlers index into it by
     * list position, so positions always match the rows on screen.
     */
    private List<HistoryLogGroup> mLogs;
    /**
     * Groups chosen for deletion. Checkboxes, Select all and the long-press dialog fill it.
     * Cancel, initViewMode and a confirmed delete empty it.
     */
    public List<HistoryLogGroup> mDeleteLogs;
    private LinearLayout edit_delete_selectall_btn,cancel_btn;
    private TextView edit_delete_selectall_tv,cancel_tv;
    /**
     * LONGCLICK is the showDialog type for long-press deletes. SHORTCLICK is only passed as the
     * second argument of getDatetimeNew.
     */
    private static final int LONGCLICK=0;
    private static final int SHORTCLICK=1;

    /**
     * EDIT_MODE is also passed to showDialog as its type. showDialog only checks for LONGCLICK, so
     * any other type takes the edit-mode delete path.
     */
    private static final int VIEW_MODE = 0;
    private static final int EDIT_MODE = 1;

    /**
     * Built when the fragment is constructed, so posted runnables run on that thread's looper,
     * after the event that posted them.
     */
    private Handler mHandler = new Handler();
    public int recent_mode = VIEW_MODE;
    /**
     * When true at confirmation, the whole core call log is cleared instead of removing the
     * selected groups one by one.
     */
    public boolean isAllCallLogsSelected=false;
    private boolean isDebug = false;
    /**
     * Both dialogs are kept in fields so initViewMode can dismiss them when the fragment resumes.
     */
    private Dialog dialog;
    private Dialog longClickDialog;
    private final BroadcastReceiver mCallLogsUpdateBroadcastReceiver = new CallLogsUpdateBroadcastReceiver();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (isDebug) Log.i("VoIP_Phone",  "===== History list view create ======");

        View view = null;

        mInflater = inflater;
        // Two tablet models get their own layout. Both layouts must define the same view ids,
        // because every lookup below runs on either one.
        if (UIHelper.getModel().equals(Common.SM_P605) ||
                UIHelper.getModel().equals(Common.SM_T705)) {
            view = inflater.inflate(R.layout.history_simple_tablet, container, false);
        } else {
            view = inflater.inflate(R.layout.history_simple, container, false);
        }
        
        noCallHistory = (TextView) view.findViewById(R.id.noCallHistory);
        noMissedCallHistory = (TextView) view.findViewById(R.id.noMissedCallHistory);

        edit_delete_selectall_btn=(LinearLayout)view.findViewById(R.id.recent_right_btn);
        cancel_btn=(LinearLayout)view.findViewById(R.id.recent_left_btn);
        edit_delete_selectall_tv=(TextView)view.findViewById(R.id.edit_delete_btn);
        cancel_tv=(TextView)view.findViewById(R.id.selectall_cancal_btn);

        historyList = (ListView) view.findViewById(R.id.historyList);
        historyList.setOnItemClickListener(this);
        historyList.setOnItemLongClickListener(this);
        
        // The lists are created here, so invalidate and initViewMode can only run after
        // onCreateView. onResume satisfies this in the fragment lifecycle.
        mLogs = new ArrayList<HistoryLogGroup>();
        mDeleteLogs = new ArrayList<HistoryLogGroup>();
        // The adapter starts in view mode with no rows. The first rows arrive through initViewMode
        // in onResume.
        adapter = new CallHistoryAdapter(VIEW_MODE);
        historyList.setAdapter(adapter);
        onlyDisplayMissedCalls = false;

        IntentFilter intentFilter = new IntentFilter("CALL_LOG_UPDATE");
        // Registered on the inflater's context. onDestroy unregisters it from the same context.
        mInflater.getContext().registerReceiver(mCallLogsUpdateBroadcastReceiver, intentFilter);
        
        // The label text is the state. Each branch compares it with a resource string, so changing
        // a string resource changes which branch runs.
        edit_delete_selectall_btn.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                if(edit_delete_selectall_tv.getText().toString().equals(getString(com.pelterel.sipsdk.R.string.button_edit))) {
                    edit_delete_selectall_tv.setText(R.string.button_select_all);
                    recent_mode = EDIT_MODE;
                    Log.v("resort history list", "editbutton onClick()");
                    invalidate(EDIT_MODE, false);
                }else if(edit_delete_selectall_tv.getText().toString().equals(getString(com.pelterel.sipsdk.R.string.delete)) &&  mDeleteLogs.size() != 0) {
                    if(isAllCallLogsSelected) {
                        showDialog(getString(R.string.delete_all_recents), EDIT_MODE, null, null);
                    }else {
                        showDialog(getString(R.string.delete_selected_recents), EDIT_MODE, null, null);
                    }
                }
                else if(edit_delete_selectall_tv.getText().toString().equals(getString(R.string.button_select_all))) {
                    edit_delete_selectall_tv.setText(com.pelterel.sipsdk.R.string.delete);
                    isAllCallLogsSelected = true;
                    Log.v("resort history list", "select all button onClick();");
                    invalidate(EDIT_MODE, true);
                }
                
            }
        });
        
        cancel_btn.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // This acts only while the label reads cancel. invalidate(VIEW_MODE, ...) resets
                // the label to cancel and hides the button.
                if(cancel_tv.getText().toString().equals(getString(com.pelterel.sipsdk.R.string.cancel))) {
                    recent_mode = VIEW_MODE;
                    isAllCallLogsSelected = false;
                    mDeleteLogs.clear();
                    Log.v("resort history list", "calcel button onClick();");
                    edit_delete_selectall_tv.setText(com.pelterel.sipsdk.R.string.button_edit);
                    invalidate(VIEW_MODE, false);
                }
            }
        });
        
        return view;
    }

    /**
     * Returns true when there is nothing to show. In that case the list and the right button are
     * hidden and one message is shown; for example, 0 logs while not in missed-only mode shows
     * noCallHistory. Callers skip refresh on true, so mLogs keeps its previous rows while the list
     * is hidden.
     */
    private boolean hideHistoryListAndDisplayMessageIfEmpty(int nbLogs) {
        if (nbLogs == 0) {
            if (onlyDisplayMissedCalls) {
                noMissedCallHistory.setVisibility(View.VISIBLE);
            } else {
                noCallHistory.setVisibility(View.VISIBLE);
            }
            edit_delete_selectall_btn.setVisibility(View.INVISIBLE);
            historyList.setVisibility(View.GONE);

            return true;
        } else {
            noCallHistory.setVisibility(View.GONE);
            noMissedCallHistory.setVisibility(View.GONE);
            edit_delete_selectall_btn.setVisibility(View.VISIBLE);
            historyList.setVisibility(View.VISIBLE);

            return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        
        if (isDebug) Log.i("VoIP_Phone",  "====== History resume ========");
        
        if (LinphoneActivity.isInstanciated()) {
            LinphoneActivity.instance().selectMenu(FragmentsAvailable.HISTORY);
            LinphoneActivity.instance().hideStatusBar();
        }
        // Every resume drops edit mode, any selection and any open dialog, then reloads, so an
        // unfinished delete never survives leaving the screen.
        initViewMode();
    }

    /**
     * Resets all selection state before the reload. The right button's label must read Edit again,
     * or its click handler would pick the wrong branch.
     */
    public void initViewMode() {
        recent_mode = VIEW_MODE;
        isAllCallLogsSelected = false;
        mDeleteLogs.clear();
        edit_delete_selectall_tv.setText(com.pelterel.sipsdk.R.string.button_edit);
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if(longClickDialog != null && longClickDialog.isShowing()) {
            longClickDialog.dismiss();
        }
        invalidate(recent_mode, false);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Guarded because unregistering needs the context the receiver was registered on.
        if (mInflater != null && mInflater.getContext() != null) {
            mInflater.getContext().unregisterReceiver(mCallLogsUpdateBroadcastReceiver);
        }
    }

    /**
     * Button visibility changes at once. The data load is posted, so it runs after the current
     * event and reads the activity's current grouped list each time. A live LinphoneActivity
     * instance is needed when the runnable runs.
     */
    public void invalidate(final int mode, final boolean b) {
       if(mode == EDIT_MODE) {
           cancel_btn.setVisibility(View.VISIBLE);
       }else {
           // Leaving edit mode restores the cancel label, which the cancel handler's string check
           // depends on.
           cancel_tv.setText(com.pelterel.sipsdk.R.string.cancel);
           cancel_btn.setVisibility(View.INVISIBLE);
       }

       mHandler.post(new Runnable() {
            
            @Override
            public void run() {
                List<HistoryLogGroup> mTempLogs =  LinphoneActivity.instance().getAllCallLogsResort();
                if(isDebug) Log.i("resort history list", "====== mTempLogs=="+mTempLogs.size());
                if(!hideHistoryListAndDisplayMessageIfEmpty(mTempLogs.size())) {
                    adapter.refresh(mTempLogs, mode, b);
                }  
            }
        });
    }
    
    
    /**
     * Same as invalidate, except that it runs at once on the list the caller passes instead of
     * posting a reload of the activity's list.
     */
    public void invalidateDelete(final int mode, final boolean b,final List<HistoryLogGroup> temp) {
        if(mode == EDIT_MODE) {
            cancel_btn.setVisibility(View.VISIBLE);
        }else {
            cancel_tv.setText(com.pelterel.sipsdk.R.string.cancel);
            cancel_btn.setVisibility(View.INVISIBLE);
        }


        if(!hideHistoryListAndDisplayMessageIfEmpty(temp.size())) {
                adapter.refresh(temp, mode, b);
        }               
    }

    /**
     * Keeps only incoming logs with Missed status, then groups them with Common.initLogsLists. The
     * empty check uses the filtered log count, not the group count.
     */
    private void initMissedLogsLists(List<CallLog> allLogs) {
        List<CallLog> mTempLogs = new ArrayList<CallLog>();
        for (CallLog log : allLogs) {
                     if (log.getDir() == Call.Dir.Incoming && log.getStatus() == Call.Status.Missed) {
                         mTempLogs.add(log);
                     }
        }

        List<HistoryLogGroup> mCallLogdatas = Common.initLogsLists(getActivity(),mTempLogs);
        if(! hideHistoryListAndDisplayMessageIfEmpty(mTempLogs.size()))
             adapter.refresh(mCallLogdatas, VIEW_MODE, false);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {      
                super.onCreateContextMenu(menu, v, menuInfo);
                // Adds a single Delete item whose item id is the id of the view the menu was
                // opened for.
                menu.add(0, v.getId(), 0, getString(com.pelterel.sipsdk.R.string.delete));  
       
        }
    
    @Override
    public void onClick(View v) {
        // Each branch is followed by invalidate(VIEW_MODE, false), whose posted reload runs after
        // any refresh the branch made itself.
        int id = v.getId();
        if (id == R.id.missedCalls) {
            onlyDisplayMissedCalls = true;
            initMissedLogsLists(Arrays.asList(LinphoneManager.getLc().getCallLogs()));
        } 
        else if (id == R.id.ok) {
        	hideDeleteAllButton();
            isEditMode = false;
        } else if (id == R.id.edit) {
        	showDeleteAllButton();
        	isEditMode = true;
        } else if (id == R.id.deleteAll) {
            // Clears every core call log, then runs the grouping on an empty list, so the
            // emptiness check normally hides the list.
            LinphoneManager.getLc().clearCallLogs();
            List<HistoryLogGroup> mTempLogs = Common.initLogsLists(getActivity(),new ArrayList<CallLog>());
            if(! hideHistoryListAndDisplayMessageIfEmpty(mTempLogs.size()))
                adapter.refresh(mTempLogs, VIEW_MODE, false);
        } 

        Log.v("resort history list", "onClick()");
        invalidate(VIEW_MODE, false);
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
        // date title rows are not clickable
        if(mLogs.get(pos).getDisplayname().equals("com.pelterel.wificalling.datetitle")) {
            return;
        }

        // While calling is disabled, no call is placed. If call boost is off, a dialog offers to
        // turn it on; otherwise a disconnected error is shown.
        if (!Common.enableCall) {
            SmcApplication myApp = (SmcApplication) LinphoneActivity.instance().getApplicationContext();
            if (! myApp.getCallBoostStatus()) {
                UIHelper.showCallBoostStatusDialog(LinphoneActivity.instance(), UIHelper.OFF_TO_ON).show();
                return;
            }

            // show error if not registered
            UIHelper.showErrorDialog(R.string.disconnected_notification, mInflater.getContext());
            CallLog log = mLogs.get(pos).getLogs().get(0);
            Address address;
            if (log.getDir() == Call.Dir.Incoming) {
                address = log.getFromAddress();
            } else {
                address = log.getToAddress();
            }
            String username = address.getUsername();
            return;
        }

        // An edit-mode tap removes every CallLog of the tapped group from the core without
        // confirmation, then reloads in view mode.
        if (isEditMode) {
            for (CallLog log : mLogs.get(pos).getLogs()) {
                LinphoneManager.getLc().removeCallLog(log);
            }

            Log.v("resort history list", "onItemClick():isEditMode");
            invalidate(VIEW_MODE, false);
        } else {
            if (LinphoneActivity.isInstanciated()) {
                // The group's first log decides the direction. An incoming log gives the caller's
                // address and any other gives the callee's, and that address is the one dialed
                // below.
                CallLog log = mLogs.get(pos).getLogs().get(0);
                Address address;
                if (log.getDir() == Call.Dir.Incoming) {
                    address = log.getFromAddress();
                } else {
                    address = log.getToAddress();
                }

                // The username comes from the group's SIP URI. It falls back to LinphoneUtils
                // parsing only when it is null, the resource flag is set and the string is a SIP
                // address.
                String sipUri = mLogs.get(pos).getSipUri();
                String username = Factory.instance().createAddress(sipUri).getUsername();
                if(username == null 
                        && getResources().getBoolean(com.pelterel.sipsdk.R.bool.only_display_username_if_unknown) 
                        && LinphoneUtils.isSipAddress(sipUri)) {
                    username = LinphoneUtils.getUsernameFromAddress(sipUri);
                }
                // Anonymous callers, and addresses without a username, cannot be called back.
                if(username == null || username.equals("anonymous"))
                    return;
                
                // With no reachable network, the number is handed to the system dialer as a tel:
                // URI of the address username; the new-task flag lets it start as its own task.
                // Otherwise the app's own dialer gets the full SIP URI and display name.
                if (!LinphoneManager.getLc().isNetworkReachable()) {
                    Intent dialerIntent = new Intent(Intent.ACTION_CALL);
                    dialerIntent.setData(Uri.parse("tel:" + address.getUsername()));
                    dialerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    LinphoneActivity.instance().startActivity(dialerIntent);
                } else {
                    LinphoneActivity.instance().setAddresGoToDialerAndCall(
                            address.asStringUriOnly(), address.getDisplayName(), null);
                }
            }
        }
    }
    

    /**
     * Rows are read from the fragment's mLogs, not from the logs field. logs only supplies the
     * count that the checkbox listener compares against.
     */
    class CallHistoryAdapter extends BaseAdapter{

        List<HistoryLogGroup> logs = new ArrayList<HistoryLogGroup>();
        List<Contact> contactList;
        LinphoneActivity instance;
        Configuration config = getResources().getConfiguration();
        /**
         * Picks the cell layout for every non-title row: view mode shows a detail button and edit
         * mode shows a checkbox.
         */
        int viewMode;
        boolean isAllSelected;

        public CallHistoryAdapter(int viewMode)
        {
            this.viewMode = viewMode;
        }

        /**
         * Copies into mLogs and keeps a reference in logs. When b is true, mDeleteLogs is filled with
         * every group of the list, date title rows left out.
         */
        public void refresh(List<HistoryLogGroup> logs, int viewMode, boolean b) {
            mLogs.clear();
            mLogs.addAll(logs);
            this.logs = logs;
            instance = LinphoneActivity.instance();
            contactList = LinphoneActivity.instance().getAllContacts();
            this.viewMode=viewMode;
            this.isAllSelected=b;
            if(b) {
                mDeleteLogs.clear();
                for(HistoryLogGroup group : logs) {
                    if(!group.getDisplayname().equals("com.pelterel.wificalling.datetitle")) {
                        mDeleteLogs.add(group);
                    }
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mLogs.size();
        }

        @Override
        public Object getItem(int i) {

            return  mLogs.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the id, so ids are not stable across refreshes.
            return  i;
        }
        
        public class ViewHolder{             
            public TextView contact ;
            public AvatarWithShadow contactPicture;
            public TextView calltimes;
            public TextView phonetype;
            public TextView datetime;
            public ImageView icon;
            public ImageView detail;
            public CheckBox cb;
            public TextView title;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {  

            // Every call inflates a fresh row and ignores convertView, so no listener, check state
            // or call count carries over from a recycled row.
            ViewHolder holder = new ViewHolder();   
            final HistoryLogGroup log = mLogs.get(position);

            View hView= null;
            
            // Title rows take their text from getDatetimeNew. reSortLogs builds each title from
            // the logs of the first group of its date, so it shows that date.
            if(log.getDisplayname().equals("com.pelterel.wificalling.datetitle")) {
                hView=mInflater.inflate(R.layout.history_cell_simple_title, parent,false);  
                holder.title = (TextView) hView.findViewById(R.id.timetitle);
                holder.title.setText(log.getDatetimeNew(getActivity(),SHORTCLICK));
            }else {
                if(viewMode == VIEW_MODE) {
                    hView=mInflater.inflate(R.layout.history_cell_simple, parent,false);  
                    holder.detail = (ImageView) hView.findViewById(R.id.detail);
                }else if(viewMode == EDIT_MODE) {
                    hView=mInflater.inflate(R.layout.history_cell_simple_edit, parent,false);  
                    holder.cb = (CheckBox) hView.findViewById(R.id.selected_cb);
                }
                // These ids are looked up in whichever layout was inflated above, so both cell
                // layouts must define all of them.
                holder.contactPicture = (AvatarWithShadow) hView.findViewById(R.id.contactPicture);
                holder.contact = (TextView) hView.findViewById(R.id.sipUri);
                holder.calltimes = (TextView) hView.findViewById(R.id.call_times);
                holder.phonetype = (TextView) hView.findViewById(R.id.phonetype);
                holder.contact.setSelected(true);
                holder.datetime = (TextView) hView.findViewById(R.id.datetime);
                holder.icon = (ImageView) hView.findViewById(android.support.v4.R.id.icon);

                String pictureUri = log.getImageUriDisplay();
                Log.v("contact icon", "pictureUri==" + pictureUri);
                // The picture is set only when a URI exists; otherwise the avatar keeps what its
                // layout gives it.
                if (pictureUri != null) {
                    LinphoneUtils.setImagePictureFromUri(hView.getContext(), holder.contactPicture.getView(), Uri.parse(pictureUri), R.drawable.profilepic);
                }


                holder.datetime.setText(log.getDateTimeDisplay());   

                // Missed takes precedence: the missed icon and a red name, whatever the direction.
                // Otherwise the name is white and the icon shows outgoing or incoming.
                if (log.isMissCall()) {
                    holder.icon.setImageResource(R.drawable.ico_incomingmissed);
                    holder.contact.setTextColor(getResources().getColor(com.pelterel.sipsdk.R.color.red));
                } else {
                    holder.contact.setTextColor(getResources().getColor(android.R.color.white));
                    if (log.isOutgoingCall()) {
                        holder.icon.setImageResource(R.drawable.ico_outgoingcall);
                    } else {
                        holder.icon.setImageResource(R.drawable.ico_incomingcall);                             
                    }
                }
                
                // The count shows only for groups of more than one log; for example, 3 logs show
                // "(3)" and a single log shows nothing.
                if(log.getSize() > 1) {
                    holder.calltimes.setText("(" + log.getSize() + ")");
                }
                holder.contact.setText(log.getDisplayNameDisplay());
                holder.phonetype.setText(log.getPhoneTypeDisplay());
                hView.setTag(log.getSipUri());
                
                // The listener is set before the initial check below, so that check also runs it.
                if(viewMode == EDIT_MODE) {
                    // A row is checked when its group is in mDeleteLogs, so a row bound again
                    // (scrolled back into view) shows the selection as it is.
                    holder.cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                        
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                boolean isChecked) {
                           if(isChecked) {
                               if(!mDeleteLogs.contains(log)) {
                                   mDeleteLogs.add(log);
                               }
                               edit_delete_selectall_tv.setText(com.pelterel.sipsdk.R.string.delete);

                               if(mDeleteLogs.size() == logs.size()) {
                                   isAllCallLogsSelected = true;
                               }
                           }else {
                                // Unchecking any row clears the all-selected flag, so confirmation
                                // removes only the picked groups. An empty selection turns the
                                // label back to Select all, which stops the Delete branch from
                                // being reached.
                                mDeleteLogs.remove(log);
                                isAllCallLogsSelected = false;

                                if(mDeleteLogs.size() == 0) {
                                    edit_delete_selectall_tv.setText(R.string.button_select_all);
                                }
                           }
                            Log.v("delete call log", "deletelogs count="+mDeleteLogs.size() + " ,logs count="+logs.size());
                        }
                    });
                    
                    // Only ever checks. Fresh rows are already unchecked, so false needs no
                    // action. The listener fires here too, which is why it adds a group only once.
                    if(mDeleteLogs.contains(log)) {
                        holder.cb.setChecked(true);
                    }
                }else if(viewMode == VIEW_MODE) {
                    // Opens the detail screen for the group's SIP URI and all of its logs.
                    holder.detail.setVisibility(View.VISIBLE);
                    holder.detail.setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            if (LinphoneActivity.isInstanciated())
                            {
                                LinphoneActivity.instance().displayHistoryDetail(log.getSipUri(),log.getLogs());
                            }
                        }
                    });
                }
            }       
            return hView;
        }
    }
    
    //user-defined,Re-sort history list
    public List<HistoryLogGroup> reSortLogs(List<HistoryLogGroup> logs) {
        List<HistoryLogGroup> mTemplogs = new ArrayList<HistoryLogGroup>();
        String mTempDatetime=""; 
        for(int i=0;i<logs.size();i++) {
           HistoryLogGroup mLog=logs.get(i);
           List<CallLog> mTempLogs=mLog.getLogs();
           String mDate=mLog.getDatetimeNew(getActivity(),SHORTCLICK);
           if(!mTempDatetime.equals(mDate)) {
               mTemplogs.add(new HistoryLogGroup(mTempLogs, "com.pelterel.wificalling.datetitle"));
               mTempDatetime=mDate;
           }
           mTemplogs.add(mLog);
        }
        return mTemplogs;
    }
    
    private void hideDeleteAllButton(){
    }

    private void showDeleteAllButton(){       
    }
    
    /**
     * Builds the confirmation dialog and replaces the dialog field on every call. For LONGCLICK
     * the selection is rebuilt from the long-pressed group; for any other type the current
     * mDeleteLogs is used as it stands.
     */
    public void showDialog(String msg, final int type,final HistoryLogGroup mHistoryGroupLog, final String name)
    {
        // custom dialog
        dialog = new Dialog( LinphoneActivity.instance(), R.style.RegisteredWifiDialog);

        LayoutInflater inflater = (LayoutInflater) LinphoneActivity.instance().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.delete_recents_dialog, null);
        dialog.setContentView(layout);
        TextView message = (TextView) layout.findViewById(R.id.recent_message);
        TextView ok = (TextView) layout.findViewById(R.id.recent_ok_btn);
        TextView cancel = (TextView) layout.findViewById(R.id.recent_cancel_btn);
        
        message.setText(msg);
        ok.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {

                if(type == LONGCLICK) {
                    // The choice between deleting one group and deleting all groups of that name
                    // depends on which message string the caller passed.
                    if(msg.equals(LinphoneActivity.instance().getString(R.string.delete_this_calllogs))) {
                        mDeleteLogs.clear();
                        mDeleteLogs.add(mHistoryGroupLog);
                    }else {
                        mDeleteLogs.clear();
                        // Matches every row of mLogs whose display name equals the long-pressed
                        // name; for example, three groups with that name put all three into
                        // mDeleteLogs.
                        for(int i=0;i<mLogs.size();i++) {
                            HistoryLogGroup mtempHistoryLog=mLogs.get(i);
                            if(mtempHistoryLog.getDisplayname().equals(name)) {
                                mDeleteLogs.add(mtempHistoryLog);
                            }
                        }
                    }   
                }
           
                // With select all in edit mode, the whole core log is cleared regardless of what
                // mDeleteLogs holds. A long-press delete removes only the groups picked above.
                if(type != LONGCLICK && isAllCallLogsSelected) {
                    LinphoneManager.getLc().clearCallLogs();
                }else {
                    for(int i=0;i<mDeleteLogs.size();i++) {
                        List<CallLog> logs = mDeleteLogs.get(i).getLogs();
                        for(int j=0;j<logs.size();j++) {
                            LinphoneManager.getLc().removeCallLog(logs.get(j));
                        }
                    }
                }
                
                // After the core logs change, the activity is asked to rebuild its grouped list.
                // The posted reload below then reads getAllCallLogsResort.
                LinphoneActivity.instance().prepareCallLogsInBackground();
                
                // A confirmed delete always ends in view mode with an empty selection and the Edit
                // label, matching initViewMode.
                recent_mode = VIEW_MODE;
                edit_delete_selectall_tv.setText(com.pelterel.sipsdk.R.string.button_edit);
                isAllCallLogsSelected = false;
                mDeleteLogs.clear();
                Log.v("resort history list", "show delete dialog");
                invalidate(VIEW_MODE, false);
                
            
                dialog.dismiss();

            }
        });
        cancel.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // A cancelled long-press delete drops the selection it was going to use. A
                // cancelled edit-mode delete keeps the checked rows so the user can carry on.
                if(type == LONGCLICK) {
                    mDeleteLogs.clear();
                }
            }
        });    

        Window w = dialog.getWindow();
        @SuppressWarnings("unused")
        WindowManager.LayoutParams lp = w.getAttributes();

        // Both dialogs are centred on screen.
        w.setGravity(Gravity.CENTER);
        
        dialog.show();

    }

    
    /**
     * Shows the long-pressed name with two buttons. Both open showDialog as LONGCLICK with the
     * same group and name, and only the message differs, which is what selects one group or all
     * groups of that name.
     */
    public void showLongClickDialog(final String name, final HistoryLogGroup mHistoryLogGroup) { 
        // custom dialog
        longClickDialog = new Dialog( LinphoneActivity.instance(), R.style.RegisteredWifiDialog);

        LayoutInflater inflater = (LayoutInflater) LinphoneActivity.instance().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.long_click_delete_recents_dialog, null);
        longClickDialog.setContentView(layout);
        
        TextView mCalllogName=(TextView) layout.findViewById(R.id.delete_calllog_name);
        mCalllogName.setText(name);
        TextView delete_calllog_btn=(TextView) layout.findViewById(R.id.delete_calllog_btn);
        TextView delete_allcalllog_btn=(TextView) layout.findViewById(R.id.delete_allcalllog_btn);
        

        
        delete_calllog_btn.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                longClickDialog.dismiss();
                showDialog(getString(R.string.delete_this_calllogs),LONGCLICK,mHistoryLogGroup,name);
               
            }
        });
        
        delete_allcalllog_btn.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                longClickDialog.dismiss();  
                showDialog(getString(R.string.delete_this_allcalllogs),LONGCLICK,mHistoryLogGroup,name);
            }
        });

        Window w = longClickDialog.getWindow();
        @SuppressWarnings("unused")
        WindowManager.LayoutParams lp = w.getAttributes();

        w.setGravity(Gravity.CENTER);
        
        longClickDialog.show();

    }
    
    /**
     *  Opens the delete dialog for the long-pressed call log group;
     *  date title rows are ignored.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
            int pos, long arg3) {

        // Title rows are consumed here so a long press on them does nothing.
        if(mLogs.get(pos).getDisplayname().equals("com.pelterel.wificalling.datetitle")) {
            return true;
        }
        
        String name= mLogs.get(pos).getDisplayname();
        HistoryLogGroup mHistoryLogGroup = mLogs.get(pos);
        showLongClickDialog(name, mHistoryLogGroup);

        // Returning true consumes the long press, so no item click follows it.
        return true;
    }
	
    /**
     * On the update action this reloads the list in view mode. recent_mode, the right-button label
     * and mDeleteLogs are left as they are.
     */
    private class CallLogsUpdateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("CALL_LOG_UPDATE")) {
                Log.v("resort history list", "call log update receive");
                invalidate(VIEW_MODE, false);
            }
        }
    }

}
