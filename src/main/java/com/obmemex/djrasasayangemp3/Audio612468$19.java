package com.obmemex.djrasasayangemp3;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast in place of the track info dialog.
 */
final class Audio612468$19 implements Runnable {
    final /* synthetic */ Audio612468 this$0;

    Audio612468$19(Audio612468 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
                .show();
    }
}
