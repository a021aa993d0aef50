/*
 * Keeps app state in the private "alarm_pref" shared preferences: the first-launch flag, the list
 * sort mode, the last seen OS release and a one-time rating-request countdown. Each helper opens
 * the preferences itself and writes synchronously with commit. The countdown uses one key for the
 * counter and another for the date of its last change. A missing counter reads as -100
 * (uninitialized), -1 means disabled and 0 means fired. The counter drops at most once per
 * calendar date.
 */
package com.alronix.android.flashalarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;
import java.util.Random;

public class AlarmPreference {
	/*
	 * Shared Preference
	 */
	public static final String PREFERENCE_NAME = "alarm_pref";

	/***************************************************************
	 * アプリケーション起動フラグのためのフィールド定義
	 ***************************************************************/
	public static final String INITIAL_BOOT_KEY_NAME = "initial_boot_key";

	/***************************************************************
	 * 並び順設定のためのフィールド定義
	 ***************************************************************/
	public static final String SORT_SETTING_KEY_NAME = "sort_setting_key";
	/**
	 * INVALID is only the read default for a missing key; getSortSetting replaces it with NO_SORT.
	 */
	public static final int SORT_SETTING_VAL_INVALID   = -1;
	public static final int SORT_SETTING_VAL_NO_SORT   = 0;
	public static final int SORT_SETTING_VAL_TIME_SORT = 1;

	/*************************************************************************************************
	 *  評価依頼カウンター
	 *************************************************************************************************/
	// 適切なタイミングで1度だけ評価依頼を行う。
	// 15回から29回の間でランダムに設定されるカウンタを日付が変わる毎に1回デクリメントし、0に到達した時に行う。

	public static final String SUGGEST_EVALUATION_COUNTER_KEY_NAME = "suggest_evaluation_counter_key";
	/**
	 * The initial counter is MIN plus a random value below MIN, giving 15 to 29.
	 */
	private static final int SUGGEST_EVALUATION_COUNTER_DEFAULT_MIN = 15;
	private static final int SUGGEST_EVALUATION_COUNTER_DEFAULT_MAX = 30;
	public static final int SUGGEST_EVALUATION_COUNTER_FIRED = 0;
	public static final int SUGGEST_EVALUATION_COUNTER_DISABLED = -1;
	public static final int SUGGEST_EVALUATION_COUNTER_INVALID = -100;
    public static final String SUGGEST_EVALUATION_DATE_KEY_NAME = "suggest_evaluation_date_key";
    public static final int SUGGEST_EVALUATION_DATE_INVALID = -1;

	/*
	 * 低電力モード適用アプリに対するアラートの表示状況
	 */
	public static final String LOW_POWER_APP_ALART_KEY_NAME = "low_power_app_alart_key";
	public static final int LOW_POWER_APP_ALART_INVALID = -100;
	public static final int LOW_POWER_APP_ALART_DISABLED = -1;
	public static final int LOW_POWER_APP_ALART_KILLED = 1;
    /**
     * A missing stored release counts as a first run: the current release is saved and false is
     * returned. A different release is overwritten, so true is returned only once per change.
     */
    public static boolean isSystemUpdated(Context context) {
		/*
		 * システムアップデートが発生しているかを保存されているbuild_version_releaseを現在の
		 * リリースバージョンと比較することで判定する。
		 * もし、前回起動時のリリースバージョンが保存さていない場合は、1stブートと判断し
		 * アップデートは発生していないものとして処理する。
		 *  引数: context コンテキスト
		 *  戻り値:
		 *   true  ... システムアップデートが発生していたとみなせる場合
		 *   false ... システムアップデートが発生していはないものとみなせる場合
		 */
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		String storedBuildVersionRelease = pref.getString(BUILD_VERSION_RELEASE_KEY_NAME, BUILD_VERSION_RELEASE_INVALID);
		if (true == storedBuildVersionRelease.equals(BUILD_VERSION_RELEASE_INVALID)) {
			/*
			 *  本設定項目が保存されていない場合はReleaseの保存のみを行う
			 */
			editor.putString(BUILD_VERSION_RELEASE_KEY_NAME, Build.VERSION.RELEASE);
			editor.commit();
			return false;
		} else {
			if (false == storedBuildVersionRelease.equals(Build.VERSION.RELEASE)) {
				editor.putString(BUILD_VERSION_RELEASE_KEY_NAME, Build.VERSION.RELEASE);
				editor.commit();
				return true;
			} else {
				return false;
			}
		}
	}
	public static final String BUILD_VERSION_RELEASE_KEY_NAME = "build_version_release_key";
	public static final String BUILD_VERSION_RELEASE_INVALID = "";

