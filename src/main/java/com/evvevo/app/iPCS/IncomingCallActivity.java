/*
 * Runs the incoming-call screen. It shows the caller and the local identity from the intent, rings
 * and vibrates unless the call is a waiting call, and finishes with result code 1 or 2 carrying
 * name, number and callRef. A contacts lookup (loader id 1) can replace the shown caller name, and
 * an "update" intent replaces the caller and restarts that lookup. onCreate starts the ringing and
 * onDestroy undoes it, so the audio mode and focus are restored however the screen ends.
 */
package com.evvevo.app.iPCS;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

public class IncomingCallActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, SeekBar.OnSeekBarChangeListener {

    /**
     * Non-null only after ringing or vibration has started; onDestroy stops and clears them.
     */
    MediaPlayer player = null;
    Vibrator vibrator = null;
    String name;
    String number;
    String localName;
    String localNumber;
    /**
     * Returned unchanged in every result so the receiver can tell which call the choice belongs
     * to.
     */
    int callRef = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        name = intent.getStringExtra("name");
        number = intent.getStringExtra("number");
        localName = intent.getStringExtra("localName");
        localNumber = intent.getStringExtra("localNumber");
        // Ring tune 0, 1 and 2 select a raw resource. Any other value keeps the ringtune1 default
        // set below.
        int ringtune = intent.getIntExtra("ringtune", 1);
        boolean vibrate = intent.getBooleanExtra("vibrate", false);
        boolean waiting = intent.getBooleanExtra("waiting", false);
        boolean keyguard = intent.getBooleanExtra("keyguard", false);
        callRef = intent.getIntExtra("callRef", 0);

        Log.i("IncomingCallActivity", "onCreate - keyguard "+(keyguard?"on":"off")+", vibrate "+(!vibrate?"off":"on"));

        // On the lock screen a slider replaces the buttons. It starts centred at 50 of 100, and
        // onStopTrackingTouch decides the result.
        if (keyguard) {
            setContentView(R.layout.activity_incoming_call_locked);
            SeekBar seekBar = findViewById(R.id.seekBar1);
            seekBar.setOnSeekBarChangeListener(this);
            seekBar.setMax(100);
            seekBar.setProgress(50);
        } else {
            setContentView(R.layout.activity_incoming_call);
        }

        // Lets this window be shown above the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        TextView textView = findViewById(R.id.incomingTextView2);
        TextView cliView = findViewById(R.id.incomingTextView3);

        // Falls back to the number when no name was sent; the local identity line below does the
        // same.
        if (name != null && name.length() > 0)
            textView.setText(name);
        else
            textView.setText(number);

        if (localName != null && localName.length() > 0)
            cliView.setText(localName);
        else
            cliView.setText(localNumber);

        // The contact lookup lets a stored name override the one sent, as an update does.
        if (number != null && !number.isEmpty() && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            // Starts the lookup only for a non-empty number with contacts permission;
            // onLoadFinished may then replace the name.
            getSupportLoaderManager().initLoader(1, null, this);
        }

        // Waits 10 ms, vibrates 1000 ms, then pauses 2000 ms. Repeat index 1 loops from the 1000
        // ms entry, giving 1 s on and 2 s off until it is cancelled.
        long[] pattern = {10, 1000, 2000};
        int rawId = R.raw.ringtune1_44100;
        switch (ringtune) {
            case 0:
                rawId = R.raw.ringtune0_44100;
                break;
            case 1:
                rawId = R.raw.ringtune1_44100;
                break;
            case 2:
                rawId = R.raw.ringtune2_44100;
                break;
        }

