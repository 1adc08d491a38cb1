/*
 * Base activity that fragment-based screens build on. On create it applies the app language, loads
 * the saved login into StaticValue, records the app version and picks a default for the "m3u8"
 * preference. It then offers a loading dialog, alert dialogs and fragment navigation inside
 * R.id.fragmentContainer. Every alert except the update prompt and the exit prompt goes through a
 * shared errorDialogShowing flag: while one is open, further alerts and the loading dialog are
 * skipped. Alert dialogs are built inside handler posts, so callers may call them from background
 * threads. Back presses pop the fragment back stack, or ask to exit when it is empty.
 */
package com.caldato.android.basic;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.caldato.android.R;
import com.caldato.android.element.ExceptionHandler;
import com.caldato.android.element.LoadingDialog;
import com.caldato.android.utils.SharedPrefsUtil;
import com.caldato.android.utils.StaticValue;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MasterFragmentActivity extends FragmentActivity {
    public static final String TAG = MasterFragmentActivity.class.getName();

    /**
     * Created with no Looper argument, so it binds to the thread that constructs the activity, the
     * main thread; the dialog methods post through it to reach the UI thread.
     */
    public Handler handler = new Handler();

    public View mainContainer = null;
    protected LinearLayout footerContainer = null;
    protected LinearLayout menuContainer = null;
    protected LoadingDialog loadingDialog;

    protected boolean canBackWhenLoading = true;

    /**
     * Set true right after an alert is shown and cleared by each of its buttons; because the check
     * and the set both run in posts on the main thread, two alerts never open at once.
     */
    private boolean errorDialogShowing = false;
    private boolean allowBackAction = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any content view is set, so subclasses should call super.onCreate before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Replaces the default handler for every thread in the process, not just this activity.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        loadingDialog = new LoadingDialog(this);

        // Runs before subclasses inflate their layouts, so those layouts resolve strings in the
        // chosen locale.
        checkLanguage();

        // The stored login is read unless a member has logged in during this process.
        if (StaticValue.member_id == 0) try {
            StaticValue.member_name = SharedPrefsUtil.getValue(this, "member_name", "");
            // A stored id that is not a number makes parseInt throw, and the catch block resets
            // the login to id 0.
            StaticValue.member_id = Integer.parseInt(SharedPrefsUtil.getValue(this, "member_id", "0"));
        } catch (Exception e) {
            StaticValue.member_name = " "; //未登入動畫訊息會塞到之前名子 留空白字
            StaticValue.member_id = 0;
        }
        
		PackageInfo pInfo;
		try {
			// If the lookup fails, StaticValue.versionName keeps whatever value it already had.
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			StaticValue.versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Decided only once, while the preference is empty: "on" for API 19 (KitKat) or later
		// unless BRAND equals "htc" exactly, otherwise "off". For example, brand "htc" on API 21
		// gives "off". The comparison is case-sensitive.
		if(SharedPrefsUtil.getValue(this, "m3u8", "").equals("")) {
			String brand = android.os.Build.BRAND; 
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && !brand.equals("htc")) {
				SharedPrefsUtil.putValue(this, "m3u8", "on");				
			} else {
				SharedPrefsUtil.putValue(this, "m3u8", "off");
			}  
		}
    }

    public interface OnWarningOKPressListener {
        public void okPress();
    }

    /**
     * Read only by onWarningOKPressed; ShowConnectionWarningDialog takes its own listener
     * parameter and never reads this field.
     */
    protected OnWarningOKPressListener onWarningOKPressListener = null;

    public void onWarningOKPressed() {
        if (onWarningOKPressListener != null)
            onWarningOKPressListener.okPress();
    }

    /**
     * 檢查Application語言
     * 依使用者目前設置語言做檢查
     */
    private void checkLanguage() {
        // Locale.toString gives values like "zh_TW" or "en_US". Once a locale has been applied,
        // the configuration reports the same string, so later calls skip the block until the
        // system language changes.
        String language = getResources().getConfiguration().locale.toString();
        if (!language.equals(StaticValue.language)) {
            // The "zh_CN" test must come before the plain "zh" test. A device set to "zh_HK" falls
            // to the second branch and defaults to zh_TW, unless a "language" preference is
            // stored.
            if (language.indexOf("zh_CN") == 0)
                StaticValue.language = SharedPrefsUtil.getValue(this, "language", "zh_CN");
            else if (language.indexOf("zh") == 0)
                StaticValue.language = SharedPrefsUtil.getValue(this, "language", "zh_TW");
            else
                StaticValue.language = SharedPrefsUtil.getValue(this, "language", "en_US");

            String[] languageParts = StaticValue.language.split("_");
            // The stored or default language must have the form "xx_YY"; a value with no
            // underscore makes languageParts[1] throw ArrayIndexOutOfBoundsException.
            Locale locale = new Locale(languageParts[0], languageParts[1]);
            // Both the JVM default and the base context's resources are updated, so later
            // getString calls and locale-aware formatting use the chosen language.
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources()
                    .getDisplayMetrics());
        }
    }

    @Override
    protected void onResume() {
        // Runs before super.onResume so that an activity resumed after a system language change
        // re-applies the locale before its fragments resume.
        checkLanguage();
        super.onResume();
    }

    /**
     * 開啟讀取圖示
     */
    public void dataLoading() {
        // Skipped while an alert is open, so the spinner never covers the dialog waiting for the
        // user.
        if (!errorDialogShowing)
            loadingDialog.show();

    }

    /**
     * 關閉讀取圖示
     */
    public void dataLoaded() {
        // Unconditional, so it also closes a spinner that was shown before an alert opened.
        loadingDialog.dismiss();
    }

    public void goActivity(Class<?> cls) {
        Intent i = new Intent().setClass(this, cls);
        startActivity(i);
    }

    /**
     * 版本更新提示對話框
     */

    public void VersionMessageBox(String message) {
        // The builder is filled on the calling thread, but the dismiss and show are posted to the
        // main thread.
        final AlertDialog.Builder ad = new AlertDialog.Builder(this);

        DialogInterface.OnClickListener btnYes = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	String appId = "com.caldato.android";
            	// The market: scheme needs a store app; when no activity handles it, startActivity
            	// throws ActivityNotFoundException and the same page is opened by its web URL
            	// instead.
            	try {
            	    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
            	            .parse("market://details?id=" + appId));
            	    startActivity(intent);
            	} catch (ActivityNotFoundException anfe) {
            	    Intent intent = new Intent(
            	            Intent.ACTION_VIEW,
            	            Uri.parse("http://play.google.com/store/apps/details?id="
            	                    + appId));
            	    startActivity(intent);
            	}
    		}
        };

        // Does nothing; the dialog closes by itself when a button is pressed.
        DialogInterface.OnClickListener btnNo = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        
        ad.setCancelable(false);
        ad.setTitle(getString(R.string.hint));
        ad.setMessage(message);
        ad.setPositiveButton(getString(R.string.update), btnYes);
        ad.setNegativeButton(getString(R.string.ok), btnNo);

        handler.post(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
                ad.show();
            }
        });
    }
    
    public void ShowConnectionErrorDialog(final Runnable runnable) {
        // Retry dialog: OK runs the given task and Cancel hides the loading dialog. A call made
        // while another alert is open is dropped, not queued.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!errorDialogShowing) {
                    AlertDialog.Builder ad = new AlertDialog.Builder(MasterFragmentActivity.this);

                    DialogInterface.OnClickListener posButton = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (runnable != null) {
                                // A fresh single-thread executor runs the retry off the UI thread.
                                // Calling shutdown lets that one task finish but accepts no more,
                                // so the thread ends afterwards.
                                ExecutorService executor = Executors.newSingleThreadExecutor();
                                executor.execute(runnable);
                                executor.shutdown();

                            }
                            errorDialogShowing = false;
                        }
                    };

                    DialogInterface.OnClickListener negButton = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            errorDialogShowing = false;
                            dataLoaded();
                        }
                    };

                    ad.setCancelable(false);
                    ad.setTitle(getString(R.string.failHead));
                    ad.setMessage(getString(R.string.msg_dataFail));
                    ad.setPositiveButton(getString(R.string.ok), posButton);
                    ad.setNegativeButton(getString(R.string.cancel), negButton);
                    ad.show();
                    errorDialogShowing = true;
                }
            }
        });
    }

    /**
     * 播放失敗對話框
     */
    public void ShowConnectionErrorDialog(final String msg) {
        // A null msg throws here. With an empty msg, the retry dialog is posted first and sets the
        // flag, so the player-failure dialog posted next finds it set and is skipped.
        if (msg.equals("")) {
            ShowConnectionErrorDialog((Runnable) null);
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!errorDialogShowing) {
                    AlertDialog.Builder ad = new AlertDialog.Builder(MasterFragmentActivity.this);

                    DialogInterface.OnClickListener posButton = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            errorDialogShowing = false;
                        }
                    };

                    ad.setCancelable(false);
                    ad.setTitle(getString(R.string.fail));
                    // The caller's text is appended straight after the resource message, with no
                    // separator.
                    ad.setMessage(getString(R.string.msg_playerFail) + msg);
                    ad.setPositiveButton(getString(R.string.ok), posButton);
                    ad.show();
                    errorDialogShowing = true;
                }
            }
        });
    }

    /**
     * OK clears the flag and then calls the given listener, if any; Cancel only clears the flag.
     */
    public void ShowConnectionWarningDialog(final String message, final OnWarningOKPressListener onWarningOKPressListener) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!errorDialogShowing) {

                    AlertDialog.Builder ad = new AlertDialog.Builder(MasterFragmentActivity.this);
                    ad.setCancelable(false);
                    ad.setTitle(getString(R.string.warning));
                    ad.setMessage(message);
                    ad.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            errorDialogShowing = false;
                            if (onWarningOKPressListener != null)
                                onWarningOKPressListener.okPress();
                        }
                    });
                    ad.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            errorDialogShowing = false;
                        }
                    });

                    ad.show();
                    errorDialogShowing = true;
                }
            }
        });
    }

    /**
     * Inflated with no parent, so the returned view is unattached; resbg must not be null, because
     * it is unboxed to an int.
     */
    protected View setupTabLayout(Integer resbg, Integer restabstr) {

        // Inflate XML layout.
        LayoutInflater inflater = LayoutInflater.from(this);
        View tabLayout = inflater.inflate(R.layout.tab_layout, null);

        LinearLayout layout = (LinearLayout) tabLayout.findViewById(R.id.tablayout);
        TextView tv = (TextView) tabLayout.findViewById(R.id.textView);

        if (layout != null) {
            layout.setBackgroundResource(resbg);
            tv.setText(restabstr);
        }
        return tabLayout;
    }

    /**
     * A null res keeps the icon that the layout already defines.
     */
    protected View setupTabIcon(Integer res) {

        // Inflate XML layout.
        LayoutInflater inflater = LayoutInflater.from(this);
        View tabLayout = inflater.inflate(R.layout.tab_icon, null);

        ImageView iv = (ImageView) tabLayout.findViewById(R.id.tapicon);

        if (res != null) {
            iv.setImageResource(res);
        }
        return tabLayout;
    }

    /**
     * 設定TabHost的的大小
     * 
     * @param mTabHost
     */
    protected void divideTabWidth(TabHost mTabHost) {
        // 依螢幕寬度平分每個tab的最小寬度
        DisplayMetrics dm = new DisplayMetrics();
        // Each tab gets an equal share of the screen width. For example, 1080 px and 4 tabs give
        // 270 px each; 7 tabs give 154 px, because integer division drops the 2 px remainder. The
        // host needs at least one tab, since a count of 0 throws ArithmeticException.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        TabWidget tabWidget = mTabHost.getTabWidget();
        int count = tabWidget.getChildCount();
        int fixwidth;
        fixwidth = screenWidth / count;

        for (int i = 0; i < count; i++) {
            View tabView = tabWidget.getChildTabViewAt(i);
            tabView.setMinimumWidth(fixwidth);
        }
    }

    /**
     * Unlike replace, add keeps the current fragment under the new one; the back-stack entry lets
     * Back remove it again.
     */
    public void addNewFragment(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.fragmentContainer, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    public void changeFragment(Fragment fragment) {
        changeFragment(fragment, true);
    }

    public void changeFragment(Fragment fragment, boolean slideEffect) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (slideEffect) {
            // The four arguments are enter, exit, pop-enter and pop-exit, so going back plays the
            // right/left pair instead.
            ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right,
                    R.anim.slide_out_left);
        }
        ft.replace(R.id.fragmentContainer, fragment);
        ft.addToBackStack(null);
        // commit is asynchronous and throws IllegalStateException if called after the activity has
        // saved its state.
        ft.commit();
    }

    public void listFragmentGoBack() {
        gotoPreviousFragment();
    }

    public void gotoPreviousFragment() {
        // popBackStack is asynchronous; the previous fragment reappears after the current message
        // finishes. When nothing is left on the stack, the user must confirm before the activity
        // finishes.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            final AlertDialog.Builder ad = new AlertDialog.Builder(this);
            DialogInterface.OnClickListener posButton = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }
            };

            DialogInterface.OnClickListener negButton = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            };

            ad.setCancelable(false);
            ad.setTitle("");
            ad.setMessage(getString(R.string.exitmsg));

            ad.setPositiveButton(getString(R.string.ok), posButton);
            ad.setNegativeButton(getString(R.string.cancel), negButton);

            ad.show();
        }
    }

    public void clearFragmentStack() {
        FragmentManager fm = getSupportFragmentManager();
        // The count is read once, and each popBackStackImmediate removes one entry at once. For
        // example, 3 entries give exactly 3 pops, leaving the fragment that was committed without
        // a back-stack entry.
        int backStackCount = getSupportFragmentManager().getBackStackEntryCount();

        for (int i = 0; i < backStackCount; i++) {
            fm.popBackStackImmediate();
        }
    }

    @Override
    public void onBackPressed() {
        // Replaces the default behaviour, so Back never finishes the activity directly; leaving
        // always goes through gotoPreviousFragment.
        gotoPreviousFragment();
    }

    /**
     * 重新啟動目前的Activity
     * 
     */
    public void refreahActivity() {
        // The same intent, extras included, starts a new instance. Its onCreate runs checkLanguage
        // and the login load again, which picks up changed preferences.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }
}
