/*
 * Login screen that signs a member in, then returns to the previous fragment. onCreate reads the
 * "fromarchive" argument and the header title, and onCreateView inflates the layout and calls
 * initUI. initUI wires the buttons and picks one of two header layouts. The login button sends the
 * typed credentials through MemberJSONParser, whose listener hands the result to dataResult.
 * dataResult posts onto the inherited handler and either stores the member identity in
 * StaticValue, and optionally in shared preferences, or shows the server's message. A connection
 * failure instead shows an error dialog with the parser's retry runnable.
 */
package com.caldato.android.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldato.android.JSONParser.MemberJSONParser;
import com.caldato.android.R;
import com.caldato.android.basic.MasterFragment;
import com.caldato.android.dataModel.MemberData;
import com.caldato.android.utils.Commons;
import com.caldato.android.utils.SharedPrefsUtil;
import com.caldato.android.utils.StaticValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MemberPage extends MasterFragment {
	
	/**
	 * Read in onCreate and applied to the header in initUI, which runs later from onCreateView.
	 */
	private String title = "";
	private EditText et_email, et_pw;
	private TextView tv_message;
	private CheckBox cb_keep;
	private boolean fromarchive = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle parameters = getArguments();
		if (parameters != null){
			// Stays false when no arguments are given, because getBoolean returns false for a
			// missing key.
			fromarchive = parameters.getBoolean("fromarchive");
		}
		
		title=getString(R.string.memberzone);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.memberpage, container, false);
		
		initUI();
		return fragmentView;
	}

	@Override
	public void initUI(){
		super.initUI();

		ImageView backbtn = (ImageView) fragmentView.findViewById(R.id.btn_back);
		backbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoPreviousFragment();
			}
		});
		
		TextView tv_header = (TextView)fragmentView.findViewById(R.id.tv_header);
		tv_header.setText(title);
		
		et_email = (EditText)fragmentView.findViewById(R.id.et_email);
		et_pw = (EditText)fragmentView.findViewById(R.id.et_pw);
		cb_keep = (CheckBox)fragmentView.findViewById(R.id.cb_keep);
		tv_message = (TextView)fragmentView.findViewById(R.id.tv_message);
		
		// The two branches show different headline layouts, each with its own registration button
		// (ib_reg or ib_reg2); the hidden layout's button gets no listener.
		if (!fromarchive){
			RelativeLayout rl_headline = (RelativeLayout)fragmentView.findViewById(R.id.rl_headline);
			rl_headline.setVisibility(View.VISIBLE);
			RelativeLayout rl_headline2 = (RelativeLayout)fragmentView.findViewById(R.id.rl_headline2);
			rl_headline2.setVisibility(View.GONE);
			ImageButton ib_reg = (ImageButton)fragmentView.findViewById(R.id.ib_reg);
			ib_reg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intentWeb = new Intent(Intent.ACTION_VIEW, 
							Uri.parse(getString(R.string.webdomain)+"/member/registration/isMobileView/1")); 
					// Marks the browser activity to be cleared from this task when the task is
					// reset.
					intentWeb.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					startActivity(intentWeb);
				}
			});
		}else{
			RelativeLayout rl_headline = (RelativeLayout)fragmentView.findViewById(R.id.rl_headline);
			rl_headline.setVisibility(View.GONE);
			RelativeLayout rl_headline2 = (RelativeLayout)fragmentView.findViewById(R.id.rl_headline2);
			rl_headline2.setVisibility(View.VISIBLE);
			ImageButton ib_reg = (ImageButton)fragmentView.findViewById(R.id.ib_reg2);
			ib_reg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intentWeb = new Intent(Intent.ACTION_VIEW, 
							Uri.parse(getString(R.string.webdomain)+"/member/registration/isMobileView/1")); 
					intentWeb.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					startActivity(intentWeb);
				}
			});
		}
		
		TextView tv_forget = (TextView)fragmentView.findViewById(R.id.tv_forget);
		tv_forget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentWeb = new Intent(Intent.ACTION_VIEW, 
						Uri.parse(getString(R.string.webdomain)+"/member/forgot-password/isMobileView/1")); 
				intentWeb.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivity(intentWeb);
			}
		});
		
		TextView tv_resend = (TextView)fragmentView.findViewById(R.id.tv_resend);
		tv_resend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentWeb = new Intent(Intent.ACTION_VIEW, 
						Uri.parse(getString(R.string.webdomain)+"/member/resend-email/isMobileView/1")); 
				intentWeb.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivity(intentWeb);
			}
		});

		ImageButton btn_login = (ImageButton)fragmentView.findViewById(R.id.btn_login);
		btn_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadJSON();
			}	
		});
	}
	
	private void loadJSON(){
		MemberJSONParser JSONParser = new MemberJSONParser();
		JSONParser.setOnJSONCompletedListener(new MemberJSONParser.OnJSONCompletedListener() {
			@Override
			public void OnJSONCompleted(MemberData result) {
				dataResult(result);
			}
		});
		JSONParser.setOnJSONFailedListener(new MemberJSONParser.OnJSONFailedListener() {
			@Override
			public void OnJSONFailed(Runnable runnable, Exception e) {
				Commons.LogDebug("OnJSONFailedListener", e.getMessage());
				ShowConnectionErrorDialog(runnable);
			}
		});
		// Three pairs are sent: the email text as userid, the password text as userpw, and the
		// fixed action "login".
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("userid", et_email.getText().toString()));
		nameValuePairs.add(new BasicNameValuePair("userpw", et_pw.getText().toString()));
		nameValuePairs.add(new BasicNameValuePair("action", "login"));
		JSONParser.loadJSON(getString(R.string.url_login), nameValuePairs);
		// Called after the request is started; dataResult calls dataLoaded once the result is
		// applied.
		dataLoading();
	}

	private void dataResult(final MemberData result){
		// The parser's callback is re-posted through the handler so the view changes happen where
		// that handler runs.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (result.getSuccess()){
					try{
						tv_message.setVisibility(View.GONE);
						// The name is set before the id is parsed, so the catch below resets both
						// together.
						StaticValue.member_name = result.getUsername();
						// A non-numeric userid makes parseInt throw; the catch then sets the name
						// to a single space and the id to 0, and still navigates back. For
						// example, userid "42" gives member_id 42.
						StaticValue.member_id = Integer.parseInt(result.getUserid());
						
						if (cb_keep.isChecked()){
							// Only written when the checkbox is ticked and parsing succeeded; the
							// id is stored as text, so 42 is saved as "42".
							SharedPrefsUtil.putValue(getActivity(), "member_id", StaticValue.member_id+"");
							SharedPrefsUtil.putValue(getActivity(), "member_name", StaticValue.member_name);
						}
					}catch(Exception e){
						StaticValue.member_name = " ";
						StaticValue.member_id = 0;
					}
					
					gotoPreviousFragment();
				}else{
					// On failure the fragment stays open and the server's message is shown under
					// the form.
					tv_message.setVisibility(View.VISIBLE);
					tv_message.setText(result.getMessage());
				}
			
				dataLoaded();
			}
		});
	}
}
