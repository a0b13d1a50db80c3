/*
 * Hosts the main screen: a SlidingMenu whose menu pane holds MainLeftFragment and whose content
 * pane starts with BrowseFragment. On creation it finishes the activities SysApplication tracks
 * and then registers itself. Pressing Back twice within two seconds exits the app, and
 * switchContent lets callers replace the content pane.
 */
package com.ralnotia.tab.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.lxh.slidingmenu.lib.SlidingMenu;
import com.ralnotia.main.MainLeftFragment;
import com.ralnotia.tab.R;
import com.ralnotia.tab.browse.BrowseFragment;
import com.ralnotia.utils.SysApplication;
import com.ralnotia.utils.WarnUtils;

public class MainActivity extends FragmentActivity{
	private SlidingMenu menu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Earlier tracked activities are closed first so this one is registered on a fresh list.
		SysApplication.getInstance().finishAllActivity();    
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.slidingmenu_main);

		menu = new SlidingMenu(this);
		menu.setTouchModeAbove(1);
		menu.setShadowWidthRes(R.dimen.slidingmenu_shadow_width);
		menu.setShadowDrawable(R.drawable.slidingmenu_shadow);
		
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		menu.setFadeDegree(0.35f);
		// Replaces the offset set from resources with half the screen width, for example 540 px on
		// a 1080 px wide display.
		menu.setBehindOffset(dm.widthPixels*50/100);
		menu.attachToActivity(this, 1);
		menu.setMode(0);
		
		menu.setContent(R.layout.slidingmenu_content);
		menu.setMenu(R.layout.slidingmenu_menu);
		// The menu fragment receives the SlidingMenu, and BrowseFragment gets a reference to it;
		// pageType 1 is passed through the fragment arguments.
		MainLeftFragment mainLeftFragment = new MainLeftFragment(menu);
		getSupportFragmentManager().beginTransaction().replace(R.id.slidingmenu_menu, mainLeftFragment).commit();
		BrowseFragment browseFragment = new BrowseFragment(menu);
		browseFragment.setLeftSlidingMenu(mainLeftFragment);
		Bundle bundle = new Bundle();
		bundle.putInt("pageType", 1);
		browseFragment.setArguments(bundle);
		
		getSupportFragmentManager().beginTransaction().replace(R.id.slidingmenu_content, browseFragment).commit();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Starts at 0, so the first Back press is always far more than two seconds after it and only
	 * shows the warning.
	 */
	private long lastBackPressTime ;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flage = false;
		if(keyCode == KeyEvent.KEYCODE_BACK) {
            // With presses at 0 ms and 1500 ms, the second press exits; if the second press comes
            // at 2500 ms instead, it shows the warning again and restarts the window.
            if(System.currentTimeMillis() - lastBackPressTime < 2000){
            	SysApplication.getInstance().exit();
            }else{
            	WarnUtils.toast(this, R.string.warn_wether_to_exit);
            }
            lastBackPressTime = System.currentTimeMillis();
            // Back is always consumed, so the default finish never runs; any other key returns
            // false.
            flage = true;
        }
     	return flage;
	}
	
	public void switchContent(final Fragment f) {
		getSupportFragmentManager().beginTransaction().replace(R.id.slidingmenu_content, f).commit();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
        case RESULT_OK:
            switch (requestCode) {
                
                // Request code 16 reads "imgId", which defaults to 0 when absent, and shows it in
                // a toast.
                case 16:
                    int tmpImgId = data.getIntExtra("imgId", 0);
                    Toast.makeText(MainActivity.this,"MainActivity..imgId.." + String.valueOf(tmpImgId) ,Toast.LENGTH_LONG).show();
                    break;

                default:
                    break;
            }
            break;
        default:
            break;
        }

        // The superclass is called after handling so that fragments started for a result still
        // receive it.
        super.onActivityResult(requestCode, resultCode, data);
    }
	
}
