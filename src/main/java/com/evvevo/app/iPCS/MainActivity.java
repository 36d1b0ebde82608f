/*
 * Main screen of a VoIP phone client: a five-tab UI (favourites, history, contacts, calls,
 * settings) that drives a bound Partner service and mirrors its state. The activity binds to
 * Partner in onCreate; once onServiceConnected stores the service, Partner reports back through
 * the PartnerActivity callbacks (incomingCall, callConnected, removeCall, updateHistory and so
 * on), and the activity forwards user actions to it. Call state lives in four shared fields
 * (currentCall, heldCall, incomingCall, waitingCall), and each call-related method re-shows one of
 * four stacked panels (dial pad, one-call, two-call, keypad) to match them. Settings flow both
 * ways between SharedPreferences and the service: UpdateSetting pushes local edits out and
 * settingChanged writes server-side changes back. Two cursor loaders read the device contacts
 * provider: id 0 for the phone contacts list and id 1 for number-to-name lookups.
 */
package com.evvevo.app.iPCS;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.evvevo.partnerlibrary.CallRecord;
import com.evvevo.partnerlibrary.Contact;
import com.evvevo.partnerlibrary.Message;
import com.evvevo.partnerlibrary.MyLog;
import com.evvevo.partnerlibrary.Partner;
import com.evvevo.partnerlibrary.PartnerActivity;
import com.evvevo.partnerlibrary.SpeedDial;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own click, loader, preference-change, Partner and preference-navigation
 * callback, and publishes itself in the static mainActivity field so nested classes, timer tasks
 * and the settings fragment can reach it.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, SharedPreferences.OnSharedPreferenceChangeListener, PartnerActivity, PreferenceFragmentCompat.OnPreferenceStartFragmentCallback
{
	/**
	 * Request codes for the permission chain: RECORD_AUDIO is asked first, its result asks for
	 * CALL_PHONE, and that result asks for READ_CONTACTS, each step asking only if the permission
	 * is still missing.
	 */
	static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1;
	static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 2;
	static final int MY_PERMISSIONS_REQUEST_PHONE = 3;

	/**
	 * Set true in onStart and false in onStop.
	 */
	boolean activityStarted = false;
	/**
	 * Backing list of systemContactsAdapter; updateContacts clears and refills this same list
	 * object, so the adapter never needs a new reference.
	 */
	List<Contact> contacts = new ArrayList<Contact>();
	BadgeView historyBadge;
	BadgeView dndBadge;
	ListView favouritesListView;
	FavouriteArrayAdapter favouritesAdapter;
	ListView historyListView;
	HistoryArrayAdapter historyAdapter;
	ListView contactsListView;
	ContactsArrayAdapter systemContactsAdapter;
	/**
	 * Created lazily by onLoadFinished on the first non-null loader-0 cursor; stays null until
	 * then, so phone-contacts mode shows an empty list until the first load completes.
	 */
	PhoneContactsAdapter phoneContactsAdapter;

	SettingsFragment settingsFragment = null;

	LinearLayout contactsSearchBar;
	Button contactsSystemButton;
	Button contactsPhoneButton;
	LinearLayout dialPad;
	LinearLayout oneCall;
	LinearLayout twoCall;
	LinearLayout keyPad;

	/**
	 * Contacts view mode: 0 shows nothing, 1 shows the server contacts held by Partner, 2 shows
	 * the device contacts from loader 0; the same values are saved in onPause and restored in
	 * onCreate.
	 */
	int contactsMode = 0;
	/**
	 * History filter mode: 1 shows every message, 2 shows only unanswered messages that are not of
	 * type voiceOut; 0 disables both filter buttons.
	 */
	int historyMode = 0;
	/**
	 * Id of the tab that was current before the latest change; onTabChanged reads it before
	 * overwriting it, so it can act on the tab being left.
	 */
	String currentTab = "";

	String versionName = null;
	int versionCode = 0;
	TabHost tabHost;
	boolean enabled = false;
	String serverAddress;
	String user;
	String password;
	/**
	 * Default used when the stored port string is empty or cannot be parsed.
	 */
	int serverPort = 5000;
	boolean secure = true;
	boolean wifiOnly = true;
	/**
	 * Cached copies of the service's connection status and local address, kept so SettingsFragment
	 * can show them when it is first built.
	 */
	String connectionStatus = "";
	String localAddress = "N/A";
	boolean vibrate = false;
	/**
	 * Set from the server-side "callSelect" setting; buttona is offered on the idle dial pad only
	 * when this and userBlf are both true.
	 */
	boolean callselect = false;

	/**
	 * The call shown on the calls tab and the one controls act on; may also be a call still
	 * ringing.
	 */
	CallRecord currentCall = null;
	/**
	 * A second call put aside while currentCall is active; with both set, the two-call panel is
	 * shown and no further outgoing call is started.
	 */
	CallRecord heldCall = null;
	/**
	 * Call whose IncomingCallActivity (request code 1) is open; cleared when that activity returns
	 * in onActivityResult.
	 */
	CallRecord incomingCall = null;
	/**
	 * A call that arrived while another was current; Partner is told call waiting is on while this
	 * is set.
	 */
	CallRecord waitingCall = null;

	boolean mute = false;
	boolean speaker = false;
	boolean conferenced = false;
	/**
	 * Set by updateBlfState for the "bz" target.
	 */
	boolean userBlf = false;

	/**
	 * Holds at most one tone player: playTone releases the previous one before creating another,
	 * and the completion listener releases it when a tone ends.
	 */
	MediaPlayer mediaPlayer = null;
	TextView tv1;
	TextView numberText;
	TextView detailText;

	String systemContactSearch = "";
	String phoneContactSearch = "";

	/**
	 * Runs UpdateDuration once per second while a call's duration is being shown; null means no
	 * timer, and call methods test for null before creating one so only one runs.
	 */
	Timer durationTimer;
	/**
	 * Toggles the favourites flash state once per second while Partner reports ringing; started
	 * and stopped by updateFavourites.
	 */
	Timer flashTimer;

	/**
	 * Set when the service connection completes and cleared in onDestroy; many methods dereference
	 * it, so they rely on being reached only after binding.
	 */
	private Partner partner;
	public static MainActivity mainActivity = null;

	/**
	 * Indexed by digit - '0' in playTone, so entries 0 to 9 must stay in digit order; star and
	 * hash are looked up directly rather than through this array.
	 */
	int[] dtmfTone = {
		R.raw.dtmf_0,
		R.raw.dtmf_1,
		R.raw.dtmf_2,
		R.raw.dtmf_3,
		R.raw.dtmf_4,
		R.raw.dtmf_5,
		R.raw.dtmf_6,
		R.raw.dtmf_7,
		R.raw.dtmf_8,
		R.raw.dtmf_9,
		R.raw.dtmf_star,
		R.raw.dtmf_hash
	};

	/**
	 * Cleared in removeCall when it matches the removed call.
	 */
	CallRecord lookupCall = null;
	/**
	 * True from presentIncomingCall until onActivityResult for request code 1; updateCallDetails
	 * uses it to choose between refreshing the incoming screen and refreshing the calls tab.
	 */
	boolean incomingCallActivityOpen = false;
	/**
	 * Group shown in the favourites list; empty means the top level.
	 */
	String currentFavouriteGroup = "";

	/**
	 * Non-null while a background name-resolution pass over the history is running, which stops
	 * updateHistory from starting a second one.
	 */
	Thread historyUpdateThread = null;
	/**
	 * Shallow copy of partner.messages taken by each updateHistory call; the Message objects
	 * themselves are shared with the service's list.
	 */
	ArrayList<Message> historyList = null;

	/**
	 * These two lists are handed to the favourites and history adapters once, in
	 * onServiceConnected, and are afterwards cleared and refilled in place by filterFavourites and
	 * filterHistory.
	 */
	List<SpeedDial> filteredSpeeddials = new ArrayList<>();
	List<Message> filteredHistory = new ArrayList<>();

	/**
	 * Arguments of the most recently created loader-1 lookup; onLoadFinished reads the number from
	 * it when no device contact matches.
	 */
	Bundle lookupBundle = null;

	/**
	 * Opens a nested preference screen: the fragment class named by the preference is built
	 * through the fragment factory, given the preference's extras, and swapped into the settings
	 * tab container with a back-stack entry so Back returns to the previous screen. Returning true
	 * tells the preference library the navigation is handled.
	 */
	@Override
	public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
		Bundle args = pref.getExtras();
		final Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(
				getClassLoader(),
				pref.getFragment());
		fragment.setArguments(args);
		fragment.setTargetFragment(caller, 0);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.tab5, fragment)
				.addToBackStack(null)
				.commit();
		return true;
	}

	/**
	 * Settings screen placed in the settings tab; it reads the current values through the static
	 * mainActivity, and when that is null the preferences keep the summaries from the XML.
	 */
	public static class SettingsFragment extends PreferenceFragmentCompat {
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			Log.d("SettingsFragment", "onCreatePreferences - rootKey:"+rootKey);
			// The rootKey lets the same XML serve nested screens, inflating only the subtree under
			// that key.
			setPreferencesFromResource(R.xml.preferences, rootKey);

			if (mainActivity != null) {
				Preference p = findPreference("version");
				if (p != null) {
					p.setTitle("Version: " + mainActivity.versionName + " (" + mainActivity.versionCode + ")");
				}
				p = findPreference("server");
				if (p != null) {
					p.setSummary(mainActivity.serverAddress);
				}
				p = findPreference("extension");
				if (p != null) {
					p.setSummary(mainActivity.user);
				}
				p = findPreference("status");
				if (p != null) {
					p.setSummary(mainActivity.connectionStatus);
				}
				p = findPreference("address");
				if (p != null) {
					p.setSummary(mainActivity.localAddress);
				}
			}
		}
	}

	/**
	 * Called for any change to the default preferences while the listener is registered (onResume
	 * to onPause); UpdateSetting applies the change to the activity and service first, then the
	 * server and extension summaries are refreshed because those preferences display their current
	 * values.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s)
	{
		Log.i("Preferences", "onSharedPreferenceChanged - "+s);
		UpdateSetting(sharedPreferences, s);
		if (settingsFragment != null) {
			switch (s)
			{
			case "serverAddress":
				Preference p = settingsFragment.findPreference("server");
				if (p != null) {
					p.setSummary(sharedPreferences.getString("serverAddress", ""));
				}
				break;
			case "username":
				p = settingsFragment.findPreference("extension");
				if (p != null) {
					p.setSummary(sharedPreferences.getString("username", ""));
				}
				break;
			}
		}
	}

	/**
	 * Continues the permission chain started by checkPermissions. For contacts, a grant restarts
	 * loader 0 with an empty filter, because onCreate only starts that loader when the permission
	 * was already held. For audio and phone the outcome is not examined; the handler just asks for
	 * the next missing permission. Example with nothing granted: onCreate asks RECORD_AUDIO, its
	 * result asks CALL_PHONE, that result asks READ_CONTACTS, and granting that starts the
	 * contacts list.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case MY_PERMISSIONS_REQUEST_READ_CONTACTS: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Bundle args = new Bundle();
				args.putInt("mode", 0);
				args.putString("filter", "");
				getSupportLoaderManager().restartLoader(0, args, this);
			}
			return;
		}
		case MY_PERMISSIONS_REQUEST_RECORD_AUDIO: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			}
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_PHONE);
			}
			else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
			}
			return;
		}
		case MY_PERMISSIONS_REQUEST_PHONE: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			}
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
			}
			return;
		}
		}
	}

	/**
	 * Asks for only the first missing permission; the rest are requested one at a time from
	 * onRequestPermissionsResult.
	 */
	public void checkPermissions() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
		}
		else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_PHONE);
		}
		else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Log.i("MainActivity", "onCreate");
		Log.i("MainActivity", "Android version: SDK " + Build.VERSION.SDK_INT + " RELEASE: " + Build.VERSION.RELEASE);

		// Published before the settings fragment and loaders are created, since both read the
		// static reference.
		mainActivity = this;

		int currentTabIndex = 0;
		boolean dnd = false;

		Resources res = getResources();

		// Version name and code are shown in the settings "version" entry and passed to Partner
		// when it is first configured.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			if (info != null)
			{
				versionCode = info.versionCode;
				versionName = info.versionName;
			}
		}
		catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		checkPermissions();

		try {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			enabled = sharedPreferences.getBoolean("enabled", false);
			serverAddress = sharedPreferences.getString("serverAddress", "");
			// The port is stored as a string and parsed with Integer.decode: "5061" gives 5061,
			// while "" or "abc" leave the default 5000. Decode also accepts hex such as "0x13C5"
			// and reads a leading 0 as octal.
			String port = sharedPreferences.getString("serverPort", "5000");
			serverPort = 5000;
			if (port.length() > 0) {
				try {
					serverPort = Integer.decode(port);
				} catch (NumberFormatException e) {
				}
			}
			user = sharedPreferences.getString("username", "");
			password = sharedPreferences.getString("password", "");
			secure = sharedPreferences.getBoolean("secure", true);
			wifiOnly = sharedPreferences.getBoolean("wifiOnly", true);
			vibrate = sharedPreferences.getBoolean("vibrate", false);
			// A stored mode of 0 is raised to 1, so the restored screen shows the server contacts
			// and all history rather than an empty view.
			contactsMode = sharedPreferences.getInt("contactsMode", 1);
			if (contactsMode == 0) {
				contactsMode = 1;
			}
			historyMode = sharedPreferences.getInt("historyMode", 1);
			if (historyMode == 0) {
				historyMode = 1;
			}
			dnd = sharedPreferences.getBoolean("dnd", false);
			currentTabIndex = sharedPreferences.getInt("currentTab", 0);
			Log.i("MainActivity", "oncreate - Settings: "+user+"@"+serverAddress+":"+serverPort);
			Log.d("MainActivity", "onCreate - contactsMode "+contactsMode);

		} catch (Exception e) {
			Log.e("MainActivity", "onCreate - SharedPreferences exception "+e.getMessage());
		}

		tabHost = findViewById(R.id.tabhost);
		tabHost.setup();

		// The listener runs before currentTab is updated, so currentTab names the tab being left.
		// Leaving contacts hides the soft keyboard; leaving history clears the missed-call count
		// and refreshes the badge.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String tabId)
			{
				Log.i("MainActivity", "onTabChanged to "+tabId);
				if (currentTab.equals("contacts")) {
					Log.i("MainActivity", "onTabChanged - hiding keyboard");
					EditText searchText = findViewById(R.id.text_search);
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null)
					{
						imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
					}
				}
				else if (currentTab.equals("history")) {
					if (partner != null) {
						partner.clearMissedCalls();
					}
					updateBadges();
				}
				currentTab = tabId;
			}
		});

        // Tabs are added in the order favourites, history, contacts, calls, settings;
        // setCurrentTab(3) elsewhere means the calls tab, 1 history and 0 favourites.
        TabHost.TabSpec favouritesSpec = tabHost.newTabSpec("favorites");
        favouritesSpec.setIndicator(res.getString(R.string.tab_favourites), res.getDrawable(R.drawable.favourites));
		favouritesSpec.setContent(R.id.tab1);
		tabHost.addTab(favouritesSpec);
		favouritesListView = findViewById(R.id.listView1);
		// Favourites entries are dispatched by shortcode and number: "GH:" or "GRPHDR:" headers
		// switch the group filter to the text after the first colon (the Back entry's bare "GH:"
		// gives "" and returns to the top level), "debug" opens DebugActivity, "slot" numbers park
		// or pick up, "mct" and "http:" numbers do nothing here, and any other non-empty number is
		// either picked up (BLF bit 0 set) or dialled.
		AdapterView.OnItemClickListener favouritesClickListener = new AdapterView.OnItemClickListener()
        {
            @Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id)
            {
				SpeedDial speedDial = (SpeedDial)l.getItemAtPosition(position);
				if (speedDial == null) {
					return;
				}
				Log.i("MainActivity", "SpeedDial "+speedDial.name+" "+speedDial.number);
				if (speedDial.shortcode.startsWith("GH:") || speedDial.shortcode.startsWith("GRPHDR:")) {
					// Set new group filter
					int pos = speedDial.shortcode.indexOf(':')+1;
					currentFavouriteGroup = speedDial.shortcode.substring(pos);
					Log.i("MainActivity", "group filter '"+currentFavouriteGroup+"'");
					updateFavourites();
				}
				else if (speedDial.shortcode.contentEquals("debug")) {
					Intent intent = new Intent(mainActivity, DebugActivity.class);
					mainActivity.startActivityForResult(intent, 0);
				}
				else if (speedDial.number.startsWith("slot")) {
					// The slot number follows the "slot" prefix; numbers at or above
					// partner.parkOffset are shifted by partner.parkBase. With parkOffset 10 and
					// parkBase 100, "slot12" becomes 112 while "slot3" stays 3.
					int slot = Integer.parseInt(speedDial.number.substring(4));
					if (slot >= partner.parkOffset) {
						slot += partner.parkBase;
					}
					if (speedDial.status != 0) {
						// Slot is occupied
						pickupFromSlot(slot);
					}
					else {
						parkInSlot(slot);
					}
				}
				else if (speedDial.number.startsWith("mct")) {
				}
				else if (speedDial.number.startsWith("http:")) {
				}
				else if (speedDial.number.length() > 0) {
					if ((speedDial.blfState & 1) != 0) {
						pickupFromSpeedDial(speedDial);
					}
					else {
						Log.i("MainActivity", "onItemClick - calling "+speedDial.name);
						outgoingCall(speedDial.number);
					}
				}
            }
        };
		favouritesListView.setOnItemClickListener(favouritesClickListener);

        TabHost.TabSpec historySpec = tabHost.newTabSpec("history");
        historySpec.setIndicator(res.getString(R.string.tab_history), res.getDrawable(R.drawable.history));
		historySpec.setContent(R.id.tab2);
		tabHost.addTab(historySpec);
		historyListView = findViewById(R.id.historyListView);
		// Copies the message fields into extras for HistoryDetailActivity under request code 3;
		// onActivityResult then handles result 1 (call back), 2 (listen) and 3 (delete).
		AdapterView.OnItemClickListener historyClickListener = new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id)
			{
				if (mainActivity == null) {
					return;
				}
				Message message = (Message)l.getItemAtPosition(position);
				if (message == null) {
					return;
				}
				Log.i("MainActivity", "Message " + message.name + " " + message.number);
				Bundle b = new Bundle();
				b.putString("name", message.name);
				b.putString("number", message.number);
				b.putString("id", message.id);
				b.putString("state", message.state);
				b.putBoolean("answered", message.answered);
				b.putString("type", message.type);
				b.putString("datetime", message.datetime);
				b.putString("datetime2", message.datetime2);
				b.putString("mailbox", message.mailbox);
				b.putString("guid", message.guid);
				Intent intent = new Intent(mainActivity, HistoryDetailActivity.class);
				intent.putExtras(b);
				mainActivity.startActivityForResult(intent, 3);
			}
		};
		historyListView.setOnItemClickListener(historyClickListener);

		TabHost.TabSpec contactsSpec = tabHost.newTabSpec("contacts");
		contactsSpec.setIndicator(res.getString(R.string.tab_contacts), res.getDrawable(R.drawable.contacts));
		contactsSpec.setContent(R.id.tab3);
		tabHost.addTab(contactsSpec);
		contactsSearchBar = findViewById(R.id.contactSearchLayout);
        contactsListView = findViewById(R.id.contactsListView);
		contactsSystemButton = findViewById(R.id.contactsSystemButton);
		contactsPhoneButton = findViewById(R.id.contactsPhoneButton);
		EditText searchText = findViewById(R.id.text_search);
		// Each edit runs contactSearch with the full text. setContactsMode also calls setText,
		// which triggers this watcher, so switching modes reruns the search for the restored text.
		searchText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				Log.i("MainActivity", String.format("afterTextChanged - %s", s.toString()));
				contactSearch(s.toString());
			}
		});
		// Returning false leaves the editor action unconsumed, so the keyboard's default handling
		// still runs; the listener only logs.
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (event == null)
				{
					Log.i("MainActivity", String.format("onEditorAction - action %d", actionId));
				}
				else
				{
					Log.i("MainActivity", String.format("onEditorAction - action %d, event %s", actionId, event.toString()));
				}
				return false;
			}
		});
		// In mode 1 the list items are Contact objects; in mode 2 the cursor adapter returns its
		// cursor moved to the clicked row, from which the lookup key (as "id") and display name
		// are read. ContactDetailActivity returns under request code 2, and a returned number is
		// dialled.
		AdapterView.OnItemClickListener contactsClickListener = new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id)
			{
				if (mainActivity == null) {
					return;
				}
				Bundle b = null;
				if (contactsMode == 1) {
					Contact contact = (Contact)l.getItemAtPosition(position);
					Log.i("MainActivity", "Contact "+contact.name+" "+contact.number);
					b = new Bundle();
					b.putString("name", contact.name);
					b.putString("description", contact.description);
					b.putString("company", contact.company);
					b.putString("number", contact.number);
					b.putString("home", contact.home);
					b.putString("mobile", contact.mobile);
					b.putString("spare1", contact.spare1);
					b.putString("spare2", contact.spare2);
					b.putString("mail", contact.mail);
				}
				else if (contactsMode == 2) {
					Cursor cursor = (Cursor)l.getAdapter().getItem(position);
					if (cursor != null) {
						int index = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
						b = new Bundle();
						b.putString("id", cursor.getString(index));
						index = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
						b.putString("name", cursor.getString(index));
					}
				}
				if (b != null) {
					Intent intent = new Intent(mainActivity, ContactDetailActivity.class);
					intent.putExtras(b);
					mainActivity.startActivityForResult(intent, 2);
				}
			}
		};
		contactsListView.setOnItemClickListener(contactsClickListener);

		TabHost.TabSpec callsSpec = tabHost.newTabSpec("calls");
        callsSpec.setIndicator(res.getString(R.string.tab_calls), res.getDrawable(R.drawable.keypad));
		callsSpec.setContent(R.id.tab4);
		tabHost.addTab(callsSpec);

		LinearLayout dialPadPlaceholder = findViewById(R.id.placeholder_dialpad);
		LayoutInflater inflater = getLayoutInflater();
		// LayoutInflater.inflate with a root attaches the layout to that root and returns the
		// root, so dialPad, oneCall, twoCall and keyPad are the placeholder containers themselves;
		// changing their visibility switches between the stacked panels.
		dialPad = (LinearLayout)inflater.inflate(R.layout.dialpad, dialPadPlaceholder);

		// Initial idle layout: buttona hidden, buttonb and buttonc shown.
		ImageButton a = findViewById(R.id.buttona);
		a.setVisibility(View.INVISIBLE);
		ImageButton b = findViewById(R.id.buttonb);
		b.setVisibility(View.VISIBLE);
		ImageButton c = findViewById(R.id.buttonc);
		c.setVisibility(View.VISIBLE);

		LinearLayout oneCallPlaceholder = findViewById(R.id.placeholder_one_call);
		oneCall = (LinearLayout)inflater.inflate(R.layout.one_call, oneCallPlaceholder);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		oneCall.setLayoutParams(params);
		oneCall.setVisibility(View.INVISIBLE);
		// Hold and keypad stay disabled until callConnected enables them for a connected call.
		ImageButton ocb;
		ocb = findViewById(R.id.oneCallButton1);	// Mute
		ocb.setEnabled(true);
		ocb = findViewById(R.id.oneCallButton2);	// Speaker
		ocb.setEnabled(true);
		ocb = findViewById(R.id.oneCallButton3);	// Hold
		ocb.setEnabled(false);
		ocb = findViewById(R.id.oneCallButton4);	// Keypad
		ocb.setEnabled(false);

		LinearLayout twoCallPlaceholder = findViewById(R.id.placeholder_two_call);
		twoCall = (LinearLayout)inflater.inflate(R.layout.two_call, twoCallPlaceholder);
		params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		twoCall.setLayoutParams(params);
		twoCall.setVisibility(View.INVISIBLE);
		// Only mute and speaker work before a call connects; the other two-call actions are
		// enabled in callConnected.
		ImageButton tcb;
		tcb = findViewById(R.id.twoCallButton1);	// Mute
		tcb.setEnabled(true);
		tcb = findViewById(R.id.twoCallButton2);	// Keypad
		tcb.setEnabled(false);
		tcb = findViewById(R.id.twoCallButton3);	// Speaker
		tcb.setEnabled(true);
		tcb = findViewById(R.id.twoCallButton4);	// Conference
		tcb.setEnabled(false);
		tcb = findViewById(R.id.twoCallButton5);	// Toggle
		tcb.setEnabled(false);
		tcb = findViewById(R.id.twoCallButton6);	// Transfer
		tcb.setEnabled(false);

		tv1 = findViewById(R.id.textView1);
		// numberText shows the digits being dialled or the current party; detailText shows a
		// looked-up name, or the call duration during a call.
		numberText = findViewById(R.id.textView2);
		detailText = findViewById(R.id.textView3);

		LinearLayout keyPadPlaceholder = findViewById(R.id.placeholder_keypad);
		keyPad = (LinearLayout)inflater.inflate(R.layout.keypad, keyPadPlaceholder);
		params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		keyPad.setLayoutParams(params);
		keyPad.setVisibility(View.INVISIBLE);

        TabHost.TabSpec settingsSpec = tabHost.newTabSpec("settings");
        settingsSpec.setIndicator(res.getString(R.string.tab_settings), res.getDrawable(R.drawable.settings));
		settingsSpec.setContent(R.id.tab5);
		tabHost.addTab(settingsSpec);

		// The fragment reference is kept so onSharedPreferenceChanged, settingChanged and
		// updateConnectionStatus can update preference summaries and values later.
		settingsFragment = new SettingsFragment();

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.tab5, settingsFragment).commit();

		TabWidget tabWidget = findViewById(android.R.id.tabs);
		// historyBadge shows new messages plus missed calls (see updateBadges). dndBadge shows the
		// DND label while do-not-disturb is on.
		historyBadge = new BadgeView(this, tabWidget, 1);
		historyBadge.setText("0");
		dndBadge = new BadgeView(this, tabWidget, 4);
		dndBadge.setText(getString(R.string.tab_label_dnd));
		if (dnd) {
			dndBadge.show();
		}

		// Restores the tab saved by onPause.
		tabHost.setCurrentTab(currentTabIndex);

		// Loader 0 is started here only when the permission is already held; otherwise
		// onRequestPermissionsResult starts it after a grant.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
			Log.d("MainActivity", "onCreate - initLoader");
			Bundle args = new Bundle();
			args.putInt("mode", 0);
			args.putString("filter", "");
			getSupportLoaderManager().initLoader(0, args, MainActivity.mainActivity);
		}

		// Long-pressing numberText opens the Copy/Paste menu built in onCreateContextMenu.
		registerForContextMenu(numberText);

		doBindService();

		Intent intent = getIntent();
		Log.i("MainActivity", "onCreate - Intent action "+intent.getAction());
		// The launch intent goes through the same handler as later intents, so the incomingCall,
		// showHistory and showFavourites actions also work when the activity is created by them.
		onNewIntent(intent);
    }

	/**
	 * Switching modes first saves the search text under the mode being left, then restores the new
	 * mode's saved text. contactsMode is assigned before setText, so the search that setText
	 * triggers goes to the new source. For example, typing "ann" in mode 1 and switching to mode 2
	 * keeps "ann" for mode 1 and shows mode 2's own last search.
	 */
	protected void setContactsMode(int mode)
	{
		Log.d("MainActivity", "setContactsMode "+Integer.toString(mode));
		EditText searchText = findViewById(R.id.text_search);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
		{
			imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
		}

		if (contactsMode == 1)
		{
			// This is the system contacts
			systemContactSearch = searchText.getText().toString();
		}
		else if (contactsMode == 2)
		{
			// This is the phone contacts
			phoneContactSearch = searchText.getText().toString();
		}
		contactsMode = mode;
		if (mode == 0)
		{
			// No contacts
			contactsSystemButton.setEnabled(false);
			contactsPhoneButton.setEnabled(false);
			contactsSearchBar.setVisibility(View.GONE);
			contactsListView.setAdapter(null);
		}
		else if (mode == 1)
		{
			// Show system contacts
			contactsSystemButton.setEnabled(false);
			contactsPhoneButton.setEnabled(true);
			searchText.setText(systemContactSearch);
			searchText.setSelection(systemContactSearch.length());
			contactsSearchBar.setVisibility(View.VISIBLE);
			contactsListView.setAdapter(systemContactsAdapter);
		}
		else if (mode == 2)
		{
			// Show phone contacts
			contactsSystemButton.setEnabled(true);
			contactsPhoneButton.setEnabled(false);
			searchText.setText(phoneContactSearch);
			searchText.setSelection(phoneContactSearch.length());
			contactsSearchBar.setVisibility(View.VISIBLE);
			contactsListView.setAdapter(phoneContactsAdapter);
		}
	}

	/**
	 * The button for the active mode is disabled and the other enabled. Before the service
	 * connects the history adapter is null, so filtering is skipped here and happens again when
	 * onServiceConnected reapplies the mode.
	 */
	protected void setHistoryMode(int mode)
	{
		Log.d("MainActivity", "setHistoryMode "+Integer.toString(mode));
		historyMode = mode;
		Button allButton = findViewById(R.id.historyAllButton);
		Button missedButton = findViewById(R.id.historyMissedButton);
		if (mode == 0) {
			allButton.setEnabled(false);
			missedButton.setEnabled(false);
		}
		else if (mode == 1) {
			// All
			allButton.setEnabled(false);
			missedButton.setEnabled(true);
		}
		else if (mode == 2) {
			// Missed
			allButton.setEnabled(true);
			missedButton.setEnabled(false);
		}
		if (this.historyAdapter != null) {
			filterHistory();
			this.historyAdapter.notifyDataSetChanged();
		}
	}

    /**
     * Maps the history and contacts mode buttons to their mode numbers.
     */
    public void onButtonClicked(View v)
    {
		switch (v.getId())
		{
		case R.id.historyAllButton:
			setHistoryMode(1);
			break;
		case R.id.historyMissedButton:
			setHistoryMode(2);
			break;
		case R.id.contactsSystemButton:
			setContactsMode(1);
			break;
		case R.id.contactsPhoneButton:
			setContactsMode(2);
			break;
		}
	}

	/**
	 * Cursor adapter for device contacts that also supports fast-scroll sections. AlphabetIndexer
	 * depends on the cursor being sorted by the indexed column, which loader 0 provides by sorting
	 * on display name. The alphabet starts with a space so names sorting before "A" have a
	 * section. The constructor reads column indexes from the cursor, so it must be given a
	 * non-null cursor.
	 */
	static class PhoneContactsAdapter extends SimpleCursorAdapter implements SectionIndexer
	{
		int mNameIndex;
		int mIdIndex;
		private AlphabetIndexer alphaIndexer;
		int mCurrentColumnIndex = 0;

		public PhoneContactsAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags)
		{
			super(context, layout, c, from, to, flags);

			mIdIndex = c.getColumnIndex(ContactsContract.Contacts._ID);
			mNameIndex = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
			Log.d("PhoneContactsAdaptor", "PhoneContactsAdaptor - creating AlphabetIndexer with column index "+mNameIndex);
			for (int i = 0; i < c.getColumnCount(); i++) {
				Log.d("PhoneContactsAdaptor", "PhoneContactsAdaptor - column "+i+" - "+c.getColumnName(i));
			}
			alphaIndexer = new AlphabetIndexer(c, mNameIndex, " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
			mCurrentColumnIndex = mNameIndex;
		}

		/**
		 * With no cursor or no rows the indexer is not consulted and section 0 maps to position 0.
		 */
		@Override
		public int getPositionForSection(int section)
		{
			Cursor cursor = getCursor();
			if (cursor == null || cursor.getCount() <= 0)
			{
				return 0;
			}

			return (alphaIndexer.getPositionForSection(section));
		}

		/**
		 * The cursor is moved to the requested row to read its name and then returned to its
		 * previous position, so the adapter's own cursor position is left as it was. Rows with a
		 * null name are placed in section 0.
		 */
		@Override
		public int getSectionForPosition(int position)
		{
			Cursor cursor = getCursor();
			if (cursor == null || cursor.getCount() <= 0)
			{
				return 0;
			}

			int curPos = cursor.getPosition();
			cursor.moveToPosition(position);
			String name = cursor.getString(mNameIndex);
			cursor.moveToPosition(curPos);

			if (name == null)
			{
				return 0;
			}

			return (alphaIndexer.getSectionForPosition(position));
		}

		@Override
		public Object[] getSections()
		{
			return (alphaIndexer.getSections());
		}

		/**
		 * When the new cursor's display-name column sits at a different index, a new indexer is
		 * built for it; otherwise the existing indexer is simply pointed at the new cursor. A null
		 * cursor detaches the indexer. The superclass swap runs last and returns the old cursor
		 * without closing it, leaving that to the loader.
		 */
		@Override
		public Cursor swapCursor(Cursor c)
		{
			if (c != null)
			{
				int oldColumnIndex = mCurrentColumnIndex;
				int newColumnIndex = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

				Log.d("PhoneContactsAdaptor", "swapCursor - column index "+oldColumnIndex+" -> "+newColumnIndex);

				if (newColumnIndex != oldColumnIndex)
				{
					Log.d("PhoneContactsAdaptor", "swapCursor - column index changed, creating new AlphabetIndexer!");
					for (int i = 0; i < c.getColumnCount(); i++)
					{
						Log.d("PhoneContactsAdaptor", "swapCursor - column "+i+" - "+c.getColumnName(i));
					}
					alphaIndexer.setCursor(null);
					mIdIndex = c.getColumnIndex(ContactsContract.Contacts._ID);
					mNameIndex = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
					alphaIndexer = new AlphabetIndexer(c, newColumnIndex, " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
				}
				else
				{
					alphaIndexer.setCursor(c);
				}
				mCurrentColumnIndex = newColumnIndex;
			}
			else
			{
				alphaIndexer.setCursor(null);
				mCurrentColumnIndex = 0;
			}

			return super.swapCursor(c);
		}
	}

	/**
	 * Copy (item 1) is offered when numberText is not empty.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		Log.i("MainActivity", "onCreateContextMenu");
		ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
		if (numberText.getText().length() > 0)
		{
			menu.add(0, 1, 0, "Copy");
		}
		if (cm.hasPrimaryClip())
		{
			ClipDescription cd = cm.getPrimaryClipDescription();
			if (cd.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
			{
				menu.add(0, 2, 0,"Paste");
			}
		}
	}

	/**
	 * Pasting keeps only digits, '*' and '#': "+44 (20) 123-4" becomes "44201234".
	 * Character.isDigit also accepts non-ASCII digits.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
		switch (item.getItemId())
		{
		case 1:
			// Item 1 copies numberText's text. Item 2 is offered only when the clipboard holds
			// plain text.
			cm.setPrimaryClip(ClipData.newPlainText(getString(R.string.history_number), numberText.getText()));
			break;
		case 2:
			ClipData cd = cm.getPrimaryClip();
			ClipData.Item item2 = cd.getItemAt(0);
			CharSequence text = item2.getText();
			if (text != null)
			{
				StringBuilder digits = new StringBuilder();
				for (int i = 0; i < text.length(); i++)
				{
					char c = text.charAt(i);
					if (Character.isDigit(c) || c == '*' || c == '#') {
						digits.append(c);
					}
				}
				numberText.setText(digits.toString());
			}
			break;
		}
		return true;
	}

	/**
	 * The badge shows new messages plus missed calls, for example 2 + 3 shows "5", and is hidden
	 * at 0; nothing happens before the service connects.
	 */
	@Override
	public void updateBadges()
	{
        if (partner != null) {
			Log.i("MainActivity", String.format("updateBadges - newMessages %d, missedCalls %d", partner.newMessageCount, partner.missedCalls));
			int n = partner.newMessageCount+partner.missedCalls;
			historyBadge.setText(String.valueOf(n));
			if (n > 0) {
				historyBadge.show();
			}
			else {
				historyBadge.hide();
			}
        }
	}

	/**
	 * Applies one changed preference. Only the "enabled" key restarts the connection: a running
	 * service (old enabled value true) is stopped and its contacts cleared, all connection
	 * settings are reread and copied into Partner, and the service is started again if the new
	 * value is true. Editing the server address or user alone is stored but reaches Partner only
	 * at the next change of "enabled". Keys not listed here are ignored.
	 */
	void UpdateSetting(SharedPreferences prefs, String name)
	{
		switch (name)
		{
		case "enabled":
			if (enabled) {
				Log.i("MainActivity", "UpdateSetting - stopping partner");
				partner.contacts.clear();
				updateContacts();
				partner.stopService();
				Intent i1 = new Intent(this, Partner.class);
				stopService(i1);
			}
			enabled = prefs.getBoolean("enabled", false);
			serverAddress = prefs.getString("serverAddress", "");
			String port = prefs.getString("serverPort", "5000");
			serverPort = 5000;
			if (port.length() > 0) {
				try {
					serverPort = Integer.decode(port);
				}
				catch (NumberFormatException e) {
				}
			}
			user = prefs.getString("username", "");
			password = prefs.getString("password", "");
			secure = prefs.getBoolean("secure", true);
			wifiOnly = prefs.getBoolean("wifiOnly", true);
			Log.i("MainActivity", "UpdateSetting: "+user+"@"+serverAddress+":"+serverPort);
			partner.serverAddress = serverAddress;
			partner.serverPort = serverPort;
			partner.user = user;
			partner.password = password;
			partner.wifiOnly = wifiOnly;
			if (enabled) {
				Log.i("MainActivity", "UpdateSetting - starting partner");
				Intent i2 = new Intent(this, Partner.class);
				startService(i2);
			}
			break;
		case "divertTo":
			String mobileTelephoneNumber = prefs.getString("mobileTelephoneNumber", "");
			String homeTelephoneNumber = prefs.getString("homeTelephoneNumber", "");
			String spare1 = prefs.getString("spare1TelephoneNumber", "");
			String spare2 = prefs.getString("spare2TelephoneNumber", "");
			// divertTo holds an index: 1 to 4 pick the stored mobile, home, spare1 or spare2
			// number, 0 clears diversion with an empty string. Example: "2" sends the home number
			// as followMeTo. Any other index leaves mode null and nothing is sent.
			int value = Integer.decode(prefs.getString("divertTo", "0"));
			String mode = null;
			switch (value) {
				case 1:
					mode = mobileTelephoneNumber;
					break;
				case 2:
					mode = homeTelephoneNumber;
					break;
				case 3:
					mode = spare1;
					break;
				case 4:
					mode = spare2;
					break;
				case 0:
					mode = "";
					break;
			}
			if (mode != null) {
				partner.setValue("User", "followMeTo", mode);
			}
			break;
		case "divertMode":
			partner.setValue("User", "followMe", prefs.getString("divertMode", "0"));
			break;
		case "dnd":
			// The switch's boolean is sent to the server as "1" or "0".
			int dnd = prefs.getBoolean("dnd", false) ? 1 : 0;
			Log.i("MainActivity", String.format("UpdateSetting - dnd %d", dnd));
			partner.setValue("User","doNotDisturb",String.format("%d", dnd));
			if (dndBadge != null) {
				if (dnd != 0) {
					dndBadge.show();
				}
				else {
					dndBadge.hide();
				}
			}
			break;
		case "outOfOffice":
			partner.setValue("User", "outOfOffice", prefs.getString("outOfOffice", "0"));
			break;
		case "vibrate":
			vibrate = prefs.getBoolean("vibrate", false);
			break;
		case "wifiOnly":
			wifiOnly = prefs.getBoolean("wifiOnly", true);
			partner.setWifiOnly(wifiOnly);
			break;
		}
	}

	/**
	 * Receives user settings changed on the server side and stores them in preferences. While the
	 * preference listener is registered, these writes also reach onSharedPreferenceChanged and so
	 * pass through UpdateSetting. For the keys that set sp, the list preference of the same name
	 * on the settings screen is updated to show the new value.
	 */
	@Override
	public void settingChanged(String category, String name, String value) {
		boolean sp = false;
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		if (category.equals("User")) {
			switch (name) {
			case "mobileTelephoneNumber":
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("mobileTelephoneNumber", value);
				editor.apply();
				break;
			case "homeTelephoneNumber":
				editor = sharedPreferences.edit();
				editor.putString("homeTelephoneNumber", value);
				editor.apply();
				break;
			case "spare1TelephoneNumber":
				editor = sharedPreferences.edit();
				editor.putString("spare1TelephoneNumber", value);
				editor.apply();
				break;
			case "spare2TelephoneNumber":
				editor = sharedPreferences.edit();
				editor.putString("spare2TelephoneNumber", value);
				editor.apply();
				break;
			// Maps the server's diversion target back to the divertTo index by comparing it with
			// the stored numbers: "" gives "0", the mobile number "1", home "2", spare1 "3",
			// spare2 "4", and any other number "5". name and value are then rewritten so the sp
			// block updates the divertTo preference.
			case "followMeTo":
				String mobileTelephoneNumber = sharedPreferences.getString("mobileTelephoneNumber", "");
				String homeTelephoneNumber = sharedPreferences.getString("homeTelephoneNumber", "");
				String spare1 = sharedPreferences.getString("spare1TelephoneNumber", "");
				String spare2 = sharedPreferences.getString("spare2TelephoneNumber", "");
				String mode = "5";
				if (value.length() == 0) {
					mode = "0";
				}
				else if (value.equals(mobileTelephoneNumber)) {
					mode = "1";
				}
				else if (value.equals(homeTelephoneNumber)) {
					mode = "2";
				}
				else if (value.equals(spare1)) {
					mode = "3";
				}
				else if (value.equals(spare2)) {
					mode = "4";
				}
				editor = sharedPreferences.edit();
				editor.putString("divertTo", mode);
				editor.apply();
				name = "divertTo";
				value = mode;
				sp = true;
				break;
			// The server's followMe value is stored under the local key divertMode, and name is
			// rewritten so the matching preference is updated.
			case "followMe":
				editor = sharedPreferences.edit();
				editor.putString("divertMode", value);
				editor.apply();
				name = "divertMode";
				sp = true;
				break;
			case "outOfOffice":
				editor = sharedPreferences.edit();
				editor.putString("outOfOffice", value);
				editor.apply();
				sp = true;
				break;
			case "callSelect":
				// Integer.decode means "0" turns call select off and any other number, such as
				// "1", turns it on; buttona's visibility follows in updateButtonA.
				callselect = (Integer.decode(value) != 0);
				break;
			// DND is stored as a boolean and shown as both the badge and the settings switch; it
			// does not set sp because the switch is not a list preference.
			case "doNotDisturb":
				int dnd = Integer.decode(value);
				Log.i("MainActivity", String.format("settingChanged - dnd %d", dnd));
				SharedPreferences.Editor editor2 = sharedPreferences.edit();
				editor2.putBoolean("dnd", dnd != 0);
				editor2.apply();
				if (dndBadge != null) {
					if (dnd != 0) {
						dndBadge.show();
					}
					else {
						dndBadge.hide();
					}
				}
				if (settingsFragment != null) {
					SwitchPreferenceCompat pref = settingsFragment.findPreference("dnd");
					if (pref != null) {
						pref.setChecked(dnd != 0);
					}
				}
				break;
			}

			if (sp) {
				if (settingsFragment != null) {
					ListPreference pref = settingsFragment.findPreference(name);
					if (pref != null) {
						pref.setValue(value);
					}
				}
			}
		}
	}

	/**
	 * Dial pad digits append to numberText, while keypad digits send DTMF to the current call; the
	 * incoming buttons act only while the current call is ringing.
	 */
	@Override
	public void onClick(View v)
	{
		ImageButton a;
		ImageButton b;
		ImageButton c;
		Log.i("MainActivity", "onClick "+v.getId());
		switch (v.getId())
		{
		case R.id.button0: onDialDigit('0'); break;
		case R.id.button1: onDialDigit('1'); break;
		case R.id.button2: onDialDigit('2'); break;
		case R.id.button3: onDialDigit('3'); break;
		case R.id.button4: onDialDigit('4'); break;
		case R.id.button5: onDialDigit('5'); break;
		case R.id.button6: onDialDigit('6'); break;
		case R.id.button7: onDialDigit('7'); break;
		case R.id.button8: onDialDigit('8'); break;
		case R.id.button9: onDialDigit('9'); break;
		case R.id.buttonstar:
			onDialDigit('*');
			break;
		case R.id.buttonhash:
			onDialDigit('#');
			break;
		case R.id.buttonc:
			onDeleteDigit();
			break;
		case R.id.incomingButtona:
			if (currentCall != null) {
				if (currentCall.state == CallRecord.CallState.Ringing) {
					CallRecord cr = currentCall;
					endCall(cr);
				}
			}
			break;
		case R.id.incomingButtonb:
			if (currentCall != null) {
				if (currentCall.state == CallRecord.CallState.Ringing) {
					CallRecord cr = currentCall;
					answerCall(cr);
				}
			}
			break;
		// With no calls, buttona starts a call to the user's own number with the "!CallSelect"
		// argument. Otherwise it retrieves the held call when the dial pad is showing (the layout
		// left by holdCall), or closes the keypad when that is showing. The panels are then
		// redrawn from the resulting call state.
		case R.id.buttona:
            if (currentCall == null && heldCall == null) {
				outgoingCall(partner.user, "!CallSelect");
            }
			else {
				if (dialPad.getVisibility() == View.VISIBLE) {
					retrieveCall(heldCall);
				}
				else if (keyPad.getVisibility() == View.VISIBLE) {
					keyPad.setVisibility(View.INVISIBLE);
				}
            }
			updateCallInfo();
			// The layout choice depends only on which call fields are set after the action above:
			// none gives the idle dial pad, one call gives the one-call panel, two calls give the
			// two-call panel.
			if (currentCall == null) {
				dialPad.setVisibility(View.VISIBLE);
				oneCall.setVisibility(View.INVISIBLE);
				twoCall.setVisibility(View.INVISIBLE);
				a = findViewById(R.id.buttona);
				a.setVisibility(View.INVISIBLE);
				updateButtonA();
				b = findViewById(R.id.buttonb);
				b.setImageResource(R.drawable.phone_green);
				c = findViewById(R.id.buttonc);
				c.setVisibility(View.VISIBLE);
			}
			else if (heldCall == null) {
				dialPad.setVisibility(View.INVISIBLE);
				oneCall.setVisibility(View.VISIBLE);
				twoCall.setVisibility(View.INVISIBLE);
				a = findViewById(R.id.buttona);
				a.setVisibility(View.INVISIBLE);
				b = findViewById(R.id.buttonb);
				b.setImageResource(R.drawable.phone_red);
				c = findViewById(R.id.buttonc);
				c.setVisibility(View.INVISIBLE);
			}
			else {
				dialPad.setVisibility(View.INVISIBLE);
				oneCall.setVisibility(View.INVISIBLE);
				twoCall.setVisibility(View.VISIBLE);
				a = findViewById(R.id.buttona);
				a.setVisibility(View.INVISIBLE);
				b = findViewById(R.id.buttonb);
				b.setImageResource(R.drawable.phone_red);
				c = findViewById(R.id.buttonc);
				c.setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.buttonb:
			{
                // Button b answers a ringing call and ends any other. When idle it dials
                // numberText's text if that is not empty.
                if (currentCall == null) {
                    String dest = numberText.getText().toString();
                    if (dest.length() != 0) {
						outgoingCall(dest);
					}
				}
				else {
					if (currentCall.state == CallRecord.CallState.Ringing) {
						answerCall(currentCall);
					}
					else {
						endCall(currentCall);
					}
				}
			}
			break;
		case R.id.keypad0: dtmfDigit('0'); break;
		case R.id.keypad1: dtmfDigit('1'); break;
		case R.id.keypad2: dtmfDigit('2'); break;
		case R.id.keypad3: dtmfDigit('3'); break;
		case R.id.keypad4: dtmfDigit('4'); break;
		case R.id.keypad5: dtmfDigit('5'); break;
		case R.id.keypad6: dtmfDigit('6'); break;
		case R.id.keypad7: dtmfDigit('7'); break;
		case R.id.keypad8: dtmfDigit('8'); break;
		case R.id.keypad9: dtmfDigit('9'); break;
		case R.id.keypadstar:
			dtmfDigit('*');
			break;
		case R.id.keypadhash:
			dtmfDigit('#');
			break;
		case R.id.oneCallButton1:
			// 1-call - Mute
			setMute(!mute);
			break;
		case R.id.twoCallButton1:
			// 2-call - Mute
			setMute(!mute);
			break;
		// Falls through on purpose: the speaker buttons on both panels share setSpeaker.
		case R.id.oneCallButton2:
			// 1-call - Speaker
		case R.id.twoCallButton3:
			// 2-call - Speaker
			setSpeaker(!speaker);
			break;
		case R.id.oneCallButton3:
			// 1-call - Hold
			holdCall(currentCall);
			break;
		// Falls through on purpose: both keypad buttons show the DTMF keypad and turn buttona into
		// a back button, which the buttona case handles by hiding the keypad.
		case R.id.oneCallButton4:
            // 1-call - Keypad
		case R.id.twoCallButton2:
			// 2-call - Keypad
            dialPad.setVisibility(View.INVISIBLE);
            oneCall.setVisibility(View.INVISIBLE);
            twoCall.setVisibility(View.INVISIBLE);
            keyPad.setVisibility(View.VISIBLE);
            a = findViewById(R.id.buttona);
            a.setImageResource(R.drawable.back);
            a.setVisibility(View.VISIBLE);
            c = findViewById(R.id.buttonc);
            c.setVisibility(View.INVISIBLE);
			break;
		case R.id.twoCallButton4:
			// 2-call - Conference
			setConference(!conferenced);
			break;
		// Swaps which call is current and which is held and tells Partner the new roles before
		// redrawing.
		case R.id.twoCallButton5:
			// 2-call - Toggle
			CallRecord tmp = heldCall;
			heldCall = currentCall;
			currentCall = tmp;
			partner.currentCall(currentCall, heldCall);
			updateCallInfo();
			break;
		case R.id.twoCallButton6:
			// 2-call - Transfer
			partner.transferCall(heldCall, currentCall);
			break;
		}
	}

	/**
	 * Both panels' mute buttons show the same state, so switching panels mid-call keeps the icon
	 * correct.
	 */
	void setMute(boolean enabled)
	{
		mute = enabled;
		partner.setMute(enabled);
		ImageButton b1;
		ImageButton b2;
		b1 = findViewById(R.id.oneCallButton1);
		b2 = findViewById(R.id.twoCallButton1);
		if (mute)
		{
			b1.setImageResource(R.drawable.mute_on);
			b2.setImageResource(R.drawable.mute_on);
		}
		else
		{
			b1.setImageResource(R.drawable.mute);
			b2.setImageResource(R.drawable.mute);
		}
	}

	/**
	 * Resets only the flag and the icons, without telling a call; used after the last call has
	 * ended.
	 */
	void resetSpeaker()
	{
		speaker = false;
		ImageButton b1;
		ImageButton b2;
		b1 = findViewById(R.id.oneCallButton2);
		b2 = findViewById(R.id.twoCallButton3);
		b1.setImageResource(R.drawable.speaker);
		b2.setImageResource(R.drawable.speaker);
	}

	/**
	 * Applies only to the current call.
	 */
	void setSpeaker(boolean enabled)
	{
		speaker = enabled;
		if (currentCall != null) {
			currentCall.setSpeaker(enabled);
		}
		ImageButton b1;
		ImageButton b2;
		b1 = findViewById(R.id.oneCallButton2);
		b2 = findViewById(R.id.twoCallButton3);
		if (speaker)
		{
			b1.setImageResource(R.drawable.speaker_on);
			b2.setImageResource(R.drawable.speaker_on);
		}
		else
		{
			b1.setImageResource(R.drawable.speaker);
			b2.setImageResource(R.drawable.speaker);
		}
	}

	/**
	 * Partner.conferenceCall is called with the current call both when turning the conference on
	 * and when turning it off.
	 */
	void setConference(boolean enabled)
	{
		conferenced = enabled;
		partner.conferenceCall(currentCall);

		ImageButton b1;
		b1 = findViewById(R.id.twoCallButton4);
		if (conferenced)
		{
			b1.setImageResource(R.drawable.conference_on);
		}
		else
		{
			b1.setImageResource(R.drawable.conference);
		}
	}

	/**
	 * Digits '0' to '9' index dtmfTone, for example '5' plays dtmf_5, while '*' and '#' pick their
	 * own resources; any other character leaves toneId at 0 and plays nothing. A tone still
	 * playing is released first, so quick presses cut off the previous tone. Tones use the ring
	 * stream volume, and a failure to prepare is logged without a tone.
	 */
	void playTone(char digit)
	{
		int toneId = 0;

		if (digit >= '0' && digit <= '9')
		{
			toneId = dtmfTone[digit-'0'];
		}
		else if (digit == '*')
		{
			toneId = R.raw.dtmf_star;
		}
		else if (digit == '#')
		{
			toneId = R.raw.dtmf_hash;
		}

		if (toneId != 0)
		{
			if (mediaPlayer != null)
			{
				mediaPlayer.release();
				mediaPlayer = null;
			}

			try
			{
				AssetFileDescriptor afd = getResources().openRawResourceFd(toneId);
				if (afd != null)
				{
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					afd.close();
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
					mediaPlayer.prepare();
					mediaPlayer.setLooping(false);
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
					{
						@Override
						public void onCompletion(MediaPlayer mp)
						{
							mediaPlayer.release();
							mediaPlayer = null;
						}
					});
					mediaPlayer.start();
				}
			}
			catch (Exception ex)
			{
				android.util.Log.d("IncomingCallActivity", "Failed to prepare media player", ex);
			}
		}
	}

	/**
	 * The whole accumulated text is looked up, not just the new digit: "12" plus '3' looks up
	 * "123".
	 */
	void onDialDigit(char digit)
	{
		playTone(digit);
		String text = numberText.getText().toString();
		text += digit;
		numberText.setText(text);
		lookupNameForNumber(text);
	}

	/**
	 * detailText is cleared so the name found for the longer number does not stay on screen while
	 * the shorter number is looked up; an empty field is left alone.
	 */
	void onDeleteDigit()
	{
		String text = numberText.getText().toString();
		if (text.length() > 0)
		{
			text = text.substring(0, text.length()-1);
			numberText.setText(text);
			detailText.setText("");
			lookupNameForNumber(text);
		}
	}

	/**
	 * Does nothing when there is no current call.
	 */
	void dtmfDigit(char digit)
	{
		if (currentCall != null)
		{
			playTone(digit);
			partner.sendDigit(currentCall, digit);
		}
	}

	/**
	 * At most two calls are tracked, so this returns when both slots are taken. An existing call
	 * is moved to heldCall and its duration timer stopped; the later callProceeding, callAlerting
	 * or callConnected callback starts a fresh timer for the new call. The new record comes from
	 * Partner and the calls tab is shown with the one-call or two-call panel.
	 */
	void outgoingCall(String dest)
	{
		if (partner == null)
		{
			return;
		}
		if (currentCall != null && heldCall != null)
		{
			return;
		}
		if (currentCall != null)
		{
			heldCall = currentCall;
			currentCall = null;
			if (durationTimer != null)
			{
				durationTimer.cancel();
				durationTimer = null;
			}
		}
		CallRecord cr = partner.newCall();
		partner.outgoingCall(cr, dest);
		currentCall = cr;
		updateCallInfo();
		dialPad.setVisibility(View.INVISIBLE);
		if (heldCall == null) {
			oneCall.setVisibility(View.VISIBLE);
			twoCall.setVisibility(View.INVISIBLE);
		}
		else {
			oneCall.setVisibility(View.INVISIBLE);
			twoCall.setVisibility(View.VISIBLE);
		}
		keyPad.setVisibility(View.INVISIBLE);
		tabHost.setCurrentTab(3);
	}

	/**
	 * Same flow as outgoingCall(String), with an extra argument passed to Partner, for example
	 * "!CallSelect" or "!DeleteMsg-<id>".
	 */
	void outgoingCall(String dest, String arg)
	{
		if (partner == null)
		{
			return;
		}
		if (currentCall != null && heldCall != null)
		{
			return;
		}
		if (currentCall != null)
		{
			heldCall = currentCall;
			currentCall = null;
			if (durationTimer != null)
			{
				durationTimer.cancel();
				durationTimer = null;
			}
		}

		CallRecord cr = partner.newCall();
		partner.outgoingCall(cr, dest, arg);
		currentCall = cr;
		updateCallInfo();
		dialPad.setVisibility(View.INVISIBLE);
		if (heldCall == null) {
			oneCall.setVisibility(View.VISIBLE);
			twoCall.setVisibility(View.INVISIBLE);
		}
		else {
			oneCall.setVisibility(View.INVISIBLE);
			twoCall.setVisibility(View.VISIBLE);
		}
		keyPad.setVisibility(View.INVISIBLE);
		tabHost.setCurrentTab(3);
	}

	/**
	 * Same flow again, but the destination is dialled by name through Partner.outgoingCallByName;
	 * used for mailboxes.
	 */
	void outgoingCallByName(String dest, String arg)
	{
		if (partner == null)
		{
			return;
		}
		if (currentCall != null && heldCall != null)
		{
			return;
		}
		if (currentCall != null)
		{
			heldCall = currentCall;
			currentCall = null;
			if (durationTimer != null)
			{
				durationTimer.cancel();
				durationTimer = null;
			}
		}

		CallRecord cr = partner.newCall();
		partner.outgoingCallByName(cr, dest, arg);
		currentCall = cr;
		updateCallInfo();
		dialPad.setVisibility(View.INVISIBLE);
		if (heldCall == null) {
			oneCall.setVisibility(View.VISIBLE);
			twoCall.setVisibility(View.INVISIBLE);
		}
		else {
			oneCall.setVisibility(View.INVISIBLE);
			twoCall.setVisibility(View.VISIBLE);
		}
		keyPad.setVisibility(View.INVISIBLE);
		tabHost.setCurrentTab(3);
	}

	/**
	 * Ignored unless the given call is the current one; onActivityResult makes a ringing call
	 * current before calling this.
	 */
	@Override
	public void answerCall(CallRecord cr)
	{
		Log.i("MainActivity", "answerCall");
		if (cr == currentCall)
		{
			partner.answerCall(currentCall);
			updateCallInfo();
			dialPad.setVisibility(View.INVISIBLE);
			if (heldCall == null) {
				oneCall.setVisibility(View.VISIBLE);
				twoCall.setVisibility(View.INVISIBLE);
			}
			else {
				oneCall.setVisibility(View.INVISIBLE);
				twoCall.setVisibility(View.VISIBLE);
			}
			keyPad.setVisibility(View.INVISIBLE);
			tabHost.setCurrentTab(3);
		}
	}

	/**
	 * The call is released through Partner first. If it was the current call, a held call is
	 * promoted and shown in the one-call panel with hold and keypad enabled; otherwise the idle
	 * dial pad returns, the timer stops and mute and speaker are reset. Ending a call that is not
	 * current changes no local fields.
	 */
	@Override
	public void endCall(CallRecord cr)
	{
		ImageButton a;
		ImageButton b;
		ImageButton c;
		partner.releaseCall(cr);
		if (cr == currentCall)
		{
			currentCall = null;
			if (heldCall != null)
			{
				currentCall = heldCall;
				heldCall = null;
				partner.currentCall(currentCall, null);
				updateCallInfo();
				dialPad.setVisibility(View.INVISIBLE);
				oneCall.setVisibility(View.VISIBLE);
				twoCall.setVisibility(View.INVISIBLE);
				keyPad.setVisibility(View.INVISIBLE);
				a = findViewById(R.id.buttona);
				a.setVisibility(View.INVISIBLE);
				updateButtonA();
				b = findViewById(R.id.buttonb);
				b.setImageResource(R.drawable.phone_red);
				c = findViewById(R.id.buttonc);
				c.setVisibility(View.INVISIBLE);
				ImageButton ocb;
				ocb = findViewById(R.id.oneCallButton3);	// Hold
				ocb.setEnabled(true);
				ocb = findViewById(R.id.oneCallButton4);	// Keypad
				ocb.setEnabled(true);
				ImageButton tcb;
				tcb = findViewById(R.id.twoCallButton2);	// Keypad
				tcb.setEnabled(false);
				tcb = findViewById(R.id.twoCallButton4);	// Conference
				tcb.setEnabled(false);
				tcb = findViewById(R.id.twoCallButton5);	// Toggle
				tcb.setEnabled(false);
				tcb = findViewById(R.id.twoCallButton6);	// Transfer
				tcb.setEnabled(false);
			}
			else
			{
				if (durationTimer != null)
				{
					durationTimer.cancel();
					durationTimer = null;
				}
				updateCallInfo();
				dialPad.setVisibility(View.VISIBLE);
				oneCall.setVisibility(View.INVISIBLE);
				twoCall.setVisibility(View.INVISIBLE);
				keyPad.setVisibility(View.INVISIBLE);
				a = findViewById(R.id.buttona);
				a.setVisibility(View.INVISIBLE);
				updateButtonA();
				b = findViewById(R.id.buttonb);
				b.setImageResource(R.drawable.phone_green);
				c = findViewById(R.id.buttonc);
				c.setVisibility(View.VISIBLE);
				ImageButton ocb;
				ocb = findViewById(R.id.oneCallButton3);	// Hold
				ocb.setEnabled(false);
				ocb = findViewById(R.id.oneCallButton4);	// Keypad
				ocb.setEnabled(false);
				ImageButton tcb;
				tcb = findViewById(R.id.twoCallButton2);	// Keypad
				tcb.setEnabled(false);
				tcb = findViewById(R.id.twoCallButton4);	// Conference
				tcb.setEnabled(false);
				tcb = findViewById(R.id.twoCallButton5);	// Toggle
				tcb.setEnabled(false);
				tcb = findViewById(R.id.twoCallButton6);	// Transfer
				tcb.setEnabled(false);
				setMute(false);
				resetSpeaker();
			}
		}
	}

	/**
	 * Moving the current call to heldCall leaves the dial pad showing with buttona as a back
	 * button, so the user can dial a second call (which then uses the two-call panel) or press
	 * buttona to retrieve the held one.
	 */
	@Override
	public void holdCall(CallRecord cr)
	{
		ImageButton a;
		ImageButton b;
		ImageButton c;
		Log.d("MainActivity", "holdCall");
		if (cr == currentCall)
		{
			heldCall = cr;
			currentCall = null;
			partner.currentCall(null, heldCall);
			if (durationTimer != null)
			{
				durationTimer.cancel();
				durationTimer = null;
			}
			updateCallInfo();
			dialPad.setVisibility(View.VISIBLE);
			oneCall.setVisibility(View.INVISIBLE);
			twoCall.setVisibility(View.INVISIBLE);
			keyPad.setVisibility(View.INVISIBLE);
			a = findViewById(R.id.buttona);
			a.setImageResource(R.drawable.back);
			a.setVisibility(View.VISIBLE);
			b = findViewById(R.id.buttonb);
			b.setImageResource(R.drawable.phone_green);
			c = findViewById(R.id.buttonc);
			c.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A current call other than the one being retrieved is released first. The retrieved call
	 * becomes current and a timer is started if none is running; the call's timestamp is not
	 * reset, so the duration counts from when the call first started, including the time on hold.
	 */
	@Override
	public void retrieveCall(CallRecord cr)
	{
		ImageButton a;
		ImageButton b;
		ImageButton c;
		Log.d("MainActivity", "retrieveCall");
		if (currentCall != null)
		{
			if (currentCall != cr)
			{
				partner.releaseCall(currentCall);
				currentCall = null;
			}
		}
		if (cr != null)
		{
			if (cr == heldCall)
			{
				currentCall = heldCall;
				heldCall = null;
				partner.currentCall(currentCall, null);
				if (durationTimer == null) {
					durationTimer = new Timer();
					durationTimer.schedule(new UpdateDuration(), 1, 1000);
				}
				updateCallInfo();
				if (heldCall == null) {
					dialPad.setVisibility(View.INVISIBLE);
					oneCall.setVisibility(View.VISIBLE);
					twoCall.setVisibility(View.INVISIBLE);
					a = findViewById(R.id.buttona);
					a.setVisibility(View.INVISIBLE);
					b = findViewById(R.id.buttonb);
					b.setImageResource(R.drawable.phone_red);
					c = findViewById(R.id.buttonc);
					c.setVisibility(View.INVISIBLE);
				}
				else {
					dialPad.setVisibility(View.INVISIBLE);
					oneCall.setVisibility(View.INVISIBLE);
					twoCall.setVisibility(View.VISIBLE);
					a = findViewById(R.id.buttona);
					a.setVisibility(View.INVISIBLE);
					b = findViewById(R.id.buttonb);
					b.setImageResource(R.drawable.phone_red);
					c = findViewById(R.id.buttonc);
					c.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Needs a current call; without one nothing is parked.
	 */
	public void parkInSlot(int slot)
	{
		if (currentCall != null)
		{
			partner.parkCall(currentCall, slot);
		}
	}

	public void pickupFromSlot(int slot)
	{
		partner.pickupCall(slot);
	}

	/**
	 * Entries flagged nopickup are not picked up.
	 */
	public void pickupFromSpeedDial(SpeedDial sd)
	{
		if (sd.nopickup) {
			return;
		}
		partner.pickupCall(sd);
	}

	/**
	 * Mode 1 searches the server contacts through Partner; mode 2 restarts loader 0 with the
	 * filter, which recreates the loader so results always match the latest text. Mode 0 does
	 * nothing.
	 */
	public void contactSearch(String filter)
	{
		if (contactsMode == 1)
		{
			if (partner != null) {
				partner.contactSearch(filter);
			}
		}
		else if (contactsMode == 2)
		{
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
				Log.d("MainActivity", "onCreate - initLoader");
				Bundle args = new Bundle();
				args.putInt("mode", 0);
				args.putString("filter", filter);
				getSupportLoaderManager().restartLoader(0, args, this);
			}
		}
	}

	/**
	 * These four callbacks only log.
	 */
	@Override
	public void partnerDisconnected()
	{
		Log.i("MainActivity", "partnerDisconnected");
	}

	@Override
	public void partnerLoggedIn()
	{
		Log.i("MainActivity", "partnerLoggedIn");
	}

	@Override
	public void partnerLoggedOut()
	{
		Log.i("MainActivity", "partnerLoggedOut");
	}

	@Override
	public void newCall(CallRecord cr)
	{
		Log.i("MainActivity", "newCall");
	}

	/**
	 * Request code 1 is the incoming-call screen: its result is acted on only if the call is still
	 * ringing. Code 2 comes from ContactDetailActivity and dials the returned number. Code 3 comes
	 * from HistoryDetailActivity and uses its result code to call back, listen to or delete a
	 * message.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.i("MainActivity", String.format("onActivityResult - requestCode %d, resultCode %d", requestCode, resultCode));
		if (requestCode == 1) {
			// IncomingCallActivity has finished
			CallRecord cr = incomingCall;
			Log.d("MainActivity", "onActivityResult - cr "+cr);
			incomingCall = null;
			incomingCallActivityOpen = false;
			Log.d("MainActivity", "onActivityResult - incomingCallActivityOpen=false");
			if (partner != null && cr != null && cr.state == CallRecord.CallState.Ringing)
			{
				// Call is still ringing. Answer it or throw it away
				if (cr == waitingCall) {
					waitingCall = null;
					partner.setCallWaiting(false);
				}

				// Name and number returned by the incoming screen replace the call's own, with
				// null stored as an empty string.
				if (data != null) {
					cr.name = data.getStringExtra("name");
					if (cr.name == null) {
						cr.name = "";
					}
					cr.number = data.getStringExtra("number");
					if (cr.number == null) {
						cr.number = "";
					}
				}
				// Result 1 answers: a different current call is put on hold first, then the
				// ringing call becomes current. Any other result code rejects the call.
				if (resultCode == 1) {
					// Answer
					if (cr != currentCall)
					{
						holdCall(currentCall);
					}
					currentCall = cr;
					answerCall(cr);
				}
				else {
					// Reject
					endCall(cr);
				}
			}
		}
		else if (requestCode == 2) {
			if (partner != null && data != null) {
				String number = data.getStringExtra("number");
				if (number == null) {
					number = "";
				}
				outgoingCall(number);
			}
		}
		else if (requestCode == 3) {
			if (partner != null) {
				if (data != null) {
					if (resultCode == 1) {
						String number = data.getStringExtra("number");
						if (number == null) {
							number = "";
						}
						outgoingCall(number);
					}
					else if (resultCode == 2) {
						// Listen messages
						String mailbox = data.getStringExtra("mailbox");
						if (mailbox == null) {
							mailbox = "";
						}
						String id = data.getStringExtra("id");
						if (id == null) {
							id = "";
						}
						// Listening dials the mailbox by name with the message id as argument, for
						// example id "17" gives "!CollectMsg-17". With no mailbox the user's own
						// number is dialled without any argument.
						String arg = String.format("!CollectMsg-%s", id);
						if (mailbox.isEmpty()) {
							outgoingCall(partner.user);
						}
						else {
							outgoingCallByName(mailbox, arg);
						}
					}
					else if (resultCode == 3){
						String mailbox = data.getStringExtra("mailbox");
						if (mailbox == null) {
							mailbox = "";
						}
						String id = data.getStringExtra("id");
						if (id == null) {
							id = "";
						}
						String type = data.getStringExtra("type");
						if (type == null) {
							type = "";
						}
						String guid = data.getStringExtra("guid");
						if (guid == null) {
							guid = "";
						}
						// Type and id decide how a message is deleted: voice and voiceOut
						// messages, and voiceMail without an id, only by GUID, and nothing is done
						// when the GUID is empty.
						if (type.equals("voice") || type.equals("voiceOut") || (type.equals("voiceMail") && id.length() == 0)) {
							// Messages of missed and outgoing calls, and voicemails without an id, are only deleted by GUID
							if (!guid.isEmpty()) {
								partner.deleteMessageWithGUID(guid);
							}
						}
						else if (type.equals("voiceMail")) {
							// Delete by GUID if known, otherwise by calling the mailbox
							if (!guid.isEmpty()) {
								partner.deleteMessageWithGUID(guid);
							}
							else {
								String arg = String.format("!DeleteMsg-%s", id);
								if (mailbox.isEmpty()) {
									outgoingCall(partner.user, arg);
								}
								else {
									outgoingCallByName(mailbox, arg);
								}
							}
						}
					}
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A call arriving while a different call is current becomes the waiting call and the incoming
	 * screen opens in waiting mode. Otherwise the call becomes current: autoanswer 3 answers it
	 * without any screen, and any other value shows the incoming screen. Partner is told the call
	 * is alerting in both cases that show the screen. Each path returns true.
	 */
	public boolean incomingCall(CallRecord cr)
	{
		Log.i("MainActivity", "incomingCall - cr="+cr+", currentCall="+currentCall);
		if (currentCall != null && currentCall != cr) {
			Log.i("MainActivity", "incomingCall - call-waiting");
			waitingCall = cr;
			presentIncomingCall(cr, true);
			partner.setCallWaiting(true);
			partner.alertingCall(cr);
		}
		else {
			Log.i("MainActivity", "incomingCall - setting currentCall="+cr);
			currentCall = cr;
			if (cr.autoanswer == 3) {
				answerCall(cr);
			}
			else {
				updateCallInfo();

				presentIncomingCall(cr, false);
				partner.alertingCall(cr);
			}
		}
		return true;
	}

	/**
	 * The lock-screen state is passed to the incoming screen, and this window is allowed to show
	 * above the lock screen; removeCall clears that flag once no calls remain. REORDER_TO_FRONT
	 * with SINGLE_TOP brings an existing incoming screen forward instead of stacking a new one.
	 * Request code 1 routes its result to onActivityResult, and callConnected and removeCall close
	 * it with finishActivity(1).
	 */
	public void presentIncomingCall(CallRecord cr, boolean waiting)
	{
		boolean keyguardEnabled;
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		if (km != null)
		{
			keyguardEnabled = km.inKeyguardRestrictedInputMode();
		}
		else
		{
			keyguardEnabled = false;
		}

		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		Intent intent = new Intent(this, IncomingCallActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("name", cr.name);
		intent.putExtra("number", cr.number);
		intent.putExtra("localName", cr.localName);
		intent.putExtra("localNumber", cr.localNumber);
		intent.putExtra("ringtune", cr.tune);
		intent.putExtra("vibrate", vibrate);
		intent.putExtra("waiting", waiting);
		intent.putExtra("keyguard", keyguardEnabled);
		intent.putExtra("callRef", cr.loc_cr);
		startActivityForResult(intent, 1);
		incomingCall = cr;
		incomingCallActivityOpen = true;
		Log.d("MainActivity", "presentIncomingCall - incomingCallActivityOpen=true");
	}

	/**
	 * While the incoming screen is open, new caller details are sent to it as an "update" intent
	 * with the same reuse flags. Otherwise the calls tab is refreshed and the number is looked up
	 * in device contacts through loader 1, tagged with the call's local id; an empty number or
	 * missing permission destroys loader 1 so an older lookup cannot overwrite the display.
	 */
	@Override
	public void updateCallDetails(CallRecord cr)
	{
		Log.d("MainActivity", "updateCallDetails - "+cr.number+" ("+cr.name+")");
		if (incomingCallActivityOpen) {
			boolean keyguardEnabled;
			KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			if (km != null)
			{
				keyguardEnabled = km.inKeyguardRestrictedInputMode();
			}
			else
			{
				keyguardEnabled = false;
			}

			// Present incoming call again to update information presented in the call
			Log.d("MainActivity", "updateCallDetails - Sending intent to IncomingCallActivity...");
			Intent intent = new Intent(this, IncomingCallActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.setAction("update");
			intent.putExtra("name", cr.name);
			intent.putExtra("number", cr.number);
			intent.putExtra("localName", cr.localName);
			intent.putExtra("localNumber", cr.localNumber);
			intent.putExtra("ringtune", cr.tune);
			intent.putExtra("vibrate", vibrate);
			intent.putExtra("keyguard", keyguardEnabled);
			startActivity(intent);
		} else {
			updateCallInfo();
			if (!cr.number.isEmpty() && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
				Bundle args = new Bundle();
				args.putInt("mode", 1);
				args.putString("number", cr.number);
				args.putInt("callId", cr.loc_cr);
				getSupportLoaderManager().restartLoader(1, args, this);
			} else {
				getSupportLoaderManager().destroyLoader(1);
			}
		}
	}

	/**
	 * Overlap dial, proceeding and alerting ignore calls other than the current one and show the
	 * in-call buttons. Proceeding and alerting also start the duration timer if none is running,
	 * stamping the call at that moment: a call proceeding at 10:00:00 and connected at 10:00:05
	 * shows its duration from 10:00:00.
	 */
	@Override
	public void callOverlapDial(CallRecord cr) {
		Log.i("MainActivity", "callOverlapDial");
		if (cr != currentCall) {
			return;
		}
		ImageButton b = findViewById(R.id.buttona);
		b.setVisibility(View.INVISIBLE);
		b = findViewById(R.id.buttonb);
		b.setImageResource(R.drawable.phone_red);
		ImageButton c = findViewById(R.id.buttonc);
		c.setVisibility(View.INVISIBLE);
	}

	@Override
	public void callProceeding(CallRecord cr) {
		Log.i("MainActivity", "callProceeding");
		if (cr != currentCall) {
			return;
		}
		ImageButton b = findViewById(R.id.buttona);
		b.setVisibility(View.INVISIBLE);
		b = findViewById(R.id.buttonb);
		b.setImageResource(R.drawable.phone_red);
		ImageButton c = findViewById(R.id.buttonc);
		c.setVisibility(View.INVISIBLE);
		if (durationTimer == null) {
			currentCall.timestamp = System.currentTimeMillis();
			Log.i("MainActivity", "callProceeding - starting call duration timer");
			durationTimer = new Timer();
			durationTimer.schedule(new UpdateDuration(), 1, 1000);
		}
	}

	@Override
	public void callAlerting(CallRecord cr) {
		Log.i("MainActivity", "callAlerting");
		if (cr != currentCall) {
			return;
		}
		ImageButton b = findViewById(R.id.buttona);
		b.setVisibility(View.INVISIBLE);
		b = findViewById(R.id.buttonb);
		b.setImageResource(R.drawable.phone_red);
		ImageButton c = findViewById(R.id.buttonc);
		c.setVisibility(View.INVISIBLE);
		if (durationTimer == null) {
			currentCall.timestamp = System.currentTimeMillis();
			Log.i("MainActivity", "callProceeding - starting call duration timer");
			durationTimer = new Timer();
			durationTimer.schedule(new UpdateDuration(), 1, 1000);
		}
	}

	/**
	 * Connecting enables hold, keypad, conference, toggle and transfer, switches to the calls tab,
	 * and closes any open incoming screen through finishActivity(1). The timer starts here only if
	 * no earlier callback started it, for example for an answered incoming call.
	 */
	@Override
	public void callConnected(CallRecord cr) {
		Log.i("MainActivity", "callConnected");
		if (cr != currentCall) {
			return;
		}
		ImageButton b = findViewById(R.id.buttona);
		b.setVisibility(View.INVISIBLE);
		b = findViewById(R.id.buttonb);
		b.setImageResource(R.drawable.phone_red);
		ImageButton c = findViewById(R.id.buttonc);
		c.setVisibility(View.INVISIBLE);
		ImageButton ocb;
		ocb = findViewById(R.id.oneCallButton3);
		ocb.setEnabled(true);
		ocb = findViewById(R.id.oneCallButton4);
		ocb.setEnabled(true);
		ImageButton tcb;
		tcb = findViewById(R.id.twoCallButton2);
		tcb.setEnabled(true);
		tcb = findViewById(R.id.twoCallButton4);
		tcb.setEnabled(true);
		tcb = findViewById(R.id.twoCallButton5);
		tcb.setEnabled(true);
		tcb = findViewById(R.id.twoCallButton6);
		tcb.setEnabled(true);
		updateCallInfo();
		dialPad.setVisibility(View.INVISIBLE);
		if (heldCall == null) {
			oneCall.setVisibility(View.VISIBLE);
			twoCall.setVisibility(View.INVISIBLE);
		} else {
			oneCall.setVisibility(View.INVISIBLE);
			twoCall.setVisibility(View.VISIBLE);
		}
		keyPad.setVisibility(View.INVISIBLE);
		tabHost.setCurrentTab(3);

		finishActivity(1);

		if (durationTimer == null) {
			currentCall.timestamp = System.currentTimeMillis();
			Log.i("MainActivity", "callConnected - starting call duration timer");
			durationTimer = new Timer();
			// Schedules the first tick after 1 ms, then one every 1000 ms.
			durationTimer.schedule(new UpdateDuration(), 1, 1000);
		}
	}

	/**
	 * Called when Partner drops a call. The matching slot is cleared: a held call just disappears,
	 * a removed current call promotes the held one, and a removed waiting call turns off Partner's
	 * call-waiting flag. The layout then follows what remains: the one-call panel if a call is
	 * left, otherwise the idle dial pad with timers stopped, lock-screen flags cleared, and mute
	 * and speaker reset.
	 */
	@Override
	public void removeCall(CallRecord cr)
	{
		ImageButton a;
		ImageButton b;
		ImageButton c;
		Log.i("MainActivity", "removeCall");
		if (cr == lookupCall)
		{
			lookupCall = null;
		}
		if (cr == incomingCall) {
			Log.d("MainActivity", "removeCall - finishActivity(1)");
			finishActivity(1);
		}
		if (cr == heldCall)
		{
			heldCall = null;
		}
		else if (cr == currentCall)
		{
			currentCall = null;
			if (heldCall != null) {
				currentCall = heldCall;
				heldCall = null;
				partner.currentCall(currentCall, null);
			}
			else
			{
				if (durationTimer != null)
				{
					durationTimer.cancel();
					durationTimer = null;
				}
			}
		}
		else if (cr == waitingCall) {
			waitingCall = null;
			partner.setCallWaiting(false);
		}
		if (currentCall != null)
		{
			updateCallInfo();
			dialPad.setVisibility(View.INVISIBLE);
			oneCall.setVisibility(View.VISIBLE);
			twoCall.setVisibility(View.INVISIBLE);
			keyPad.setVisibility(View.INVISIBLE);
			a = findViewById(R.id.buttona);
			a.setVisibility(View.INVISIBLE);
			b = findViewById(R.id.buttonb);
			b.setImageResource(R.drawable.phone_red);
		}
		else
		{
			if (durationTimer != null)
			{
				durationTimer.cancel();
				durationTimer = null;
			}
			getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

			updateCallInfo();
			dialPad.setVisibility(View.VISIBLE);
			oneCall.setVisibility(View.INVISIBLE);
			twoCall.setVisibility(View.INVISIBLE);
			keyPad.setVisibility(View.INVISIBLE);
			a = findViewById(R.id.buttona);
			a.setVisibility(View.INVISIBLE);
			updateButtonA();
			b = findViewById(R.id.buttonb);
			b.setImageResource(R.drawable.phone_green);
			c = findViewById(R.id.buttonc);
			c.setVisibility(View.VISIBLE);
			ImageButton ocb;
			ocb = findViewById(R.id.oneCallButton3);	// Hold
			ocb.setEnabled(false);
			ocb = findViewById(R.id.oneCallButton4);	// Keypad
			ocb.setEnabled(false);
			ImageButton tcb;
			tcb = findViewById(R.id.twoCallButton2);	// Keypad
			tcb.setEnabled(false);
			tcb = findViewById(R.id.twoCallButton4);	// Conference
			tcb.setEnabled(false);
			tcb = findViewById(R.id.twoCallButton5);	// Toggle
			tcb.setEnabled(false);
			tcb = findViewById(R.id.twoCallButton6);	// Transfer
			tcb.setEnabled(false);
			setMute(false);
			resetSpeaker();
		}
	}

	/**
	 * The party's name is preferred over the number, for example an empty name with number "201"
	 * shows "201". With no call both texts are cleared and lookupNameForNumber("") destroys loader
	 * 1.
	 */
	void updateCallInfo()
	{
		String name = "";
		String number = "";
		if (currentCall != null)
		{
			name = currentCall.name;
			number = currentCall.number;
		}
		Log.d("MainActivity", "updateCallInfo - number:"+number+", name:"+name);
		if (currentCall != null)
		{
			if (currentCall.name.length() != 0)
			{
				numberText.setText(currentCall.name);
			}
			else
			{
				numberText.setText(currentCall.number);
			}
			updateDuration();
		}
		else
		{
			numberText.setText("");
			detailText.setText("");
			lookupNameForNumber("");
		}
	}

	/**
	 * Runs on the Timer's thread, so the update is posted to the UI thread; currentCall is checked
	 * again there because it may have been cleared between posting and running.
	 */
	class UpdateDuration extends TimerTask
	{
		public void run() {
			if (mainActivity != null) {
				mainActivity.runOnUiThread(new Runnable() {
					public void run() {
						if (currentCall != null) {
							updateDuration();
						}
					}
				});
			}
		}
	}

	/**
	 * Flips the adapter's flash flag and redraws the list on the UI thread once per tick; the
	 * adapter is checked again on the UI thread because onDestroy can clear it in between.
	 */
	class FlashFavourites extends TimerTask
	{
		public void run() {
			if (mainActivity != null) {
				if (favouritesAdapter != null) {
					mainActivity.runOnUiThread(new Runnable() {
						public void run() {
							if (favouritesAdapter != null) {
								favouritesAdapter.flash = !favouritesAdapter.flash;
								favouritesAdapter.notifyDataSetChanged();
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Elapsed time comes from the call's millisecond timestamp. For 3725 s this gives 1 hour, 2
	 * minutes, 5 seconds, shown as "1:02:05"; for 125 s the hour part is dropped and "2:05" is
	 * shown.
	 */
	void updateDuration()
	{
		long currentTime = System.currentTimeMillis();
		long duration = (currentTime-currentCall.timestamp)/1000;
		long seconds = duration%60;
		long minutes = (duration/60)%60;
		long hours = (duration/3600);
		if (hours > 0)
		{
			detailText.setText(String.format("%d:%02d:%02d", hours, minutes, seconds));
		}
		else
		{
			detailText.setText(String.format("%d:%02d", minutes, seconds));
		}
	}

	/**
	 * Refilters the favourites for the current group. While Partner reports ringing, the flash
	 * timer runs with its first toggle after one second; when ringing stops the timer is
	 * cancelled. Nothing happens before the service connects.
	 */
	@Override
	public void updateFavourites()
	{
		if (favouritesAdapter != null) {
			filterFavourites(currentFavouriteGroup);
			favouritesAdapter.notifyDataSetChanged();
			if (partner.isRinging) {
				if (flashTimer == null) {
					Log.i("MainActivity", "updateFavourites - start flashing");
					flashTimer = new Timer();
					flashTimer.schedule(new FlashFavourites(), 1000, 1000);
				}
			} else {
				if (flashTimer != null) {
					Log.i("MainActivity", "updateFavourites - stop flashing");
					flashTimer.cancel();
					flashTimer = null;
				}
			}
		}
	}

	/**
	 * Only the "bz" target is handled; a non-zero state sets userBlf and may show buttona.
	 */
	@Override
	public void updateBlfState(String target, Integer state)
	{
		Log.d("MainActivity", "updateBlfState - type "+target+", status "+state);
		if (target.compareTo("bz") == 0) {
			userBlf = (state != 0);
			updateButtonA();
		}
	}

	/**
	 * Changes buttona only while idle, since during calls it serves as the back/retrieve button.
	 */
	private void updateButtonA() {
		Log.d("MainActivity", "updateButtonA - currentCall " + (currentCall == null ? 1 : 0) + ", heldCall " + (heldCall == null ? 1 : 0) + ", callselect " + (callselect ? 1 : 0) + ", userBlf " + (userBlf ? 1 : 0));
		if (currentCall == null && heldCall == null) {
			ImageButton a = findViewById(R.id.buttona);
			if (callselect && userBlf) {
				a.setImageResource(R.drawable.callselect);
				a.setVisibility(View.VISIBLE);
			} else {
				a.setVisibility(View.INVISIBLE);

			}

		}
	}

	/**
	 * Each call takes a fresh snapshot of the service's messages. Without contacts permission the
	 * snapshot is shown straight away. Otherwise a background thread looks up each non-empty
	 * number in device contacts and writes any match into the shared Message.name, then posts back
	 * to the UI thread to filter and redraw. A call made while a pass is running only replaces
	 * historyList; the finishing pass then filters that newer list.
	 */
	@Override
	public void updateHistory()
	{
		if (historyAdapter != null) {
			historyList = new ArrayList<Message>(partner.messages);
			// Let's resolve names if we have read contacts right
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				Log.d("MainActivity", "updateHistory - no contacts permission");
				filterHistory();
				if (historyAdapter != null) {
					historyAdapter.notifyDataSetChanged();
				}
				return;
			}
			if (historyUpdateThread == null) {
				historyUpdateThread = new Thread(new Runnable() {
					@Override
					public void run() {
						Log.d("UpdateThread", "Updating names");
						for (Message d : historyList) {
							if (!d.number.isEmpty()) {
								Cursor cur;
								ContentResolver cr = getContentResolver();
								try {
									cur = cr.query(
											Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(d.number)),
											new String[]{
													ContactsContract.PhoneLookup._ID,
													ContactsContract.PhoneLookup.DISPLAY_NAME},
											null,
											null,
											null);
								} catch (Exception e) {
									cur = null;
									e.printStackTrace();
								}
								if (cur != null) {
									// Only the first matching contact's name is used.
									if (cur.moveToNext()) {
										int index = cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
										d.name = cur.getString(index);
										Log.d("UpdateThread", "Contact: " + d.name);
									}
									cur.close();
								}
							}
						}

						if (mainActivity != null) {
							mainActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										// The worker thread is finishing at this point, so the
										// join returns quickly and the field can be cleared,
										// letting the next updateHistory start a new pass.
										historyUpdateThread.join();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									historyUpdateThread = null;
									Log.d("UpdateThread", "Updating names done");
									filterHistory();
									if (historyAdapter != null) {
										historyAdapter.notifyDataSetChanged();
									}
								}
							});
						}
					}
				});
				historyUpdateThread.start();
			}
		}
	}

	/**
	 * Copies into the existing list so the adapter keeps its reference; nothing happens before the
	 * adapter exists.
	 */
	@Override
	public void updateContacts()
	{
		Log.i("MainActivity", "updateContacts");
		if (systemContactsAdapter != null) {
			contacts.clear();
			contacts.addAll(partner.contacts);
			systemContactsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Values are cached for SettingsFragment's next rebuild as well as shown at once if the screen
	 * exists.
	 */
	@Override
	public void updateConnectionStatus(String status, String address)
	{
		MyLog.d("MainActivity", "updateConnectionStatus - status "+status+", address "+address);
		connectionStatus = status;
		localAddress = address;
		if (settingsFragment != null) {
			Preference p = settingsFragment.findPreference("status");
			if (p != null) {
				p.setSummary(status);
			}
			p = settingsFragment.findPreference("address");
			if (p != null) {
				p.setSummary(address);
			}
		}
	}

	/**
	 * Restarting loader 1 discards any lookup in progress, so only the latest number is resolved.
	 * callId 0 marks a lookup from the dial pad, unlike updateCallDetails, which passes the call's
	 * local id. An empty number or missing permission destroys the loader instead.
	 */
	public void lookupNameForNumber(String number)
	{
		Log.i("MainActivity", "lookupNameForNumber - number "+number);

		if (!number.isEmpty() && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
			Bundle args = new Bundle();
			args.putInt("mode", 1);
			args.putString("number", number);
			args.putInt("callId", 0);
			getSupportLoaderManager().restartLoader(1, args, this);
		}
		else {
			getSupportLoaderManager().destroyLoader(1);
		}
	}

	/**
	 * Receives the result of Partner.lookupNameForNumber, the fallback used when no device contact
	 * matched.
	 */
	@Override
	public void foundContact(String number, Contact contact)
	{
		detailText.setText(contact.name);
	}

	/**
	 * At the top level (empty filter) entries without a "G:" or "GRP:" prefix are shown; within a
	 * group only members whose suffix equals the group are shown, followed by a Back entry whose
	 * "GH:" shortcode returns to the top level when clicked. Example: with shortcodes "GH:Sales",
	 * "G:Sales" and "101", the top level shows the header and "101", and the "Sales" group shows
	 * "G:Sales" and Back.
	 */
	public void filterFavourites(String filter)
	{
		if (this.favouritesAdapter != null) {
			filteredSpeeddials.clear();
			if (partner.favourites != null) {
				for (SpeedDial sd : partner.favourites) {
					if (sd.shortcode.startsWith("G:") || sd.shortcode.startsWith("GRP:")) {
						int pos = sd.shortcode.indexOf(':') + 1;
						String group = sd.shortcode.substring(pos);
						if (group.equals(filter)) {
							filteredSpeeddials.add(sd);
						}
					}
					else if (filter.length() == 0) {
						filteredSpeeddials.add(sd);
					}
				}
			}
			if (filter.length() != 0) {
				SpeedDial back = new SpeedDial();
				back.name = "Back";
				back.shortcode = "GH:";
				filteredSpeeddials.add(back);
			}
		}
	}

	/**
	 * In mode 2 an unanswered "voice" message is kept, while a "voiceOut" message or any answered
	 * message is dropped. Modes other than 1 or 2 leave the list empty.
	 */
	public void filterHistory() {
		if (this.historyAdapter != null && this.historyList != null) {
			this.filteredHistory.clear();
			for (Message message : this.historyList) {
				if (this.historyMode == 1) {
					// Add all entries
					this.filteredHistory.add(message);
				}
				else if (this.historyMode == 2) {
					// Add unanswered entries that are not outgoing voice messages
					if (message.type.compareTo("voiceOut") != 0 && !message.answered) {
						this.filteredHistory.add(message);
					}
				}
			}
		}
	}

	/**
	 * Loader 1 resolves a phone number to a contact name through PhoneLookup. Loader 0 lists
	 * device contacts, filtered by name when a filter is given, excluding null names and sorted
	 * case-insensitively, the order PhoneContactsAdapter's indexer depends on.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		Log.d("MainActivity", "onCreateLoader "+id);
		if (id == 1) {
			this.lookupBundle = args;
			String number = args.getString("number");
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			String[] projection = new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME};
			return new CursorLoader(this, uri, projection, null, null, null);
		}
		else {
			String filter = args.getString("filter");
			Uri contentUri = ContactsContract.Contacts.CONTENT_URI;
			if (filter != null && !filter.isEmpty()) {
				contentUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(filter));
			}
			String[] PROJECTION = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME};
			String SELECTION = ContactsContract.Contacts.DISPLAY_NAME + " IS NOT NULL";
			String SORT_ORDER = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC";
			return new CursorLoader(this, contentUri, PROJECTION, SELECTION, null, SORT_ORDER);
		}
	}

	/**
	 * For loader 0, the first non-null cursor creates the adapter, which is attached to the list
	 * only if phone-contacts mode is active; later cursors are swapped into it.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		Log.d("MainActivity", "onLoadFinished "+loader.getId());
		if (loader.getId() == 0) {
			if (phoneContactsAdapter != null) {
				phoneContactsAdapter.swapCursor(data);
			}
			else if (data != null) {
				String[] from = new String[]{ContactsContract.Contacts.DISPLAY_NAME};
				int[] to = new int[]{android.R.id.text1};
				phoneContactsAdapter = new PhoneContactsAdapter(this, android.R.layout.simple_list_item_1, data, from, to, 0);
				if (contactsMode == 2) {
					contactsListView.setAdapter(phoneContactsAdapter);
				}
			}
		}
		else if (loader.getId() == 1) {
			// For loader 1, the first row's display name is used; an empty result or an exception
			// falls through to the finally block with an empty name.
			String number = null;
			String name = "";

			try {
				if (data != null && data.getCount() > 0) {
					Log.d("MainActivity", "onLoadFinished - count "+data.getCount());
					data.moveToFirst();
					int index = data.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
					name = data.getString(index);
				}
			} catch (Exception e) {
				Log.d("MainActivity", "onLoadFinished - Exception: "+e.getLocalizedMessage());
			} finally {
				// Runs even after an exception. A found name goes to detailText; otherwise the
				// number from the latest loader-1 args is passed to the service.
				if (!name.isEmpty()) {
					Log.d("MainActivity", "onLoadFinished " + loader.getId() + " match - " + name);
					detailText.setText(name);
				} else {
					number = lookupBundle.getString("number");
					if (number != null) {
						Log.d("MainActivity", "onLoadFinished " + Integer.toString(loader.getId()) + " no match - trying system");
						partner.lookupNameForNumber(number);
					}
				}
			}
		}
	}

	/**
	 * Removing the cursor from the adapter before the loader closes it keeps the list from reading
	 * a closed cursor.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Log.d("MainActivity", "onLoaderReset "+loader.getId());
		if (loader.getId() == 0) {
			if (phoneContactsAdapter != null) {
				phoneContactsAdapter.swapCursor(null);
			}
		}
	}

	/**
	 * The service connection is where partner first becomes usable: the service is pointed at this
	 * activity, the list adapters are created over the shared lists, and the saved contact and
	 * history modes are reapplied now that adapters exist. A service already running has its state
	 * replayed into the UI; one not yet running is configured with the stored settings and started
	 * if enabled.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder binder) {
			ImageButton a;
			ImageButton b;
			ImageButton c;
			MainActivity activity = MainActivity.mainActivity;
			partner = ((Partner.LocalBinder) binder).getService();
			Log.d("MainActivity", "onServiceConnected - partner = "+partner);
			partner.activity = activity;
			partner.activityClass = MainActivity.class;

			if (activity != null) {

				favouritesAdapter = new FavouriteArrayAdapter(activity, filteredSpeeddials);
				favouritesListView.setAdapter(favouritesAdapter);

				historyAdapter = new HistoryArrayAdapter(activity, filteredHistory);
				historyListView.setAdapter(historyAdapter);

				systemContactsAdapter = new ContactsArrayAdapter(activity, contacts);

				Log.d("MainActivity", "onServiceConnected - restoring contact mode "+Integer.toString(contactsMode));
				setContactsMode(contactsMode);
				Log.d("MainActivity", "onServiceConnected - restoring history mode "+Integer.toString(historyMode));
				setHistoryMode(historyMode);

				if (partner.started) {
					MyLog.i("ServiceConnection", "recovering call state");
					updateConnectionStatus(partner.connectionStatus, partner.localAddress);
					// With two calls, index 1 becomes current and index 0 held; with one, it
					// becomes current.
					if (partner.calls.size() != 0) {
						if (partner.calls.size() > 1) {
							currentCall = partner.calls.get(1);
							heldCall = partner.calls.get(0);
						}
						else {
							currentCall = partner.calls.get(0);
							heldCall = null;
						}

						updateCallInfo();

						switch (currentCall.state) {
						case OverlapDial:
						case Proceeding:
						case Alerting:
						case Connected:
							tabHost.setCurrentTab(3);
							dialPad.setVisibility(View.INVISIBLE);
							if (heldCall == null) {
								oneCall.setVisibility(View.VISIBLE);
								twoCall.setVisibility(View.INVISIBLE);
							}
							else {
								oneCall.setVisibility(View.INVISIBLE);
								twoCall.setVisibility(View.VISIBLE);
							}
							keyPad.setVisibility(View.INVISIBLE);
							a = findViewById(R.id.buttona);
							a.setVisibility(View.INVISIBLE);
							updateButtonA();
							b = findViewById(R.id.buttonb);
							b.setImageResource(R.drawable.phone_red);
							c = findViewById(R.id.buttonc);
							c.setVisibility(View.INVISIBLE);
							break;
						// A call still ringing is replayed through incomingCall so the incoming
						// screen opens again.
						case Incoming:
						case Ringing:
							Log.i("ServiceConnection", "calling incomingCall");
							incomingCall(currentCall);
							break;
						default:
							break;
						}
					}
					else {
						currentCall = null;
						heldCall = null;
					}
					Log.i("ServiceConnection", "quietMode 0");
					// Paired with quietMode(true) in onStop and quietMode(false) in onStart, which
					// cannot reach the service before binding completes.
					partner.quietMode(false);
					updateFavourites();
					updateHistory();
					updateBadges();
				}
				else {
					partner.versionCode = versionCode;
					partner.versionName = versionName;
					partner.serverAddress = serverAddress;
					partner.serverPort = serverPort;
					partner.user = user;
					partner.password = password;
					partner.wifiOnly = wifiOnly;
					if (enabled) {
						Log.i("ServiceConnection", "starting partner");
						try {
							// Starting a service from the background can throw
							// IllegalStateException on newer Android versions; the failure is
							// logged and binding continues.
							startService(new Intent(activity, Partner.class));
						}
						catch (IllegalStateException ex) {
							Log.d("ServiceConnection", "Failed to start service: "+ex.getMessage());
						}
					}
				}
			}
		}

		// Nothing is reset here; partner keeps its last value until onDestroy.
		public void onServiceDisconnected(ComponentName className) {
		}
	};

	/**
	 * Records whether bindService succeeded so doUnbindService unbinds only once and only after a
	 * real bind.
	 */
	boolean mIsBound = false;

	void doBindService() {
		if (bindService(new Intent(this, Partner.class), mConnection, Context.BIND_AUTO_CREATE)) {
			Log.i("doBindService", "bind success");
			mIsBound = true;
		}
	}
	void doUnbindService() {
		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	/**
	 * An incomingCall action carries the call's local id; the call is found through Partner and
	 * handled by incomingCall, and a zero id or an unknown call is ignored. showHistory and
	 * showFavourites only switch tabs.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		String action = intent.getAction();
		if (action != null) {
			Log.i("MainActivity", "onNewIntent - action " + action);

			if (action.equals("incomingCall")) {
				if (partner != null) {
					CallRecord cr = null;
					int callRef = intent.getIntExtra("callRef", 0);
					if (callRef != 0) {
						cr = partner.findCallByLocalId(callRef);
					}
					Log.i("MainActivity", "onNewIntent - callRef" + callRef + ", cr " + cr + ", currentCall " + currentCall);
					if (cr != null) {
						Log.i("MainActivity", "onNewIntent calling incomingCall");
						incomingCall(cr);
					}
				}
				else {
					// The call state is recovered in onServiceConnected once the service is bound.
					Log.i("MainActivity", "onNewIntent - waiting for onServiceConnected");
				}
			}
			else if (action.equals("showHistory")) {
				tabHost.setCurrentTab(1);
			}
			else if (action.equals("showFavourites")) {
				tabHost.setCurrentTab(0);
			}
		}
		else {
			Log.i("MainActivity", "onNewIntent");
		}
	}

	@Override
	protected void onStart()
	{
		Log.i("MainActivity", "onStart");
		super.onStart();
		activityStarted = true;
		if (partner != null) {
			Log.i("MainActivity", "quietMode 0");
			partner.quietMode(false);
		}
	}

	@Override
	protected void onRestart()
	{
		Log.i("MainActivity", "onRestart");
		super.onRestart();
	}

	/**
	 * The preference listener is registered only while the activity is in the foreground.
	 */
	@Override
	protected void onResume()
	{
		Log.i("MainActivity", "onResume");
		super.onResume();
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * The tab and modes are saved before the listener is removed; none of these keys is a case in
	 * UpdateSetting, so the resulting change callbacks have no effect.
	 */
	@Override
	protected void onPause()
	{
		Log.i("MainActivity", "onPause");
		int currentTab = tabHost.getCurrentTab();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putInt("currentTab", currentTab);
		editor.putInt("contactsMode", contactsMode);
		editor.putInt("historyMode", historyMode);
		editor.apply();
		super.onPause();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Leaving the app while on the history tab clears missed calls just as switching away from the
	 * tab does.
	 */
	@Override
	protected void onStop()
	{
		Log.i("MainActivity", "onStop");
		activityStarted = false;
		if (partner != null) {
			Log.i("MainActivity", "quietMode 1");
			partner.quietMode(true);
			if (currentTab.equals("history")) {
				partner.clearMissedCalls();
				updateBadges();
			}
		}
		super.onStop();
	}

	/**
	 * Timers are cancelled first so no tick posts work to a destroyed activity. Adapters are
	 * detached, the service is told the activity is gone, and the binding is released before the
	 * static reference and connection are cleared.
	 */
	@Override
	protected void onDestroy()
	{
		Log.i("MainActivity", "onDestroy");
		if (durationTimer != null)
		{
			durationTimer.cancel();
			durationTimer = null;
		}
		if (flashTimer != null)
		{
			flashTimer.cancel();
			flashTimer = null;
		}
		favouritesListView.setAdapter(null);
		favouritesAdapter = null;
		historyListView.setAdapter(null);
		historyAdapter = null;
		contactsListView.setAdapter(null);
		if (partner != null) {
			partner.activity = null;
		}
		doUnbindService();
		partner = null;
		mainActivity = null;
		mConnection = null;
		super.onDestroy();
	}
}
