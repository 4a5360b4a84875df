package com.obmemex.djrasasayangemp3;

final class Audio612468$17 implements TrackInfoListener {
    final /* synthetic */ Audio612468 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio612468$17(Audio612468 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    /**
     * The fields are filled before access$4300 and showDialog(2) run, so whatever reads them sees
     * this track's values.
     */
    @Override
    public final void onInfoLoaded(TrackInfo info) {
        this.this$0.removeDialog(3);
        Audio612468.access$4500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio612468.access$4300(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio612468.access$4700(this.this$0);
        this.this$0.showDialog(2);
    }
}
