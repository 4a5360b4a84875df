package com.obmemex.djrasasayangemp3;

/**
 * Shows the item's own title and description, with artist, album, year and shoutcast left blank.
 */
final class Audio612462$18
// Inner class to present results to user
implements Runnable
{
  final AudioItem item;

  Audio612462$18 (Audio612462 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed before dialog 2 is shown at the end.
    audio.removeDialog(3);
    audio.clearPreviousTrack();
    audio.updateTrackInfoViews();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.refreshTrackInfoFields();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }

  final Audio612462 audio;
}
