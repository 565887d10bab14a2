/*
 * Lists the entries of one folder on the printer's USB drive, inflating a fresh row for each
 * PrintController.CalravioFile with its name and an image chosen from its attributes and cached
 * bitmap. A row with no bitmap yet shows a placeholder and starts an ImageDownloaderTask, which is
 * handed the row's ImageView to fill.
 */
package com.calravio.pickit.FileSystem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calravio.pickit.R;
import com.calravio.pickit.print.ppvp.PrintController;

import java.util.List;

/**
 * A row per file of the USB drive: its name, and the folder icon for a folder or the file's
 * thumbnail, which ImageDownloaderTask loads from the printer the first time.
 */
public class CustomListAdapter extends ArrayAdapter<PrintController.CalravioFile> {

    FileSystemGallery context;

    public CustomListAdapter(FileSystemGallery context, List<PrintController.CalravioFile> files) {
        super(context, R.layout.list_item_file, files);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are not reused, so a thumbnail that arrives late lands on its own row.
        View row = LayoutInflater.from(context).inflate(R.layout.list_item_file, parent, false);
        PrintController.CalravioFile file = getItem(position);

        ((TextView) row.findViewById(R.id.text_file_name)).setText(file.filename);

        ImageView imageView = row.findViewById(R.id.image_file);
        // Bit 4 of the attributes (value 16) marks a folder, which always gets the fixed icon and
        // never a download; for example, attributes 0x30 have bit 4 set and 0x20 do not.
        if ((file.attributes & (1 << 4)) == 16) {
            imageView.setImageResource(R.drawable.folder_icon);
        } else if (file.bitmap != null) {
            imageView.setImageBitmap(file.bitmap);
        } else {
            imageView.setImageResource(R.drawable.image_item);
            // The placeholder stays until the thumbnail arrives, and while file.bitmap is still
            // null, every getView of this row starts another task.
            new ImageDownloaderTask(context, imageView).execute(file);
        }
        return row;
    }
}
