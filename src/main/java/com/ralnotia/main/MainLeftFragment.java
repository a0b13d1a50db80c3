/*
 * Builds the left sliding-menu panel: it shows the stored nick name, and each row or search action
 * swaps the main content. Home, browse and join rows build a BrowseFragment with a pageType
 * argument. The search box passes pageType 2 plus the typed keywords. switchFragment hands these
 * fragments to the hosting MainActivity. The About row opens AboutActivity for result; when it
 * returns RESULT_OK, the host activity is closed and LoginActivity is started.
 */
package com.ralnotia.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lxh.slidingmenu.lib.SlidingMenu;
import com.ralnotia.tab.R;
import com.ralnotia.tab.app.ApplicationData;
import com.ralnotia.tab.browse.BrowseFragment;
import com.ralnotia.tab.login.LoginActivity;
import com.ralnotia.tab.login.MainActivity;
import com.ralnotia.utils.Common;
import com.ralnotia.utils.DisplayUtil;

import java.io.File;

public class MainLeftFragment extends BaseFragment {

	private LinearLayout layoutSearch;
	private LinearLayout layoutIJoin;
	private LinearLayout layoutMyBrowse;
	private LinearLayout ll_about;
	private TextView tv_nick_name;
	private EditText et_search;
	/**
	 * Set only by the one-argument constructor; every navigation and search path calls toggle on
	 * it, so it must be non-null before any click.
	 */
	private SlidingMenu menu;
	private LinearLayout layout_home;
	
	public MainLeftFragment(){
	}

	public MainLeftFragment(SlidingMenu menu){
		this.menu = menu;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Inflating with a null parent means the layout's root layout_* attributes are not applied
		// from a container.
		return inflater.inflate(R.layout.my_main_left, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initViews();
		// Read once when the activity is created, so later changes to the nick name show only
		// after the fragment is rebuilt.
		tv_nick_name.setText(ApplicationData.nick_name);
	}

	private void initViews(){
		View v = getView();
		layoutSearch = (LinearLayout)v.findViewById(R.id.layout_Search);
		layoutMyBrowse = (LinearLayout)v.findViewById(R.id.layout_my_browse);
		layoutIJoin = (LinearLayout)v.findViewById(R.id.layout_i_join);
		ll_about = (LinearLayout)v.findViewById(R.id.layout_about);
		tv_nick_name = (TextView)v.findViewById(R.id.nick_name);
		et_search = (EditText)v.findViewById(R.id.et_search);
		layout_home = (LinearLayout)v.findViewById(R.id.layout_my_home);
		
		setEditTextSearchListener();
		
		// Every row routes to the single onClick below, which dispatches on the view id.
		layoutSearch.setOnClickListener(this);
		layoutMyBrowse.setOnClickListener(this);
		layoutIJoin.setOnClickListener(this);
		ll_about.setOnClickListener(this);
		layout_home.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Stays null for About and any unmatched id, so the shared toggle-and-switch step at the
		// end runs only for the BrowseFragment cases.
		Fragment newContent = null;
		switch(v.getId()){
			case R.id.layout_my_home:
				 newContent = new BrowseFragment(menu);
				 Bundle bundle0 = new Bundle();
				 bundle0.putInt("pageType",1);//1表示跳转到首页，2表示刷新右边搜索出来的数据
				 newContent.setArguments(bundle0);
				break;
			case R.id.layout_my_browse:
				 newContent = new BrowseFragment(menu);
				 Bundle bundle = new Bundle();
				 bundle.putInt("pageType",3);//1表示跳转到首页，2表示刷新右边搜索出来的数据,3表示获取我浏览的图片
				 newContent.setArguments(bundle);
				break;
			case R.id.layout_i_join:
				 // An empty bundle is set here, so BrowseFragment gets no pageType (0) for this entry.
				 newContent = new BrowseFragment(menu);
				 newContent.setArguments(new Bundle());
				break;
				
			case R.id.layout_about:
				// Request code 17 is the one onActivityResult acts on; the menu is closed here
				// because newContent stays null on this path.
				startActivityForResult(new Intent(this.getActivity(), AboutActivity.class), 17);
				menu.toggle();
				break;
		}
		if(newContent!=null){
			menu.toggle();	
			switchFragment(newContent);
		}
	}
	
	private void setEditTextSearchListener(){
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action is consumed; returning false for other actions
				// leaves the editor's default handling in place.
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					DisplayUtil.hideKeyboard(context, et_search);
					
					BrowseFragment browseFrgmt = new BrowseFragment(menu);
					Bundle bundle = new Bundle();
					bundle.putInt("pageType", 2);// 1表示跳转到首页，2表示刷新右边搜索出来的数据
					// The current text is passed as-is, even when empty.
					bundle.putString("keyWords", et_search.getText().toString());
					browseFrgmt.setArguments(bundle);
					switchFragment(browseFrgmt);
					menu.toggle();	
					// Cleared after the keywords are copied into the bundle, so the next menu
					// opening shows an empty box.
					et_search.setText("");
					return true;
				}
				return false;
			}
		});
	}

	public void switchFragment(Fragment fragment) {
        // Does nothing when the fragment is detached or hosted by any activity other than
        // MainActivity.
        if (getActivity() != null
                && getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.switchContent(fragment);
        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Both branches finish the host activity and start LoginActivity; the only difference is
		// that an existing config file at Common.configFileName is deleted first.
		if (resultCode == Activity.RESULT_OK) {
			
			switch (requestCode) {
			case 17:

				File mFile = new File(Common.configFileName);
				if(mFile.exists()){
					mFile.delete();
					this.getActivity().finish();
					startActivity(new Intent(this.getActivity(), LoginActivity.class));
				}else{
					this.getActivity().finish();
					startActivity(new Intent(this.getActivity(), LoginActivity.class));
				}
				
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	};
}
