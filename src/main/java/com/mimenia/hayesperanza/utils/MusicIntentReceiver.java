/*
 * Maps two system broadcasts to playback commands for the music service. Audio becoming noisy,
 * such as headphones being unplugged, shows a short toast and pauses. Media-button presses send
 * toggle, play, pause or stop. Each command is delivered by starting the service with an action
 * string, whether or not it is already running.
 */
package com.mimenia.hayesperanza.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.Toast;

import com.mimenia.hayesperanza.MusicService;

/**
 * Turns noisy-audio and media-button broadcasts into start commands for the music service,
 * addressed to MusicService with an action string.
 */
public class MusicIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent.getAction().equals(
                AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            Toast.makeText(ctx, "Headphones disconnected.",
                    Toast.LENGTH_SHORT).show();
            ctx.startService(new Intent(ctx, MusicService.class).setAction(MusicService.ACTION_PAUSE));
        }
        else if(intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)){
            // The key event comes from the broadcast extras; one button press delivers a down
            // event and an up event.
            KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
            int action = event.getAction();
            // Acting only on the down event makes one press issue one command, not two.
            if(action != KeyEvent.ACTION_DOWN){
                return;  //not interested in KeyEvent.ACTION_UP
            }
            switch (event.getKeyCode()){
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // The headset hook, the single button on wired headsets, toggles playback just
                // like play/pause.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    ctx.startService(new Intent(ctx, MusicService.class).setAction(MusicService.ACTION_TOGGLE_PLAYBACK));
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    ctx.startService(new Intent(ctx, MusicService.class).setAction(MusicService.ACTION_PLAY));
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    ctx.startService(new Intent(ctx, MusicService.class).setAction(MusicService.ACTION_PAUSE));
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    ctx.startService(new Intent(ctx, MusicService.class).setAction(MusicService.ACTION_STOP));
                    break;
                // Other keys, such as next or previous track, change nothing.
                default:
                    break;
            }
        }
    }

}
