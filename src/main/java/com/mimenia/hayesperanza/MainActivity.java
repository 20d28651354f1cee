/*
 * Plays a live audio stream, either locally through MusicService or on a Cast receiver, and keeps
 * the play/stop button, the now-playing title and the cover image in step with it. onCreate wires
 * the UI, the ads, the navigation drawer and, off TV, the Cast manager, then starts local playback
 * if the stream should be playing and no Cast notification service is running. The flags
 * mStreamIsPlaying and mCastIsActive are shared by the play button, the Cast consumer callbacks,
 * the network callbacks and local MODIFY_UI broadcasts. onResume and onPause pair up network
 * monitoring, the Cast UI counter and the metadata listener.
 */
package com.mimenia.hayesperanza;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ViewDragHelper;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.mimenia.hayesperanza.model.MusicProvider;
import com.mimenia.hayesperanza.utils.NetworkHelper;
import com.mimenia.hayesperanza.utils.UpdateMetaInfoService;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives connectivity changes from NetworkHelper and song or cover changes from
 * UpdateMetaInfoService through the listener interfaces it implements.
 */
public class MainActivity extends AppCompatActivity implements
		NavigationView.OnNavigationItemSelectedListener, NetworkHelper.NetworkStateReceiverListener, UpdateMetaInfoService.MetadataUpdatedListener {
	

	/** Logging */
	private static final String TAG = "SRApp.MainActivity";
	
	/** Intent actions and extras */
	public static final String MODIFY_UI_ACTION 			  = "MainActivity.MODIFY_UI_ACTION";
	/**
	 * Each ACTION_ value travels as the MODIFY_UI_ACTION string extra of a MODIFY_UI broadcast and
	 * is dispatched by the switch in mBroadcastReceiver.
	 */
	public static final String ACTION_UPDATE_TITLE 			  = "MainActivity.UI_ACTION_UPDATE_TITLE";
	public static final String ACTION_SHOW_LOADING_DIALOG 	  = "MainActivity.SHOW_LOADING_DIALOG";
	public static final String ACTION_DISMISS_LOADING_DIALOG  = "MainActivity.DISMISS_LOADING_DIALOG";
	/**
	 * The only action in the filter that mBroadcastReceiver is registered with.
	 */
	public static final String MODIFY_UI  					  = "MainActivity.MODIFY_UI";
	public static final String ACTION_SHOW_PLAY_BUTTON 		  = "MainActivity.ACTION_SHOW_PLAY_BUTTON";
	public static final String ACTION_SHOW_PAUSE_BUTTON 	  = "MainActivity.ACTION_SHOW_PAUSE_BUTTON";
	public static final String ACTION_HIDE_PLAY_BUTTON 		  = "MainActivity.ACTION_HIDE_PLAY_BUTTON";
	public static final String ACTION_TOGGLE_PLAY_BUTTON 	  = "MainActivity.ACTION_TOGGLE_PLAY_BUTTON";
	public static final String ACTION_CAST_NOTIF_DESTROYED 	  = "MainActivity.ACTION_CAST_NOTIF_DESTROYED";
	public static final String ACTION_SHOW_BUFFERING_DIALOG   = "MainActivity.SHOW_BUFFERING_DIALOG";
	public static final String ACTION_DISMISS_BUFFERING_DIALOG= "MainActivity.DISMISS_BUFFERING_DIALOG";


	/** Keep track of stuff */
	private boolean mCastIsActive;
	/**
	 * Starts true so that a fresh launch with no saved state begins playback in onCreate; on
	 * recreation it is replaced by the value saved under KEY_WAS_PLAYING.
	 */
	private boolean mStreamIsPlaying 		  = true;

	/**
	 * Set once in onCreate. When true, mDrawer, mDrawerToggle and mCastManager are never assigned,
	 * so code that touches the Cast manager checks this flag first or runs only from callbacks
	 * registered off TV.
	 */
	private boolean mIsRunningOnTV;	
	/**
	 * Set only by the drawer's exit item, so that onDisconnected does not restart local playback
	 * while the app is shutting down.
	 */
	private boolean mUserExited;
	
	/** UI elements */
	private ImageButton mPlayButton;
	private ImageView mCoverImage;
	private TextView mNowPlayingtext;
	/**
	 * A single progress dialog; showDialogWithText cancels the previous one before creating a
	 * replacement.
	 */
	private ProgressDialog mDialog;
	/**
	 * Built lazily on the first connectivity alert and reused for later ones.
	 */
	private AlertDialog mInternetDialog;
	private DrawerLayout mDrawer;
	private ActionBarDrawerToggle mDrawerToggle;

	/** AdMob elements */
	private AdView mAdView;
	private InterstitialAd mInterstitialAd;

	/** Cast elements */
	private VideoCastManager mCastManager;
	private String mCastReceiverId;
	
	/** App core elements */
	private MusicProvider mMusicProvider;
	/**
	 * Shared intent whose action is overwritten by every setAction call, so each startService
	 * sends whatever action was set just before it.
	 */
	private Intent mMusicServiceIntent;
	private NetworkHelper mNetworkHelper;
	private LocalBroadcastManager mLocalBroadcastManager;
	/**
	 * Left null below API 21, where the register and unregister helpers return before using it.
	 */
	private ConnectivityManager.NetworkCallback mNetworkCallback;
	
	/** Saved State Keys */
	private static final String KEY_WAS_PLAYING = "MainActivity.KEY_WAS_PLAYING";
	private static final String KEY_PLAY_WAS_SHOWING = "MainActivity.PLAY_WAS_SHOWING";

	/**
	 * Interstitial that is shown as soon as its load completes.
	 */
	private InterstitialAd interstitialAd;


    /** INITIALIZE **/
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

	    MobileAds.initialize(this,"ca-app-pub-0000000000000000~0000000000");

	    // Create the InterstitialAd and set the adUnitId (interstitial ad unit ID).
	    interstitialAd = new InterstitialAd(this);
	    interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

	    AdRequest adRequest = new AdRequest.Builder()
             .build();
	    // Begin loading your interstitial.
	    interstitialAd.loadAd(adRequest);

	    // Shows the interstitial the moment it finishes loading, so one appears each time the
	    // activity is created and the load succeeds.
	    interstitialAd.setAdListener(new AdListener() {
		    @Override
		    public void onAdLoaded() {
			    if (interstitialAd.isLoaded()) {
				    interstitialAd.show();
			    }
		    }
	    });

	    mCoverImage = findViewById(R.id.cover);
 	    UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
 	    
        // In TV mode the drawer and all Cast setup are skipped; mIsRunningOnTV then guards the
        // later uses of those objects.
        if ( uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
			mIsRunningOnTV = true;
        } else {
        	mIsRunningOnTV = false;
        
            mDrawer = findViewById(R.id.drawer_layout);
            // Both drawer callbacks invalidate the options menu. Each opening attaches the exit
            // handler again, replacing the listener set on the previous opening.
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            	@Override
            	public void onDrawerClosed(View drawerView) {
            		super.onDrawerClosed(drawerView);
            		invalidateOptionsMenu();
            	}

            	@Override
            	public void onDrawerOpened(View drawerView) {
            		super.onDrawerOpened(drawerView);
            		invalidateOptionsMenu();
            		RelativeLayout exit = findViewById(R.id.exit_app);
            		if (exit != null)
            			exit.setOnClickListener( new View.OnClickListener() {
            				@Override
            				public void onClick(View view) {
            					// Set before disconnecting so that the onDisconnected callback
            					// does not start MusicService again.
            					mUserExited = true;
            					// Shutdown order: stop the Cast notification service if one is
            					// configured, stop local playback, drop the metadata listener,
            					// disconnect the Cast device, then finish the activity.
            					if (mCastManager.getNotificationServiceClass() != null) {
            						stopService(new Intent(MainActivity.this, mCastManager.getNotificationServiceClass()  ) );
            					}

            					stopService(new Intent(getApplication(), MusicService.class  ) );
            					stopListeningForMetaUpdates();
            					mCastManager.disconnectDevice(true, true, true);
            					finish();
            				}
            			}
            		);
            	}
            };
            
            if (mDrawer != null) 
            	mDrawer.setDrawerListener(mDrawerToggle);

            mDrawerToggle.syncState();

            // Increase Drawer Edge Size
            try {
                // Reaches the private left ViewDragHelper of the DrawerLayout by reflection and
                // multiplies its edge size by 15, so an edge of 20 px becomes 300 px and the
                // drawer can be dragged open from further inside the screen. If a field name is
                // not found, the exception is printed and the default edge is kept.
                Field mDragger = mDrawer.getClass().
                        getDeclaredField(
                                "mLeftDragger");//mRightDragger for right obviously
                mDragger.setAccessible(true);
                ViewDragHelper draggerObj =
                        (ViewDragHelper) mDragger.get(mDrawer);

                Field mEdgeSize = draggerObj.getClass().getDeclaredField(
                        "mEdgeSize");
                mEdgeSize.setAccessible(true);
                int edge = mEdgeSize.getInt(draggerObj);

                mEdgeSize.setInt(draggerObj, edge * 15 );
            } catch (Exception e) {
                e.printStackTrace();
            }

            NavigationView navigationView = findViewById(R.id.nav_view);
            if (navigationView != null) {
            	navigationView.setNavigationItemSelectedListener(this);
            }
            
            // Configures the Cast library with the receiver app id: auto and Wi-Fi reconnection,
            // lock screen controls, a notification with two actions, and MainActivity as the
            // activity it opens.
            mCastReceiverId = getString(R.string.cast_app_id);
            VideoCastManager.initialize(this, new CastConfiguration.Builder(mCastReceiverId)
            	    .enableAutoReconnect()
            	    .setCastControllerImmersive(false)
            	    .enableLockScreen()
            	    .enableNotification()
            	    .enableWifiReconnection()
            	    .setTargetActivity(MainActivity.class)
            	    .setNextPrevVisibilityPolicy(1)
            	    .addNotificationAction(1, true)
            	    .addNotificationAction(4, true)
            	    .build());
            
            mCastManager = VideoCastManager.getInstance();
            VideoCastManager.checkGooglePlayServices(this);
            mCastManager.setLiveStreamDuration(359640000);
            // Tries to resume an earlier Cast session and then registers mCastConsumer for session
            // and player callbacks.
            mCastManager.reconnectSessionIfPossible();
            mCastManager.addVideoCastConsumer(mCastConsumer);
        }
        
	    mPlayButton = findViewById(R.id.toggle_playing);
		mMusicServiceIntent = new Intent(getApplication(), MusicService.class  );
	    
		// Restores the playing flag and the play button's visibility saved by onSaveInstanceState.
		if (savedInstanceState != null) {
			mStreamIsPlaying = savedInstanceState.getBoolean(KEY_WAS_PLAYING);
			boolean showPlay = savedInstanceState.getBoolean(KEY_PLAY_WAS_SHOWING);
			mPlayButton.setVisibility( showPlay ? View.VISIBLE : View.GONE);
		}
		
	    // A running Cast notification service means the stream is playing on a receiver, so local
	    // playback starts only when it should be playing and no such service is found.
	    if ( (mStreamIsPlaying) && (!isCastServiceRunning()) )
	    	startMusicServiceIfOnlineOrAlert();

	    mPlayButton.setOnClickListener( playbuttonListener );
	    mNowPlayingtext = findViewById(R.id.now_playing_text);
	    // Selecting the text view lets a marquee-style title scroll.
	    mNowPlayingtext.setSelected(true);
	    	    
        // Local broadcasts from other components drive the UI changes handled by
        // mBroadcastReceiver.
        IntentFilter filter = new IntentFilter();
		filter.addAction(MODIFY_UI);
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplication());
		mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
		
	    // NetworkHelper is registered for CONNECTIVITY_ACTION in onResume and reports back through
	    // networkAvailable and networkUnavailable; on API 21 and up a NetworkCallback reports as
	    // well.
	    mNetworkHelper = new NetworkHelper();
	    mNetworkHelper.addListener(this);
	    initNetworkCallback();
		
		mMusicProvider = MusicProvider.getInstance();
		// Loads whatever cover URL the provider already holds; onWindowFocusChanged repeats this
		// later.
		onCoverImageUpdated();

		// Load an ad into the AdMob banner view.
		mAdView = findViewById(R.id.adView);
		AdRequest adRequest1 = new AdRequest.Builder()
				.build();

		mAdView.loadAd(adRequest1);
		// Every failed banner load issues a fresh request, so retries continue for as long as
		// loads fail.
		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				AdRequest adRequest = new AdRequest.Builder()
						.build();

				mAdView.loadAd(adRequest);
		}
	});
    }

    /** MENU **/
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);
        
        // Setup Cast Button for context menu
        if (!mIsRunningOnTV)
        	mCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
        
        return true;
    }

	/**
	 * Checks connectivity before starting playback; when offline it shows the alert and marks the
	 * stream as stopped so the flag matches what is actually playing.
	 */
	private void startMusicServiceIfOnlineOrAlert(){
		if (NetworkHelper.isOnline(getApplicationContext())) {
			startService(new Intent(this, MusicService.class  ).setAction(MusicService.ACTION_PLAY) );
			mStreamIsPlaying = true;
		} else {
			showNoInternetAlertDialog();
			mStreamIsPlaying = false;
		}
	}
	
	/**
	 * Use AlertDialog to show user there is no Internet connectivity
	 */
	private void showNoInternetAlertDialog() {	
		// Built only once and not cancelable, so the user has to press Ok to close it; later calls
		// just show it again.
		if (mInternetDialog == null) {
			mInternetDialog = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.AppTheme_AlertDialog))
			.setTitle(getString(R.string.no_internet_title))
			.setMessage(getString(R.string.no_internet_message))
			.setCancelable(false)
			.setPositiveButton("Ok", null)
			.create();
			
		    mInternetDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
			        ColorUtils.setAlphaComponent(getResources().getColor(R.color.colorPrimary), 180)));
		    
		    mInternetDialog.getWindow().setTitleColor(getResources().getColor(R.color.colorAccent));
		    mInternetDialog.show();
		}
			
	    // On the first call the dialog is already showing after creation, so this branch matters
	    // only for later calls.
	    if (!mInternetDialog.isShowing()) {
	    	mInternetDialog.show();
	    	Log.d(TAG, "Internet Connection Lost");
	    }
	}

	/**
	 * Cancel rather than discard, because the same dialog object is reused by
	 * showNoInternetAlertDialog.
	 */
	private void dismissInternetAlertDialog() {
		if ( mInternetDialog != null ) {
			mInternetDialog.cancel();
		}
	}

	
	/** NAVIGATION **/
	
    /** Media play/pause keys toggle playback, the back key closes the
    drawer or leaves the app */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Media play and pause keys reuse the play button's click handler, so they follow the same
		// local or Cast logic.
		switch(keyCode){
		case KeyEvent.KEYCODE_MEDIA_PLAY:
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
			mPlayButton.performClick();
			return true;
		case KeyEvent.KEYCODE_BACK:
			DrawerLayout drawer = findViewById(R.id.drawer_layout);
			// Back first closes an open drawer; in TV mode it never closes a drawer.
			if (drawer.isDrawerOpen(GravityCompat.START) && !mIsRunningOnTV)
				drawer.closeDrawer(GravityCompat.START);
			else {
				// On the first, non-repeated press: if the play button is hidden, the receiver is
				// unregistered, the music service stopped and the process ended; otherwise the
				// task moves to the back and playback continues. Repeated key events fall through
				// to onBackPressed.
				if (event.getRepeatCount() == 0) {
					// Kill UI
					if (mPlayButton != null && mPlayButton.getVisibility() == View.GONE) {
						mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
						stopService(new Intent(getApplication(), MusicService.class  ) );
						
						// Clear core data
						android.os.Process.killProcess(android.os.Process.myPid());
						return true;
					}
					else {
						moveTaskToBack(true);
					}
				} else {
					super.onBackPressed();
				}
			}

			return false;
		default:
			return false;
		}
	}
	
	@SuppressWarnings("StatementWithEmptyBody")
	@Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Web items use ACTION_VIEW with a URL from resources; the phone and email items replace
        // the intent with a dial or sendto intent built from tel: and mailto: URIs.
        Intent openWebPage = new Intent(Intent.ACTION_VIEW);
        if (id == R.id.nav_facebook) {
        	openWebPage.setData(Uri.parse(getString(R.string.facebook_url)));
        } else if (id == R.id.company_website) {
        	openWebPage.setData(Uri.parse(getString(R.string.company_website)));
        } else if (id == R.id.phone) {
        	openWebPage = new Intent(Intent.ACTION_DIAL);
        	openWebPage.setData( Uri.parse("tel:" +  getString(R.string.phone_no)));
        } else if ( id == R.id.email) {
        	openWebPage = new Intent(Intent.ACTION_SENDTO);
        	openWebPage.setType("message/rfc822");
        	openWebPage.setData( Uri.parse("mailto:" + getString(R.string.email)) );
        }

		// If no installed app handles the intent, a short-lived alert explains this instead of
		// crashing.
		try {
			startActivity(openWebPage);
		} catch (ActivityNotFoundException e) {
			Log.d(TAG, e.getMessage());
			presentAutocancealableNoActivityAlert("Cannot perform action",
									              "Check if you have an application installed that supports this action");
		}
  
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

	/**
	 * Builds a cancelable, tinted alert that a Timer dismisses after 5000 ms; the timer cancels
	 * itself after its single run.
	 */
	private void presentAutocancealableNoActivityAlert(String title, String message) {
		final AlertDialog noActivityDialog = new AlertDialog.Builder(
				new ContextThemeWrapper(MainActivity.this, R.style.AppTheme_AlertDialog))
						.setTitle(title)
						.setMessage(message)
						.setCancelable(true)
						.create();

		noActivityDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
				ColorUtils.setAlphaComponent(getResources().getColor(R.color.colorPrimary), 150)));

		noActivityDialog.getWindow().setTitleColor(getResources().getColor(R.color.colorAccent));
		noActivityDialog.show();

		final Timer timer = new Timer();
		timer.schedule(
				new TimerTask() {
					@Override
					public void run() {
						noActivityDialog.dismiss();
						timer.cancel();
					}
				},
				5000);

	}
	
    /** Show progress dialog */
    private void showDialogWithText( String text, boolean cancel ) {
		// Cancels any existing dialog first, so only one progress dialog is shown; cancel decides
		// whether a touch outside closes it, true for buffering and false for loading.
		dismissDialog();
		mDialog = new ProgressDialog( this, R.style.AppTheme_AlertDialog );
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.setMessage(text);
		mDialog.setIndeterminate(false);
		mDialog.setCanceledOnTouchOutside(cancel);
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
		        ColorUtils.setAlphaComponent(getResources().getColor(R.color.colorPrimary), 180)));
		mDialog.show();
    }
    
    private void dismissDialog(){
    	if ( mDialog != null ) {
    		mDialog.cancel();
    	}
    } 
    
	/**
	 * Describes the live stream for the Cast receiver: generic metadata whose title is the app
	 * name, with the same background image added twice.
	 */
	private MediaInfo buildMediaInfo() {
		  MediaMetadata metaData = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
		
		  metaData.putString(MediaMetadata.KEY_TITLE, this.getString(R.string.app_name));
		  Uri bUri = Uri.parse(getString(R.string.internet_background_for_cast));
		  WebImage background = new WebImage(bUri);
		  metaData.addImage(background);
		  metaData.addImage(background);

		  // The content id is the stream link from resources, sent as a live audio/mpeg stream.
		  return new MediaInfo.Builder(getString(R.string.app_shoutcast_link))
		                .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
		                .setContentType("audio/mpeg")
		                .setMetadata(metaData)
		                .build();
	}
    
    /** CAST */
    private final VideoCastConsumerImpl mCastConsumer = new VideoCastConsumerImpl() {
        // The Cast callbacks keep mCastIsActive and mStreamIsPlaying in step with the remote
        // session. On failure the dialog is dismissed, the device disconnected and the button
        // reset to play.
        @Override
        public void onFailed(int resourceId, int statusCode) {
        	super.onFailed(resourceId, statusCode);
			Log.d(TAG, "Cast receiver failed w code " + resourceId);
        	Toast.makeText(MainActivity.this, "Casting failed.", Toast.LENGTH_SHORT).show();
        	dismissDialog();
        	mCastManager.disconnect();
        	mPlayButton.setImageResource(R.drawable.play);
        	mCastIsActive = false; 
        	mStreamIsPlaying = false;
        }
        
        // A suspension resets the button and flags but does not disconnect, leaving reconnection
        // to the Cast library.
        @Override
        public void onConnectionSuspended(int cause) {
             super.onConnectionSuspended(cause); 
	         Log.d(TAG, "Cast receiver connection suspended");
	         Toast.makeText(MainActivity.this, "Cast receiver connection suspended", Toast.LENGTH_SHORT).show();
	         mPlayButton.setImageResource(R.drawable.play);
	         mCastIsActive = false;
	         mStreamIsPlaying = false;
         }
        
        @Override
        public void onDisconnected() {
            super.onDisconnected();
            mCastIsActive = false;
            Log.d(TAG, "You've disconnected from VIDEO." );
	         
            // After a disconnect, local playback resumes only if the stream was playing and the
            // user did not exit; the helper still checks connectivity first.
            if (!mUserExited && mStreamIsPlaying)
	             startMusicServiceIfOnlineOrAlert();
         }
        
        @Override
        public void onApplicationConnected(ApplicationMetadata appMetadata,
                String sessionId, boolean wasLaunched) {
            super.onApplicationConnected(appMetadata, sessionId, wasLaunched);
            
            // Shows a loading dialog that cannot be dismissed by touch and loads the stream with
            // autoplay from position 0; the dialog is dismissed in
            // onRemoteMediaPlayerStatusUpdated once remote playback runs, or here if loading
            // throws.
            try {
            	showDialogWithText( getString(R.string.ccl_loading), false );
        	    mCastManager.loadMedia(buildMediaInfo() , true, 0);
        	    mCastIsActive = true;
            } catch(Exception e) {
            	dismissDialog();
            	Toast.makeText(MainActivity.this, "Casting failed.", Toast.LENGTH_SHORT).show();
            }
       }
        
       @Override
       public void onApplicationDisconnected(int errorCode) {
    	  Log.d(TAG, "Disconnected from receiver");
          super.onApplicationDisconnected(errorCode);

          mCastIsActive = false;
       }
       
        @Override
        public void onRemoteMediaPlayerStatusUpdated() {
        	super.onRemoteMediaPlayerStatusUpdated();

            // Any remote status update stops local playback if it was running, so the stream is
            // not heard both locally and on the receiver.
            if ( (mStreamIsPlaying)  ) {
         		stopService(new Intent(getApplication(), MusicService.class  ) );
         		mStreamIsPlaying = false;
            }
           	
         	try {
             	// The flag and icon are then derived from the remote player state; if the state
             	// cannot be read, both are left as they are.
             	if ( mCastManager.isRemoteMediaPlaying()  ) {
             		mPlayButton.setImageResource(R.drawable.stop);
		    		mStreamIsPlaying = true;
		    		dismissDialog();
             	} else {
             		mPlayButton.setImageResource(R.drawable.play);
             		mStreamIsPlaying = false;
             	}
         	} catch (TransientNetworkDisconnectionException e) {
  			   e.printStackTrace();
  		   	} catch (NoConnectionException e) {
  			    e.printStackTrace();
  		   }
        }
	};

    @Override
    protected void onResume() {
        	super.onResume();
            // Refetches the Cast manager and increments its UI counter, balanced by the decrement
            // in onPause, and registers the consumer again.
            if (!mIsRunningOnTV) {
            	mCastManager = VideoCastManager.getInstance();
                mCastManager.incrementUiCounter();
                mCastManager.addVideoCastConsumer(mCastConsumer);
            }
            
        // Both network monitors are registered here and unregistered in onPause.
        registerReceiver(mNetworkHelper, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	    registerConnectivityNetworkMonitorForAPI21AndUp();

	    // Going offline while paused produces no callback, so connectivity is checked again on
	    // resume.
	    if (!NetworkHelper.isOnline(getApplicationContext()))
	    	networkUnavailable();

		// Starts the metadata service and subscribes to it; onPause unsubscribes.
		startListeningForMetaUpdates();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!mIsRunningOnTV) {
        	mCastManager.decrementUiCounter();
        }

		unregisterReceiver(mNetworkHelper);
		unregisterConnectivityNetworkMonitorForAPI21AndUp();
        stopListeningForMetaUpdates();
    }
    
	/**
	 * Reloads the cover when the window gains focus, when the image view has its laid-out size
	 * that the Picasso resize uses.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	      super.onWindowFocusChanged(hasFocus);
	      if (hasFocus)
	    	  onCoverImageUpdated();
	}
	
	/**
	 * Saves the playing flag and button visibility that onCreate reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    outState.putBoolean(KEY_WAS_PLAYING, mStreamIsPlaying);
	    outState.putBoolean(KEY_PLAY_WAS_SHOWING, mPlayButton.getVisibility() == View.VISIBLE);
	}
    
	@Override
	protected void onStart() {
	    super.onStart();
        // Brings the button icon in line with the playing flag and refreshes the title each time
        // the activity becomes visible.
        if (mStreamIsPlaying) {
        	mPlayButton.setImageResource(R.drawable.stop);
        }
		else
		{
			mPlayButton.setImageResource(R.drawable.play);
		}
		
        mNowPlayingtext.setText( mMusicProvider.getCurrentSongTitle() );
	}
	
	/**
	 * Scans all running services for the Cast library's notification service by class name and, as
	 * a side effect, updates mCastIsActive to match the result.
	 */
	private boolean isCastServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if ("com.google.android.libraries.cast.companionlibrary.notification.VideoCastNotificationService".equals(service.service.getClassName())) {
	        	mCastIsActive = true;
	            return true;
	        }
	    }
	    mCastIsActive = false;
	    return false;
	}

	/** STATE LISTENERS AND RECEIVERS **/
	
	/**
	 * Network state callbacks
	 */
	@Override
	public void networkAvailable() {
		// A restored connection only closes the alert; playback is not restarted automatically.
		dismissInternetAlertDialog();
	}

	@Override
	public void networkUnavailable() {
		// Waits 5000 ms and checks again, so a brief drop does not stop playback. If still
		// offline, it shows the alert, sends ACTION_STOP to the music service if playing and
		// resets the flag and icon.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Double check please
				if (NetworkHelper.isOnline(getApplicationContext())) return;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showNoInternetAlertDialog();		

						if (mStreamIsPlaying)
							startService(mMusicServiceIntent.setAction(MusicService.ACTION_STOP));
						
						mStreamIsPlaying = false;
						mPlayButton.setImageResource(R.drawable.play);
					}
				});
			}
		}, 5000);
	}
	
	/**
	 * Network state callbacks API 21 and up
	 */
	private void initNetworkCallback() {
	    // Below API 21 no callback is created and only the CONNECTIVITY_ACTION broadcast reports
	    // changes.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
	        return;
	    }

	    mNetworkCallback = new ConnectivityManager.NetworkCallback() {
	        @Override
	        public void onAvailable(Network network) {
	            networkAvailable();
	        }

	        @Override
	        public void onLost(Network network) {
	            // onLost is posted to the UI thread so that the Handler created in
	            // networkUnavailable uses the main thread's looper.
	            runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                    networkUnavailable();
	                }
	            });
	        }
	    };
	}

	public void registerConnectivityNetworkMonitorForAPI21AndUp() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return;

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkRequest.Builder requestBuilder = new NetworkRequest.Builder();
	    // A request with no added capabilities, built with the builder's defaults.
	    NetworkRequest networkRequest = requestBuilder.build();
	    cm.registerNetworkCallback(networkRequest, mNetworkCallback);
	}

	public void unregisterConnectivityNetworkMonitorForAPI21AndUp() {
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
	    	return;

	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    cm.unregisterNetworkCallback(mNetworkCallback);
	}

	/** INTENT RECEIVERS **/
    private final BroadcastReceiver mBroadcastReceiver =  new BroadcastReceiver() {
    	// Handles only MODIFY_UI intents; the MODIFY_UI_ACTION extra chooses which UI change to
    	// apply and keeps mStreamIsPlaying in step with the button icon.
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		// retrieve the data from the message
    		if ( intent.getAction().equals(MODIFY_UI) ) {
    			
    			String action = intent.getStringExtra(MODIFY_UI_ACTION);
    			switch(action) {
    			case ACTION_UPDATE_TITLE:
					mNowPlayingtext.setText( mMusicProvider.getCurrentSongTitle() );
					break;
				case  ACTION_SHOW_LOADING_DIALOG:
					showDialogWithText("Loading ...", false);
					break;
				case ACTION_DISMISS_LOADING_DIALOG :
					dismissDialog();
					break;
				case ACTION_SHOW_PLAY_BUTTON:
					mPlayButton.setImageResource(R.drawable.play);
					mStreamIsPlaying = false;
					break;
				case ACTION_SHOW_PAUSE_BUTTON:
					mPlayButton.setImageResource(R.drawable.stop);
					mStreamIsPlaying = true;
					break;
				case ACTION_HIDE_PLAY_BUTTON:
					mPlayButton.setVisibility(View.GONE);
					break;
				case ACTION_TOGGLE_PLAY_BUTTON:
					break;
				// The buffering dialog, unlike the loading dialog, can be closed by touching
				// outside it.
				case ACTION_SHOW_BUFFERING_DIALOG:
					showDialogWithText("Buffering...", true);
					break;
				case ACTION_DISMISS_BUFFERING_DIALOG:
					dismissDialog();
					break;
    			}
    		}
    	}
    };

    @Override
    protected void onDestroy() {
		// Undoes the receiver registration and the Cast consumer registration made in onCreate.
		super.onDestroy();
		mLocalBroadcastManager.unregisterReceiver( mBroadcastReceiver );
		if (!mIsRunningOnTV)
			mCastManager.removeVideoCastConsumer(mCastConsumer);
    }

	/**
	 * Starts the metadata service and listens for its song and cover updates.
	 */
	public void startListeningForMetaUpdates() {
		// The service is started on every resume; the listener list lives on the service class, so
		// removal in onPause keeps callbacks from arriving while the activity is paused.
		startService(new Intent(this, UpdateMetaInfoService.class));
		UpdateMetaInfoService.addListener(this);
	}

	/**
	 * Stops listening for song and cover updates.
	 */
	public void stopListeningForMetaUpdates() {
		UpdateMetaInfoService.removeListener(this);
	}

	@Override
	public void onSongTitleUpdated() {
		// Updates can arrive off the main thread, so they are posted to the UI thread; the cover
		// returns to the default background until a new cover update arrives.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mNowPlayingtext.setText(mMusicProvider.getCurrentSongTitle());
				mCoverImage.setImageResource(R.drawable.background);
			}
		});
	}

	@Override
	public void onCoverImageUpdated() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An empty URL leaves the current image. Otherwise Picasso loads the cover resized
				// to the view and centred inside it, using the default background as placeholder
				// and on error; exceptions are caught and ignored.
				if (mMusicProvider.getAlbumCoverImageURL().isEmpty())
					return;
				
				try
				{
					Picasso.with(MainActivity.this)
							.load(mMusicProvider.getAlbumCoverImageURL())
							.placeholder(R.drawable.background)
					        .error(R.drawable.background)
							.resize(mCoverImage.getWidth(), mCoverImage.getHeight())
							.centerInside()
							.into(mCoverImage);
				}
				catch (Exception e)
				{
					String msg = e.getMessage();
				}
			}
		});
	}

	@Override
	public void onExtraInfoPrepared() {}

	/** USER INTERACTION **/
	  View.OnClickListener playbuttonListener = new View.OnClickListener() {
		      // The icon flips first, and to stop only when online. With no Cast session, or on
		      // TV, local playback is paused or started. With a Cast session connected or
		      // connecting, remote playback is toggled, and the icon set here is corrected by the
		      // next remote status update.
		      @Override
			  public void onClick(View v) {
		    	  
				   if ( mStreamIsPlaying )
				       mPlayButton.setImageResource(R.drawable.play);
		    	   else if (NetworkHelper.isOnline(MainActivity.this))
		    		   mPlayButton.setImageResource(R.drawable.stop);
		    		   
				   if (mIsRunningOnTV || !( (mCastManager.isConnected() ) || mCastManager.isConnecting()) ){
					  if ( mStreamIsPlaying ) {
					 	  startService( mMusicServiceIntent.setAction(MusicService.ACTION_PAUSE) );
					 	  mStreamIsPlaying = false;
					  }
				      else 
						  startMusicServiceIfOnlineOrAlert();
				   } else {
					   try {
						      mCastManager.togglePlayback();
						      mPlayButton.setImageResource(R.drawable.play);
					   } catch (CastException e) {
						   e.printStackTrace();
					   } catch (TransientNetworkDisconnectionException e) {
						   e.printStackTrace();
					   } catch (NoConnectionException e) {
						   e.printStackTrace();
					   }
					}
			  }
		  };
}
