/*
 * Handles the answer to the deactivate dialog. On yes it shows an in-progress toast, then asks the
 * adapter to deactivate the stored box number, whose result shows in a second toast. On no nothing
 * happens.
 */
package app.adapters;

import com.belvifen.cards.R;
import com.belvifen.cards.util.callbacks.BooleanCallback;
import com.belvifen.cards.util.HtmlUtils;

class DeactivateConfirmListener implements BooleanCallback {
    final DeactivateLongClickListener longClickListener;

    DeactivateConfirmListener(DeactivateLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    @Override
    public void onResult(boolean result) {
        if (result) {
            HtmlUtils.showToast(longClickListener.adapter.getContext()
                            .getString(R.string.deactivatingCardbox),
                    longClickListener.adapter.getContext());
            longClickListener.adapter
                    .deactivateCardBox(longClickListener.cardBoxNbr);
        }
    }
}
