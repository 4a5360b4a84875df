package com.obmemex.djrasasayangemp3;

/**
 * Passes a track data lookup result for one item to the activity.
 */
final class Audio612462$16
// Inner class to listen for track info retrieval result
implements TrackDataLoader.ResultListener
{
  final AudioItem item;

  Audio612462$16 (Audio612462 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackData trackData)
  {
    audio.showTrackInfo(item, trackData);
  }

  @Override
  public final void onError (String html, int errorCode)
  {
    // Only error codes -3 and -1 keep the returned HTML. All other errors are dropped without any
    // notice.
    if ((errorCode == -3) || (errorCode == -1))
    {
      audio.lastBadHtml = html;
    }
  }

  final Audio612462 audio;
}