        // A waiting call gets no ringtone, focus request, mode change or vibration. onDestroy
        // still resets the mode and abandons focus.
        if (!waiting) {
            AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            if (audio != null) {
                // Asks for focus on the ring stream; a refusal is only logged and ringing still
                // goes ahead.
                int ret = audio.requestAudioFocus(audioFocusListener, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN);
                if (ret != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Log.w("IncomingCallActivity", "requestAudioFocus failed");
                }

                Log.d("IncomingCallActivity", "onCreate - AudioManager setMode MODE_RINGTONE");
                audio.setMode(AudioManager.MODE_RINGTONE);
                Log.d("IncomingCallActivity", "onCreate - mode "+audio.getMode());
            }

            // Any failure while opening or preparing the tune is logged, and the screen stays up
            // without sound.
            try {
                AssetFileDescriptor afd = getResources().openRawResourceFd(rawId);
                if (afd != null) {
                    player = new MediaPlayer();
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    // The descriptor is closed once setDataSource has returned, as the player no
                    // longer needs it.
                    afd.close();
                    player.setAudioStreamType(AudioManager.STREAM_RING);
                    player.prepare();
                    player.setLooping(true);
                    // Keeps the device awake and turns the screen on while the tune plays.
                    player.setWakeMode(getBaseContext(), PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE);
                    player.start();
                }
            } catch (Exception e) {
                Log.d("IncomingCallActivity", "Failed to open ringtune file", e);
            }

            if (vibrate) {
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // API 26 and later take a VibrationEffect waveform. Older versions use the pattern
                // overload with the same repeat index.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrator.vibrate(VibrationEffect.createWaveform(pattern, 1));
                else vibrator.vibrate(pattern, 1);
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.i("IncomingCallActivity", "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("IncomingCallActivity", "onPause");
    }

    @Override
    protected void onDestroy() {
        Log.i("IncomingCallActivity", "onDestroy");
        // Vibration and playback are stopped before the mode returns to normal and focus is
        // released.
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        AudioManager audio = (AudioManager)getSystemService(AUDIO_SERVICE);
        if (audio != null) {
            Log.d("IncomingCallActivity", "onDestroy - AudioManager setMode MODE_NORMAL");
            audio.setMode(AudioManager.MODE_NORMAL);
            Log.d("IncomingCallActivity", "onDestroy - mode "+audio.getMode());
            audio.abandonAudioFocus(audioFocusListener);
        }
        super.onDestroy();
    }

    /**
     * Button a finishes with result 2 and button b with result 1. Both send name, number and
     * callRef.
     */
    public void onClick(View v) {
        Log.i("IncomingCallActivity", "onClick");
        switch (v.getId()) {
            case R.id.incomingButtona: {
                Intent intent = new Intent();
                intent.putExtra("name", name);
                intent.putExtra("number", number);
                intent.putExtra("callRef", callRef);
                setResult(2, intent);
                finish();
                break;
            }
            case R.id.incomingButtonb: {
                Intent intent = new Intent();
                intent.putExtra("name", name);
                intent.putExtra("number", number);
                intent.putExtra("callRef", callRef);
                setResult(1, intent);
                finish();
                break;
            }
        }
    }


    /**
     * Ignores focus changes. One shared instance is needed because the same listener has to be
     * passed to both request and abandon.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;

        Log.d("IncomingCallActivity", "onCreateLoader "+Integer.toString(id));

        // Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            Log.d("IncomingCallActivity", "onCreateLoader - no contacts permission");
            return null;
        }

        // Uses the current number field and ignores args, so an update's bundle only matters
        // through the field it has already set.
        if (id == 1 && !number.isEmpty()) {
            // Filter results
            Uri baseUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            String[] projection = new String[] {
                    ContactsContract.PhoneLookup._ID,
                    ContactsContract.PhoneLookup.DISPLAY_NAME
            };

            loader = new CursorLoader(this, baseUri, projection, null, null, null);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.d("IncomingCallActivity", "onLoadFinished "+Integer.toString(loader.getId()));
        // Only the first matching contact is used. An empty result or an exception leaves the
        // current name unchanged. The cursor stays the loader's, which closes it.
        if (loader.getId() == 1) {
            String contactName = "";
            try {
                if (data != null && data.getCount() > 0) {
                    Log.d("IncomingCallActivity", "onLoadFinished - count "+Integer.toString(data.getCount()));
                    // Moves from before the first row onto the first row.
                    data.moveToNext();
                    int columnIndex = data.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
                    contactName = data.getString(columnIndex);
                }
            } catch (Exception e) {
                Log.d("IncomingCallActivity", "onLoadFinished - Exception " + e.getMessage());
            }
            if (!contactName.isEmpty()) {
                Log.d("IncomingCallActivity", "onLoadFinished " + Integer.toString(loader.getId()) + " incoming call name match - " + contactName);
                name = contactName;
                TextView textView = findViewById(R.id.incomingTextView2);
                if (name.length() > 0)
                    textView.setText(name);
                else
                    textView.setText(number);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls see the updated extras.
        setIntent(intent);

        String action = intent.getAction();
        if (action != null) {
            Log.i("IncomingCallActivity", "onNewIntent - action "+action);
            if (action.equals("update")) {
                // An update replaces both caller fields, and the lookup result can then override
                // the new name again.
                name = intent.getStringExtra("name");
                number = intent.getStringExtra("number");
                TextView textView = findViewById(R.id.incomingTextView2);
                if (name != null && name.length() > 0)
                    textView.setText(name);
                else
                    textView.setText(number);
                if (!number.isEmpty() && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("mode", 1);
                    bundle.putString("number", number);
                    bundle.putInt("callId", 0);
                    getSupportLoaderManager().restartLoader(1, bundle, this);
                } else {
                    // Without a usable number or permission, the loader is dropped so that an
                    // earlier lookup can no longer overwrite the updated name.
                    getSupportLoaderManager().destroyLoader(1);
                }
            }
        } else {
            Log.i("IncomingCallActivity", "onNewIntent");
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Releasing at 90 or above snaps to 100 and finishes with result 1, and at 10 or below
        // snaps to 0 with result 2. Anything between returns to 50; for example, releasing at 40
        // leaves the call ringing.
        if (seekBar.getId() == R.id.seekBar1) {
            if (seekBar.getProgress() >= 90) {
                seekBar.setProgress(100);
                Intent intent = new Intent();
                intent.putExtra("name", name);
                intent.putExtra("number", number);
                intent.putExtra("callRef", callRef);
                setResult(1, intent);
                finish();
            } else if (seekBar.getProgress() <= 10) {
                seekBar.setProgress(0);
                Intent intent = new Intent();
                intent.putExtra("name", name);
                intent.putExtra("number", number);
                intent.putExtra("callRef", callRef);
                setResult(2, intent);
                finish();
            } else {
                seekBar.setProgress(50);
            }
        }

    }
}
