package com.obmemex.djrasasayangemp3;

final class Audio612464$17
// Inner class to listen for track info retrieval result
implements TrackInfoListener
{
  final AudioItem item;

  Audio612464$17 (Audio612464 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown at the end.
    audio.removeDialog(3);

    audio.clearPreviousTrack();

    audio.trackInfoTitle = item.title;

    // A null result blanks artist, album and year, so values from the previous track are not
    // shown.
    if (trackInfo != null)
    {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }

    // The shoutcast field is always cleared. The description always comes from the item, never
    // from trackInfo.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;

    audio.refreshTrackInfoFields();

    audio.showingTrackInfo = true;
    audio.updateTrackInfoViews();
    audio.showDialog(2);
  }

  final Audio612464 audio;
}