	/***************************************************************
	 * アプリ起動時に通知される定数処理
	 ***************************************************************/
	public static final int INITIAL_BOOT_VAL_FIRST_BOOT = -1;  // アプリの初回起動時(再インストール時含む)
	public static final int INITIAL_BOOT_VAL_BOOTED     = 1;   // アプリ起動済み時

	public static void setBootFlag(Context context){
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putInt(INITIAL_BOOT_KEY_NAME, INITIAL_BOOT_VAL_BOOTED);
		editor.commit();
	}

	/**
	 * A missing key reads as FIRST_BOOT, and setBootFlag is the only writer of this key, so this
	 * returns true until that call.
	 */
	public static boolean isInitialBoot(Context context){
		/*
		 * AlarmList初期起動時に呼び出される。
		 * Preference中のKey INITIAL_BOOT_KEY_NAMEに設定されたFlag値がINITIAL_BOOT_VAL_FIRST_BOOTであれば
		 * 初回起動(も再インストール起動時)の判定とする。
		 */
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, context.MODE_PRIVATE);
		int flagVal = pref.getInt(INITIAL_BOOT_KEY_NAME, INITIAL_BOOT_VAL_FIRST_BOOT);
		return flagVal == INITIAL_BOOT_VAL_FIRST_BOOT;
	}

	/**
	 * A missing value is saved as NO_SORT on the first read, so later reads return the stored
	 * value.
	 */
	public static int getSortSetting(Context context){
		/*
		 * 並び替え方法の取得を行う。
		 * Preference中のKey SORT_SETTING_KEY_NAMEより設定された値を取得する。
		 */
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, context.MODE_PRIVATE);
		int val = pref.getInt(SORT_SETTING_KEY_NAME, SORT_SETTING_VAL_INVALID);
		if (val == SORT_SETTING_VAL_INVALID) {
			setSortSetting(context, SORT_SETTING_VAL_NO_SORT);
			val = SORT_SETTING_VAL_NO_SORT;
		}
		return val;
	}

	public static void setSortSetting(Context context, int sortType){
		/*
		 * 並び替え方法の設定を行う
		 * Preference中のKey SORT_SETTING_KEY_NAMEより設定された値を保存する。
		 */

		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putInt(SORT_SETTING_KEY_NAME, sortType);
		editor.commit();
	}

    /**
     * Only positive counters are decremented, so a fired (0) or disabled (-1) counter is left
     * alone. An uninitialized counter is reset instead of decremented.
     */
    public static void decrementSuggestEvaluationCounter(Context context){
    	/*
         * 高評価依頼のカウントダウンを行う。
         * 最後に計測した日付から日付が変わっている場合
         * Preference中のKey SUGGEST_EVALUATION_COUNTER_KEY_NAMEの値をリロード
         * し、-1する。ただし本カウンタは最初の1度目のみの適用を目的とするため
		 * AlarmPreference::SUGGEST_EVALUATION_COUNTER_FIREDに既に到達している場合
		 * にはデクリメントをしない。
    	 */
        Log.d("sampleapps", "decrementSuggestEvaluationCounter");

        if (isSuggestEvaluationCounterInitialized(context)) {
            int counter = getSuggestedEvaluationCounter(context);
            if (counter > SUGGEST_EVALUATION_COUNTER_FIRED) {
                SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME,
                                                                      context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                int storedDate = pref.getInt(SUGGEST_EVALUATION_DATE_KEY_NAME,
                                             SUGGEST_EVALUATION_DATE_INVALID);
				// The check uses inequality, so any date change, even the clock moving backwards,
				// counts as a new day. For example, a counter of 15 stays 15 on calls the same day
				// and becomes 14 on the first call with another date, which is then saved.
				if (storedDate != getDate()) {
					counter--;
					editor.putInt(SUGGEST_EVALUATION_COUNTER_KEY_NAME, counter);
					Log.d("sampleapps",
						  "DECREMENT: counter = " + counter + " in decrementSuggestEvaluationCounter.");
					editor.putInt(SUGGEST_EVALUATION_DATE_KEY_NAME, getDate());
					editor.commit();
				}
            }
        } else {
			resetSuggestEvaluationCounter(context);
		}
	}

    
	/**
	 * The log reads the counter before any reset, so it can show -100. Only an exact 0 returns
	 * true; -1 after disabling returns false.
	 */
	public static boolean isSuggestEvaluationFired(Context context){
		/*
		 * 高評価依頼のカウントが完了しているか否の問い合わせを行う
		 * 
		 * AlarmListActivity の onCreate 内での分岐処理に利用する。
		 */
		Log.d("sampleapps",
			  "[XXX] isSuggestEvaluationFired: counter=" + getSuggestedEvaluationCounter(context));

		if (false == isSuggestEvaluationCounterInitialized(context)) {
			resetSuggestEvaluationCounter(context);
		}

		if (SUGGEST_EVALUATION_COUNTER_FIRED == getSuggestedEvaluationCounter(context)) {
			return true;
		} else {
			return false;
		}
	}

	private static int getDate(){
		Calendar cal = Calendar.getInstance();
		// Packs the date as year*10000 + month*100 + day, adding 1 because Calendar months start
		// at 0, so two dates compare as single ints.
		return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
	}

	public static int resetSuggestEvaluationCounter(Context context){
		/*
		 * 高評価依頼のカウントを初期化する
		 * 
		 * 15回から29回の間の乱数を初期値として設定し、現在の日付を保存する。
		 */
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		// nextInt(15) yields 0 to 14, so the counter starts between 15 and 29. Today's date is
		// stored with it, so the first decrement waits for a later date.
		int initialCounter = SUGGEST_EVALUATION_COUNTER_DEFAULT_MIN + (new Random()).nextInt(SUGGEST_EVALUATION_COUNTER_DEFAULT_MIN);

		editor.putInt(SUGGEST_EVALUATION_COUNTER_KEY_NAME, initialCounter);

        Log.d("sampleapps", "RESET: initialCounter=" + initialCounter);

        editor.putInt(SUGGEST_EVALUATION_DATE_KEY_NAME, getDate());
		editor.commit();

		return initialCounter;
	}
    

	public static void disableSuggestEvaluationCounter(Context context){
		/*
		 * 最主に依頼ダイアログ表示後処理となるが"評価をしてくれたか"/"しない"を選択させた時に本メソッドが
		 * 呼び出され本メソッドが呼び出された場合には、一切の依頼処理を行わないフラグとして、ここで設定し
		 * たカウンタ値をデクリメントをしても一致することはない-1をセットする。
		 */
        Log.d("sampleapps", "disableSuggestEvaluationCounter");

		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// -1 is not positive, so decrementSuggestEvaluationCounter leaves it unchanged and the
		// zero check in isSuggestEvaluationFired never matches again.
		editor.putInt(SUGGEST_EVALUATION_COUNTER_KEY_NAME, SUGGEST_EVALUATION_COUNTER_DISABLED);
		editor.commit();
	}

	private static boolean isSuggestEvaluationCounterInitialized(Context context){
		/*
		 * 高評価依頼のカウントを初期化している否かの問い合わせを行う
		 */
		return SUGGEST_EVALUATION_COUNTER_INVALID != getSuggestedEvaluationCounter(context);
	}

	/**
	 * Returns -100 when the key has never been written, which
	 * isSuggestEvaluationCounterInitialized treats as uninitialized.
	 */
	private static int getSuggestedEvaluationCounter(Context context){
		/*
		 * 高評価依頼のカウントを取得する
		 */
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, context.MODE_PRIVATE);
		int counter = pref.getInt(SUGGEST_EVALUATION_COUNTER_KEY_NAME,
								  SUGGEST_EVALUATION_COUNTER_INVALID);
		return counter;
	}
}
