/*
 * Static helpers shared across the app: a billing check that sets CommonValues.adsOn, a single
 * shared TextToSpeech engine set to Japanese, locale selection for resources, the choice of a
 * handwriting recognition model file, and a logcat dump to external storage. The speech helpers
 * share the static tts field and the TTSError and TTSInitialized flags. initTTS clears the flags
 * through TTSShutDown, the engine's init callback sets them, and speak polls them while it waits.
 * Text for an Entry or Word is picked by the speakKanji and speakBrackets settings and passed
 * through cleanString before it is queued.
 */
package com.cyrivio.draico.common;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.cyrivio.draico.jlex.R;
import com.cyrivio.draico.jlex.Word;
import com.cyrivio.draico.jlex.jl_reference.InputRecognizer;
import com.cyrivio.draico.metadata.Entry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class CommonOps
{
    /**
     * Preference key in the JLEX_SETTINGS file, stored as true when the purchase check finds
     * REM_ADS as the first owned item.
     */
    private static final String ADS_OFF = "ads off";
    private static final String TAG = "CommonOps";
    /**
     * One engine serves every speak call; it is null until initTTS runs and becomes null again
     * whenever init fails or the engine is shut down.
     */
    private static TextToSpeech tts;

    /**
     * True when the last init failed or the Japanese language was unavailable; the init callback
     * sets it and TTSShutDown clears it.
     */
    public static boolean TTSError = false;
    /**
     * The init callback sets this to true in every outcome, success or failure, so a waiting speak
     * loop can stop; only TTSShutDown and the stall handling in speakAndWait clear it.
     */
    public static boolean TTSInitialized = false;

    //billing test
    public static ServiceConnection billingCheck(Context context)
    {
        // The cached result is applied first so adsOn is right at once; the service callback later
        // rewrites the cache and applies it again. The returned connection is what the caller
        // passes to unbindService.
        final SharedPreferences sp = context.getSharedPreferences(context.getResources().getString(R.string.JLEX_SETTINGS), 0);

        if (sp.getBoolean(ADS_OFF,false))
            CommonValues.adsOn = false;
        else
            CommonValues.adsOn = true;

        ServiceConnection scon = new ServiceConnection()
        {
            IInAppBillingService mBillService;

            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                mBillService = IInAppBillingService.Stub.asInterface(service);

                try
                {
                    Bundle ownedItems = mBillService.getPurchases(3, context.getPackageName(), "inapp", null);

                    int response = ownedItems.getInt("RESPONSE_CODE");
                    // Only a zero response code updates the cache; any other code keeps the value
                    // stored earlier.
                    if (response == 0)
                    {
                        ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        // Only the first owned SKU is compared, e.g. an owned list [REM_ADS]
                        // stores true, while an empty or null list, or one whose element 0
                        // differs, stores false.
                        if (ownedSkus != null && ownedSkus.size() > 0 && ownedSkus.get(0).equals(context.getResources().getString(R.string.REM_ADS)))
                            sp.edit().putBoolean(ADS_OFF,true).commit();
                        else
                            sp.edit().putBoolean(ADS_OFF,false).commit();
                    }
                } catch (RemoteException e)
                {
                    Log.e("TAG",Log.getStackTraceString(e));
                    Toast.makeText(context, "Problems checking for purchases...",Toast.LENGTH_LONG).show();
                }

                // The stored flag is applied again after the query, so a failed query leaves adsOn
                // at the last stored value.
                if (sp.getBoolean(ADS_OFF,false))
                    CommonValues.adsOn = false;
                else
                    CommonValues.adsOn = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                mBillService = null;
            }
        };

        // Setting the package ties the bind to com.android.vending; calling startService before
        // bindService keeps the service running apart from this binding.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");

        context.startService(serviceIntent);
        context.bindService(serviceIntent,scon, Context.BIND_AUTO_CREATE);

        return scon;
    }

    public static int getCanvasSide(Context context)
    {
        // Converts 280 density-independent pixels to pixels and truncates, e.g. density 2.0 gives
        // 560 and density 1.5 gives 420.
        return (int)(280 * context.getResources().getDisplayMetrics().density);
    }


    /**
     * Any earlier engine is force-closed first, which also clears both flags so speak can observe
     * the new init; set-up then finishes asynchronously in onInit.
     */
    public static void initTTS(final Context cnt) {
        TTSShutDown(true);

        tts = new TextToSpeech(cnt, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // A null engine here counts as a failure, but init is still marked done so waiting
                // callers stop.
                if (tts == null) {
                    TTSError = true;
                    TTSInitialized = true;
                } else if (status == TextToSpeech.SUCCESS) {
                    int result = tts.setLanguage(Locale.JAPANESE);
                    // Only missing data and an unsupported language are handled, and other results
                    // keep the engine. Sound is switched off in the settings, with a toast only if
                    // it had been on, so speak calls without ignoreSoundSwitch skip the engine
                    // afterwards.
                    switch (result)
                    {
                        case TextToSpeech.LANG_MISSING_DATA:
                        case TextToSpeech.LANG_NOT_SUPPORTED:
                            if (SFiles.getSettings().soundEnabled)
                                Toast.makeText(cnt, cnt.getResources().getString(R.string.check_your_tts_settings), Toast.LENGTH_LONG).show();

                            SFiles.getSettings().soundEnabled = false;

                            TTSError = true;
                            tts.shutdown();
                            tts = null;
                            break;
                    }
                    TTSInitialized = true;
                } else {
                    // Any non-success status reports the failure, flags the error and drops the
                    // engine reference.
                    Toast.makeText(cnt, cnt.getResources().getString(R.string.cannot_initialize_tts), Toast.LENGTH_LONG).show();
                    TTSError = true;
                    TTSInitialized = true;
                    tts = null;
                }
            }
        });
    }

    public static void TTSShutDown(boolean force)
    {
        // Releases the engine when forced, or else only when sound is off in the settings; with
        // sound on and force false it does nothing.
        if (tts != null && (force || !SFiles.getSettings().soundEnabled))
        {
            try
            {
                // An IllegalArgumentException from shutdown is swallowed so the reference and
                // flags are still reset.
                tts.shutdown();
            } catch (IllegalArgumentException ignored){}
            tts = null;
            TTSError = false;
            TTSInitialized = false;
        }
    }

    public static void speak(Context context, String text)
    {
        speak(context, text, false);
    }

    public static void speak(Context context, String text, boolean ignoreSoundSwitch)
    {
        // With no engine, this starts one and blocks the calling thread, polling every 100 ms,
        // until init is done. Text is queued behind any speech already pending.
        if (SFiles.getSettings().soundEnabled || ignoreSoundSwitch)
        {
            if (tts == null)
            {
                // i counts sleeps and the loop ends after the 41st, about 4.1 seconds.
                // TTSInitialized is checked before TTSError, so a failed init that set both ends
                // the loop as done.
                int i = 0;
                boolean initialized = false;
                initTTS(context);

                // wait up to ~4 seconds for the engine to initialize
                do {
                    if (TTSInitialized)
                    {
                        initialized = true;
                        break;
                    }
                    i++;

                    if (TTSError)
                    {
                        Log.e(TAG, "TTS Error!");
                        return;
                    }

                    try
                    {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Log.e(TAG,Log.getStackTraceString(e));
                    }
                }
                while (i <= 40);

                if (!initialized)
                    return;

                // initialization may have failed and released the engine
                if (tts == null)
                    return;
            }

            // API 21 and later use the four-argument speak with no params and no utterance id;
            // older versions use the deprecated three-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                tts.speak(text, TextToSpeech.QUEUE_ADD, null, null);
            }
            else
                //noinspection deprecation
                tts.speak(text, TextToSpeech.QUEUE_ADD, null);
        }
    }

    /**
     * The Entry and Word overloads only turn their input into text with getStringFromEntry and
     * then follow the String overloads.
     */
    public static void speak(Context context, Entry e)
    {
        String text = getStringFromEntry(e);
        speak(context, text);
    }

    public static void speak(Context context, Entry e, boolean ignoreSoundSwitch)
    {
        String text = getStringFromEntry(e);
        speak(context, text, ignoreSoundSwitch);
    }

    public static void speak(Context context, Word w)
    {
        String text = getStringFromWord(w);
        speak(context, text);
    }

    public static void speakAndWait(Context context, Word w)
    {
        String text = getStringFromWord(w);
        speakAndWait(context, text);
    }

    public static void speakAndWait(Context context, String text)
    {
        // After queuing, it waits only if sound is on, an engine exists and no error is flagged;
        // ignoreSoundSwitch is not passed on, so with sound off nothing is spoken or waited for.
        speak(context, text);

        // spoke records that isSpeaking was seen true at least once, so the loop waits for speech
        // to start before it waits for it to stop.
        boolean spoke = false;
        int time = 0;
        if (SFiles.getSettings().soundEnabled && tts != null && !TTSError)
        {
            while(true) {
                if (!tts.isSpeaking()
                        && spoke)
                    break;

                time++;

                if (tts.isSpeaking())
                    spoke = true;
                try
                {
                    Thread.sleep(100);
                } catch (Exception e)
                {
                    Log.e(TAG, Log.getStackTraceString(e));
                }

                // If speech has not started after 21 checks, about 2.1 seconds, the engine is shut
                // down and cleared along with its flags, so the next speak call builds a new one.
                if (time > 20 && !spoke)
                {
                    TTSError = false;
                    TTSInitialized = false;
                    tts.shutdown();
                    tts = null;
                    break;
                }
            }
        }
    }

    private static String getStringFromWord(Word w)
    {
        return getStringFromEntry(w.getEntry());
    }

    private static String getStringFromEntry(Entry e)
    {
        String text;

        // Hiragana and katakana entries are always spoken as kana, and so is an entry with an empty
        // kanji field.
        if (SFiles.getSettings().speakKanji)
        {
            if (e.getType() == Entry.TYPE_HIRAGANA || e.getType() == Entry.TYPE_KATAKANA)
                text = "";
            else
                text = e.getKanji();

            if (text.length() == 0)
                text = e.getKana();
        }
        else
            text = e.getKana();

        // Separators and spaces are stripped before the bracket check.
        text = cleanString(text,true);

        // With speakBrackets off, everything from the first "(" onward is cut, but only if a ")"
        // also appears, e.g. "abc(def)" becomes "abc" while "abc(def" is kept.
        if (!SFiles.getSettings().speakBrackets && text.indexOf("(") != -1 && text.indexOf(")") != -1)
            text = text.substring(0,text.indexOf("("));

        return text;
    }

    public static String cleanString(String text, boolean forSpeaking)
    {
        // Removes every occurrence of a fixed set of characters. For speech these are line breaks,
        // tabs, spaces, U+30FB, U+301C, tilde and U+2026; otherwise hyphen, U+3001, U+3002, period
        // and comma are removed too. An empty string is returned unchanged.
        if (text.length() != 0)
            for (int i = 0; i < text.length(); i++)
            {
                if (forSpeaking)
                {
                    char[] charArr = {'\r', '\n', '\t', '\u30FB', '\u301C', '~', ' ', '\u2026'};

                    for (char c: charArr)
                        while (text.contains(""+c))
                            text = text.replace(""+c,"");
                }
                else
                {
                    char[] charArr = {'\r', '\n', '\t', '\u301C', '~', '-', '\u3001', '\u3002','.', ',', ' ', '\u30FB', '\u2026'};

                    for (char c: charArr)
                        while (text.contains(""+c))
                            text = text.replace(""+c,"");
                }
            }

        return text;
    }

    public static Context updateBaseCotextLocale(Context context)
    {
        Locale lc;

        // "ru" maps to ru-RU, the empty string follows the system language through getPrefLocale,
        // and any other value, "en" included, maps to en-US. The JVM default locale changes as
        // well as the resources.
        switch (SFiles.getSettings().curLocale)
        {
            default:
                lc = new Locale("en","US");
                break;
            case "ru":
                lc = new Locale("ru","RU");
                break;
            case "":
                lc = getPrefLocale();
                break;
        }
        Locale.setDefault(lc);

        // On N and later the given context's resources are updated and a new configuration context
        // built from it is returned; older versions return the given context itself.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? updateResourcesLocale(context, lc) : updateResourcesLocaleLegacy(context, lc);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context updateResourcesLocale(Context context,
                                                 Locale locale)
    {
        Configuration configuration = new Configuration();
        configuration.setLocale(locale);
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        return context.createConfigurationContext(configuration);
    }

    private static Context updateResourcesLocaleLegacy(Context context,
                                                       Locale locale)
    {
        Configuration configuration = new Configuration();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            configuration.setLocale(locale);
        else
            configuration.locale = locale;

        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        return context;
    }

    public static Locale curLocale()
    {
        Locale locale;
        // Unlike updateBaseCotextLocale, only "en" and "ru" are fixed here; every other value, the
        // empty string included, follows the system language.
        switch (SFiles.getSettings().curLocale)
        {
            case "en":
                locale = new Locale("en","US");
                break;
            case "ru":
                locale = new Locale("ru","RU");
                break;
            default:
                locale = getPrefLocale();

                break;
        }

        return locale;
    }

    public static Locale realLocale()
    {
        // Reads the system configuration, so the result ignores the app setting and any locale
        // applied to the app's resources.
        return Resources.getSystem().getConfiguration().locale;
    }

    public static Locale getPrefLocale()
    {
        // Russian, Ukrainian and Belarusian system languages map to ru-RU; every other language
        // maps to en-US.
        String lang = Resources.getSystem().getConfiguration().locale.getLanguage();

        Locale locale;

        if (lang.equals("ru") || lang.equals("uk") || lang.equals("be"))
            locale = new Locale("ru","RU");
        else
            locale = new Locale("en","US");

        return locale;
    }

    public static void initInputRecognizer()
    {
        InputRecognizer.finishRecornizer();

        // Each file that does not match the name in the settings sets the path to the first listed
        // model, so the first model is used when no name matches, and a match overwrites that and
        // returns. The path is BASE_RMODELS plus the name plus ".model".
        ArrayList<String> mdls = InputRecognizer.getModelFileList();
        try
        {
            if (mdls != null)
                for (String file : mdls)
                {
                    if (SFiles.getSettings().recognitionModelFile.equals(file))
                    {
                        InputRecognizer.setPath(CommonValues.BASE_RMODELS + file + ".model");
                        return;
                    }
                    else
                        InputRecognizer.setPath(CommonValues.BASE_RMODELS + mdls.get(0) + ".model");
                }
        }catch (Exception e)
        {
            Log.e(TAG,Log.getStackTraceString(e));
            // On any exception during the search, the first model is used.
            InputRecognizer.setPath(CommonValues.BASE_RMODELS + mdls.get(0) + ".model");
        }
    }

    public static void dumpLogs(@NonNull String type)
    {
        // Creates data and data/Jlex under external storage if they are absent, but nothing is
        // written unless data/Jlex/Logs already exists.
        File dataDir = new File(Environment.getExternalStorageDirectory() + "/data");
        //noinspection ResultOfMethodCallIgnored
        if (!dataDir.exists()) dataDir.mkdir();
        File bDir = new File(Environment.getExternalStorageDirectory() + "/data/Jlex");
        //noinspection ResultOfMethodCallIgnored
        if (!bDir.exists()) bDir.mkdir();
        File lDir = new File(Environment.getExternalStorageDirectory() + "/data/Jlex/Logs");

        if (!lDir.exists())
            return;

        File pDir = new File(Environment.getExternalStorageDirectory() + "/data/Jlex/Logs/" + type);
        //noinspection ResultOfMethodCallIgnored
        if (!pDir.exists()) pDir.mkdir();
        // Each dump goes to a per-type subfolder, in a file named "log" plus
        // day.month.year-hour:minute:second and ".txt".
        File logToDump = new File(Environment.getExternalStorageDirectory() + "/data/Jlex/Logs/" + type + "/" + "log" + DateFormat.format("dd.MM.yy-HH:mm:ss", Calendar.getInstance().getTime()) + ".txt");

        try
        {
            // logcat writes every buffer to that file in brief format at D level for tags matching
            // com.cyrivio.draico.*; exec starts it and does not wait for it.
            String lcString =  "logcat -f " + logToDump + " -b all -v brief com.cyrivio.draico.*:D";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                Runtime.getRuntime().exec("su");

            Runtime.getRuntime().exec(lcString);
        }
        catch (IOException e)
        {
            Log.e(TAG,Log.getStackTraceString(e));
        }
    }
}
