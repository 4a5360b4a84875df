package com.obmemex.djrasasayangemp3;

/**
 * Hands the loaded track data for val$item back to this$0.
 */
final class Audio612468$16 implements TrackDataLoader.ResultListener {
    final /* synthetic */ Audio612468 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio612468$16(Audio612468 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void onResult(TrackData resultTrackData) {
        Audio612468.access$2900(this.this$0, this.val$item, resultTrackData);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the url; all other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadTrackHtml = url;
        }
    }
}
