package com.obmemex.djrasasayangemp3;

/**
 * Fills the same fields as the no-info case of the track info listener, but calls access$4700
 * before setting them rather than after.
 */
final class Audio612468$18 implements Runnable {
    final /* synthetic */ Audio612468 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio612468$18(Audio612468 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio612468.access$4500(this.this$0);
        Audio612468.access$4700(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio612468.access$4300(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
