/*
 * Displays a single image in a viewer and lets the user save it to shared storage. The image path
 * comes from the fragment arguments in onCreate, is joined to a fixed site base, passed through
 * Api.mapUrl and loaded into the ImageView on every resume, with the loading indicator hidden once
 * loading fails, completes or is cancelled. The options menu's save action takes the bitmap
 * already on screen, writes it as a timestamped JPEG under the public Pictures folder and asks the
 * media scanner to index it.
 */
package ru.milavex.controller.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.milavex.R;
import ru.milavex.controller.helper.ImageLoaderHelper;
import ru.milavex.model.api.Api;

public class ImageViewerImageFragment extends Fragment {

    private View vLayout;
    private ImageView ivImage;
    private View vLoading;

    /**
     * Path relative to the site base; it is set in onCreate and read on each resume.
     */
    private String imageUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        extractArguments();
        setHasOptionsMenu(true);
    }

    private void extractArguments() {
        // The fragment must be created with an arguments bundle, or getArguments returns null and
        // this line throws.
        imageUrl = getArguments().getString("ImagesViewer_KEY_IMAGE_URL");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        vLayout = inflater.inflate(R.layout.image_screen, null);
        ivImage = (ImageView) vLayout.findViewById(R.id.image);
        vLoading = vLayout.findViewById(R.id.loading);
        return vLayout;
    }

    @Override
    public void onResume() {

        // Runs on each resume, so returning to the screen starts the load again.
        ImageLoaderHelper.loadImageForImageViewer(getActivity(),
                ivImage, Api.mapUrl("https://www.news-site.example/" + imageUrl), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {}

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // Loading callbacks can come after the activity is finishing or gone; the
                        // check keeps them from touching the view then.
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            vLoading.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            vLoading.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            vLoading.setVisibility(View.GONE);
                        }
                    }
                });
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.image_viewer_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The save item is consumed here; any other item goes to the default handling.
            case R.id.save:
                saveImage();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void saveImage() {
        String state = Environment.getExternalStorageState();
        // Without mounted external storage there is nowhere to write, so the user is told at once
        // and nothing else runs.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(getActivity(), R.string.saving_image_failure, Toast.LENGTH_SHORT).show();
            return;
        }
        File dirForImages = new File(Environment.
                getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.app_name));
        // The result is ignored, so an already existing folder is fine; a folder that cannot be
        // made shows up later as a failure when the file is opened.
        dirForImages.mkdirs();

        // Gives names such as image_ then two-digit day, month, four-digit year, an underscore and
        // 24-hour hours, minutes and seconds; two saves in the same second get the same name.
        DateFormat dateFormat = new SimpleDateFormat("ddMMyyyy_HHmmss");
        String timeStamp = dateFormat.format(new Date());
        String imageFileName = "image_" + timeStamp + ".jpg";
        try {
            // Saves the bitmap now on screen rather than downloading again. If no bitmap is shown
            // yet, the resulting exception is caught below, before any file is opened, and
            // reported as a failure.
            BitmapDrawable drawable = (BitmapDrawable) ivImage.getDrawable();
            Bitmap bitmap =  drawable.getBitmap();

            File image = new File(dirForImages, imageFileName);
            // Returns false if the file already exists; the stream opened next then writes over
            // it.
            image.createNewFile();
            FileOutputStream out = new FileOutputStream(image.getAbsolutePath());
            // JPEG at quality 90 out of 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            Toast.makeText(getActivity(), R.string.saving_image_success, Toast.LENGTH_SHORT).show();

            // Asks the media scanner to index the new file so gallery apps can list it.
            Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri fileContentUri = Uri.fromFile(image);
            mediaScannerIntent.setData(fileContentUri);
            getActivity().sendBroadcast(mediaScannerIntent);

        } catch (Exception e) {
            // Any failure, from a missing drawable to an I/O error, ends here with the same
            // message.
            Toast.makeText(getActivity(), R.string.saving_image_failure, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }
}
