// Stand-in for OnekeyShare of ShareSDK (cn.sharesdk, not served by any registry): a share menu of the custom logos only.
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * show() lists the custom logos given with setCustomerLogo; choosing one runs its listener. The
 * share content (url, text, site ...) goes nowhere: there is no outside platform to post it to,
 * so only the title, shown on the menu, is kept.
 */
public class OnekeyShare {

    private String mTitle;
    private final List<Bitmap> mLogos = new ArrayList<>();
    private final List<String> mLabels = new ArrayList<>();
    private final List<View.OnClickListener> mListeners = new ArrayList<>();

    /** No platform sign-in happens here, so there is nothing to turn off. */
    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setTitleUrl(String titleUrl) {
    }

    public void setText(String text) {
    }

    public void setImageUrl(String imageUrl) {
    }

    public void setUrl(String url) {
    }

    public void setSite(String site) {
    }

    public void setSiteUrl(String siteUrl) {
    }

    public void setCustomerLogo(Bitmap logo, String label, View.OnClickListener listener) {
        mLogos.add(logo);
        mLabels.add(label);
        mListeners.add(listener);
    }

    public void show(Context context) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_item, mLabels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                Bitmap logo = mLogos.get(position);
                row.setCompoundDrawablesWithIntrinsicBounds(
                        logo != null ? new BitmapDrawable(context.getResources(), logo) : null, null, null, null);
                return row;
            }
        };
        new AlertDialog.Builder(context)
                .setTitle(mTitle)
                .setAdapter(adapter, (d, which) -> mListeners.get(which).onClick(((AlertDialog) d).getListView()))
                .show();
    }
}
