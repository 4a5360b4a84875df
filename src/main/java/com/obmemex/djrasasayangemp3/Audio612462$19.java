package com.obmemex.djrasasayangemp3;

import android.widget.Toast;

final class Audio612462$19
// Inner class to present error msg to user
implements Runnable
{

  Audio612462$19 (Audio612462 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed first, and the activity serves as the Toast context.
    audio.removeDialog(3);
    Toast.makeText(audio,
               R.string.unable_to_get_track_info,
               Toast.LENGTH_LONG).show();
  }

  final Audio612462 audio;
}
