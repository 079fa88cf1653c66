/*
 * Applies a favorite-toggle reply to the listing: only a successful request whose parsed code is 0
 * flips the cached favorite flag and redraws the icon.
 */
package app.lorlavo.callbacks;

import com.lorrinor.fragments.lorlaVo.LorlaVoInfoFragment;

import app.parser.SaleCarDetailReader;
import app.parser.ServerResponse;
import app.lorlavo.task.ServerAsyncTask;

public final class ToggleCallback implements ServerAsyncTask.ResultCallback {
    public final LorlaVoInfoFragment fragment;

    public ToggleCallback(LorlaVoInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onResult(boolean success, ServerResponse response) {
        if (!success)
            return;

        SaleCarDetailReader detailReader = (SaleCarDetailReader) response;
        // Any non-zero code leaves the flag and the icon unchanged.
        if (detailReader.code == 0) {
            fragment.lorlaVo.favorite = !fragment.lorlaVo.favorite;
            fragment.updateFavoriteIcon();
        }
    }
}
