/*
 * Builds a titleless alert dialog around a list of rows, each showing a title, detail text,
 * distance and optional image. A click on a row is passed to the caller's listener and then closes
 * the dialog, using the dialog reference captured when create builds it. The inner adapter reads
 * its rows from the caller's list through its items field.
 */
package app.destinations;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import campingplus.poibase.de.R;

import java.util.List;

public class ListDialog extends AlertDialog.Builder {
    public AlertDialog dialog;
    public AdapterView.OnItemClickListener itemClickListener;

    public DialogItemAdapter adapter;
    public Activity activity;
    public ListView listView;

    public ListDialog(Activity activity, List<DialogItem> dialogItems, AdapterView.OnItemClickListener clickListener) {
        super(activity, R.style.dlg_no_title);

        this.activity = activity;
        this.itemClickListener = clickListener;

        View view = activity.getLayoutInflater().inflate(R.layout.dialog_listview_dlg, null);
        this.setView(view);

        adapter = new DialogItemAdapter(activity, dialogItems);

        listView = (ListView) view.findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The caller's listener runs first, then the dialog closes. Because dialog is
                // assigned only in create, the dialog has to be built through this builder's
                // create before any row can be clicked.
                itemClickListener.onItemClick(parent, view, position, id);
                dialog.dismiss();
            }
        });

    }

    @Override
    public AlertDialog create() {
        // Keeps the built dialog so the row click handler can dismiss it.
        dialog = super.create();
        return dialog;
    }

    /**
     * Plain row data. Distance is a ready-made string and is shown exactly as given.
     */
    public static class DialogItem {
        public String title;
        public String detail;
        public Bitmap image;
        public String distance;

        public DialogItem(String title, String detail, String distance, Bitmap img) {
            this.title = title;
            this.detail = detail;
            this.image = img;
            this.distance = distance;
        }
    }


    public class DialogItemAdapter extends ArrayAdapter<DialogItem> {

        public List<DialogItem> items;

        public DialogItemAdapter(Context context, List<DialogItem> items) {
            super(context, R.layout.dialog_listview, items);
            this.items = items;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when there is no view to recycle; otherwise the given row's
            // views are filled again.
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.dialog_listview, parent, false);
            }

            TextView title = (TextView) convertView.findViewById(R.id.item_title);
            TextView detail = (TextView) convertView.findViewById(R.id.item_detail);
            TextView distance = (TextView) convertView.findViewById(R.id.item_distance);

            ImageView img = (ImageView) convertView.findViewById(R.id.item_img);

            DialogItem item = items.get(position);

            title.setText(item.title);
            detail.setText(item.detail);
            distance.setText(item.distance);

            // A null image leaves the image view as it is.
            if (item.image != null) {
                img.setImageBitmap(item.image);
            }

            return convertView;
        }


    }
}
